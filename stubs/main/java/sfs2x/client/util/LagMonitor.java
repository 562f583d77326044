// Stand-in for the SmartFoxServer 2X client library (not served by any registry): pings the
// server every interval seconds and averages the last queueSize round trips.
package sfs2x.client.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

public class LagMonitor {
    private final Deque<Integer> values = new ArrayDeque<>();
    private final int queueSize;
    private final Timer timer = new Timer("lag-monitor", true);

    public LagMonitor(int interval, int queueSize, final Consumer<HashMap<String, Object>> sender) {
        this.queueSize = queueSize;
        timer.schedule(new TimerTask() {
            public void run() {
                HashMap<String, Object> ping = new HashMap<>();
                ping.put("req", "ping");
                ping.put("t", System.nanoTime());
                sender.accept(ping);
            }
        }, 0, interval * 1000L);
    }

    /** Takes a pong for a ping sent at sentNanos; returns that round trip in ms. */
    public synchronized int onPong(long sentNanos) {
        int lag = (int)((System.nanoTime() - sentNanos) / 1000000);
        values.addLast(lag);
        while (values.size() > queueSize)
            values.removeFirst();
        return lag;
    }

    public synchronized int getAveragePingTime() {
        if (values.isEmpty())
            return 0;
        int sum = 0;
        for (int v : values)
            sum += v;
        return sum / values.size();
    }

    public void stop() {
        timer.cancel();
    }
}
