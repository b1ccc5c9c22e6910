package com.green.marmot.vpn.utils;

import java.util.Locale;

/**
 * Traffic counters of one connection: totals as given, rates in bytes per second.
 */
public class TrafficMonitor {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public long txRate;
    public long rxRate;
    public long txTotal;
    public long rxTotal;
    private long timestamp;
    private boolean started;

    /**
     * "512 B", "1.5 KB", "2.3 MB" and so on, in steps of 1024.
     */
    public static String formatTraffic(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * Takes new totals; the rates are what the totals grew by per second since the last update.
     */
    public void update(long tx, long rx) {
        // Real elapsed time: SystemClock may be simulated (Robolectric) while the timer runs in real time.
        long now = System.nanoTime() / 1000000;
        if (started && now > timestamp) {
            long ms = now - timestamp;
            txRate = Math.max(0, tx - txTotal) * 1000 / ms;
            rxRate = Math.max(0, rx - rxTotal) * 1000 / ms;
        }
        txTotal = tx;
        rxTotal = rx;
        timestamp = now;
        started = true;
    }

    public void reset() {
        txRate = 0;
        rxRate = 0;
        txTotal = 0;
        rxTotal = 0;
        started = false;
    }
}
