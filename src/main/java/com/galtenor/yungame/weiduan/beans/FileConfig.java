/*
 * Loads two integer settings from a JSON file when constructed. Keys that are absent keep their
 * defaults of 600 and 60, and loaded records whether the whole object was read without error.
 */
package com.galtenor.yungame.weiduan.beans;

import android.annotation.TargetApi;
import android.util.JsonReader;

import java.io.FileReader;

public class FileConfig {
    public int time = 600;
    public int recordTime = 60;
    public boolean loaded = false;

    @TargetApi(11)
    public FileConfig(String jsonFile) {
        // Any failure, such as a missing file, bad JSON or a non-integer value, sets loaded to
        // false, but a value parsed before the failure stays in its field. Keys other than time
        // and recordTime are skipped.
        try (JsonReader jsonReader = new JsonReader(new FileReader(jsonFile))) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String actionName = jsonReader.nextName();
                if (actionName.equals("time")) {
                    time = jsonReader.nextInt();
                } else if (actionName.equals("recordTime")) {
                    recordTime = jsonReader.nextInt();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
    }
}
