package jp.co.zensavia.stc.ml;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app's screens as a user would, for the job tests. */
public final class Screens {
    private Screens() {
    }

    /** Grants what the app asks for, as a user tapping Allow, and starts MainActivity. */
    static ActivityController<MainActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Lets the main looper run what is due. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Lets the main looper run until done or ms have passed; false on time-out. */
    public static boolean until(BooleanSupplier done, long ms) {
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
     * Runs the main looper's due tasks one at a time (each report of the core on its own), calling
     * each after every one, until done or ms have passed; false on time-out.
     */
    static boolean step(BooleanSupplier done, Runnable each, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return false;
                }
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                each.run();
            }
        }
        return true;
    }

    /** The core's trace log of this run: the newest in the app's log folder. */
    public static String coreLog(MainActivity activity) throws IOException {
        File[] logs = new File(activity.mLogDir).listFiles();
        return Files.readString(Arrays.stream(logs).max(Comparator.comparing(File::getName)).get().toPath());
    }

    /** The topmost popup. */
    static Fragment top(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.activity_main);
    }

    /** A view of the topmost popup. */
    static <T extends View> T view(MainActivity activity, int id) {
        return top(activity).getView().findViewById(id);
    }

    /** Row position of the topmost popup's list, as laid out now. */
    static View row(MainActivity activity, int position) {
        RecyclerView list = view(activity, R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The value a settings row shows. */
    static String rowValue(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.content)).getText().toString();
    }

    /** Taps row position of the topmost popup's list. */
    static void tapRow(MainActivity activity, int position) {
        row(activity, position).performClick();
        idle();
    }
}
