package jp.co.zensavia.stc.sdk.cmhd.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ServiceController;

/** Bounded waits that let the main looper run, for work that goes through other threads. */
final class Idling {
    private Idling() {
    }

    /** Lets the main looper run until done or ms have passed; false on time-out. */
    static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Destroys the service and lets the heartbeat's task end: it ends on the main looper, and the one client of
     * the process starts no new task while the old one is set, so a later test could not start the agent again.
     */
    static void destroy(ServiceController<CommPostService> service) {
        CommPostService svc = service.get();
        service.destroy();
        until(svc::isHartbeatStopped, 5000);
        long end = System.currentTimeMillis() + 300;
        until(() -> System.currentTimeMillis() > end, 1000);
    }
}
