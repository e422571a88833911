package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Live screen → transfer list: a picked photo is sent with its progress; a waiting one is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobTest {
    private MainActivity activity;

    /** "+" → the menu → "Choose photo" → the picker answers with a JPEG, width wide, at path in the app's storage. */
    private File pickPhoto(String path, int width) throws IOException {
        Screens.view(activity, R.id.btn_add_file).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(View.VISIBLE, Screens.view(activity, R.id.prg_file).getVisibility());
        File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(View.GONE, Screens.view(activity, R.id.prg_file).getVisibility());
        assertEquals(file.getName(), ((TextView) Screens.row(activity, 0).findViewById(R.id.txt_file)).getText().toString());
        return file;
    }

    private void startLive() {
        TextView status = activity.findViewById(R.id.txt_live_status);
        activity.findViewById(R.id.btn_live_start).performClick();
        assertTrue(Screens.until(() -> "connected".contentEquals(status.getText()), 10000));
    }

    /** The core keeps its state for the JVM: it is left idle. */
    @After
    public void tearDown() {
        activity.doLiveStop();
        Screens.until(activity::isStcStopped, 10000);
    }

    /** The live screen with a selected address, then the transfer list. */
    @Before
    public void openList() {
        activity = Screens.start().get();
        TransferContent.ITEMS.clear(); // static: other tests of this JVM may have left files
        TransferContent.rebuildIdMap();
        activity.mSetting.addAddress("Studio", "127.0.0.1:5000", true);
        activity.findViewById(R.id.btn_transfer).performClick();
        Screens.idle();
    }

    @Test
    public void pickedPhotoIsSentAndAWaitingOneCancelled() throws Exception {
        // no live session: sent at once, the row's bar follows the core until the file leaves
        pickPhoto("first.jpg", 64);
        TreeSet<Integer> shown = new TreeSet<>();
        assertTrue(Screens.step(() -> TransferContent.getItemCount() == 0, () -> {
            if (TransferContent.getItemCount() > 0) {
                shown.add(((ProgressBar) Screens.row(activity, 0).findViewById(R.id.prog_file)).getProgress());
            }
        }, 10000));
        assertFalse(shown.toString(), shown.subSet(1, 100).isEmpty());

        // during a live session it waits; long press, the question, Yes: it leaves and live stops
        startLive();
        pickPhoto("second.jpg", 64);
        long sent = activity.getTransferSize();
        Screens.row(activity, 0).performLongClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_remove_file), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.until(activity::isStcStopped, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the list checks again
        assertEquals(0, TransferContent.getItemCount());
        assertEquals(sent, activity.getTransferSize());
    }

    @Test
    public void yesAfterTheFileWasSentInFullRemovesNothing() throws Exception {
        long before = activity.getTransferSize();
        File first = pickPhoto("first.jpg", 64);
        Screens.row(activity, 0).performLongClick();
        // the question is up while the core sends the whole file and reports 100
        long end = System.currentTimeMillis() + 10000;
        while (activity.getTransferSize() < before + first.length()
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(0, TransferContent.getItemCount());
    }

    @Test
    public void photosOfTheSameNameAreEachSentInFull() throws Exception {
        startLive(); // they wait together
        File first = pickPhoto("trip1/photo.jpg", 640);
        File second = pickPhoto("trip2/photo.jpg", 32);
        long before = activity.getTransferSize();
        activity.doLiveStop();
        assertTrue(Screens.until(() -> TransferContent.getItemCount() == 0, 10000));
        assertEquals(before + first.length() + second.length(), activity.getTransferSize());
    }
}
