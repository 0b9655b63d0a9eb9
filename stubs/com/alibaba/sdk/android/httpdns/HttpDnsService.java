/*
 * Replacement for the vendor's HTTPDNS service (not served by any registry): a cache of host addresses
 * filled in the background through the system resolver. getIpByHostAsync never waits: it gives the cached
 * address, or null while the first lookup runs.
 */
package com.alibaba.sdk.android.httpdns;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDnsService {
    private static final long TTL_MS = 60_000;

    private final Map<String, String> addresses = new ConcurrentHashMap<>();
    private final Map<String, Long> resolvedAt = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pending = new ConcurrentHashMap<>();
    private final ExecutorService resolver = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "httpdns");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean expiredIpEnabled;

    public String getIpByHostAsync(String host) {
        String ip = addresses.get(host);
        boolean expired = ip != null && System.currentTimeMillis() - resolvedAt.get(host) > TTL_MS;
        if (ip == null || expired) {
            resolve(host);
        }
        return expired && !expiredIpEnabled ? null : ip;
    }

    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            resolve(host);
        }
    }

    public void setExpiredIPEnabled(boolean enabled) {
        expiredIpEnabled = enabled;
    }

    private void resolve(String host) {
        if (pending.putIfAbsent(host, true) != null) {
            return;
        }
        resolver.execute(() -> {
            try {
                addresses.put(host, InetAddress.getByName(host).getHostAddress());
                resolvedAt.put(host, System.currentTimeMillis());
            } catch (Exception e) {
                // Unresolved hosts stay out of the cache; the next call tries again.
            } finally {
                pending.remove(host);
            }
        });
    }
}
