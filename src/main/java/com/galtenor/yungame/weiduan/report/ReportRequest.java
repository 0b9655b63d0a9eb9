/*
 * Holds a target URL and a map of string parameters, built through the nested Builder and read
 * back through getters. Builder rejects a null or empty key or value with NullPointerException
 * when entries are added one at a time. addParams copies a whole map without checks.
 */
package com.galtenor.yungame.weiduan.report;

import java.util.HashMap;
import java.util.Map;

public class ReportRequest {
    private final String url;
    private final Map<String, String> data;

    public ReportRequest(Builder builder) {
        this.url = builder.url;
        // The builder's map is used as is, not copied, so later additions through the same Builder
        // also show up in requests already built.
        this.data = builder.data;
    }

    /**
     * Empty strings also throw NullPointerException, so callers see the same exception type for
     * null and empty.
     */
    public static void requireKeyValue(String key, String value) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        if (key.isEmpty()) {
            throw new NullPointerException("key is empty");
        }
        if (value == null) {
            throw new NullPointerException("value == null");
        }
        if (value.isEmpty()) {
            throw new NullPointerException("value is empty");
        }
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Report{" +
                ", url='" + url + '\'' +
                ", data=" + data +
                '}';
    }

    public final static class Builder {
        private String url;
        private Map<String, String> data;

        public Builder(String url) {
            this.url = url;
            this.data = new HashMap<>();
        }

        public Builder addParam(String key, String value) {
            requireKeyValue(key, value);
            data.put(key, value);
            return this;
        }

        public Builder addParams(Map<String, String> params) {
            // Existing keys are overwritten, and a null map makes putAll throw.
            data.putAll(params);
            return this;
        }

        public Builder setMessage(String message) {
            requireKeyValue("message", message);
            data.put("message", message);
            return this;
        }

        public Builder setCode(int code) {
            // String.valueOf of an int is never empty, so this check always passes; for example, 0
            // becomes "0".
            requireKeyValue("code", String.valueOf(code));
            data.put("code", String.valueOf(code));
            return this;
        }


        public ReportRequest build() {
            return new ReportRequest(this);
        }
    }
}
