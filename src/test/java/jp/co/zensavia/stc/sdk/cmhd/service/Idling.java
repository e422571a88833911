package jp.co.zensavia.stc.sdk.cmhd.service;

import jp.co.zensavia.stc.ml.Screens;

import org.robolectric.android.controller.ServiceController;

/** Ends the service as a test that started it needs. */
final class Idling {
    private Idling() {
    }

    /**
     * Destroys the service and lets the heartbeat's task end: it ends on the main looper, and the one client of
     * the process starts no new task while the old one is set, so a later test could not start the agent again.
     */
    static void destroy(ServiceController<CommPostService> service) {
        CommPostService svc = service.get();
        service.destroy();
        Screens.until(svc::isHartbeatStopped, 5000);
        long end = System.currentTimeMillis() + 300;
        Screens.until(() -> System.currentTimeMillis() > end, 1000);
    }
}
