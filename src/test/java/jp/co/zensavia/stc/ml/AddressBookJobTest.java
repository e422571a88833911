/*
 * Drives MainActivity under Robolectric: from the live screen it adds two addresses, renames and
 * selects the first, deletes the second through its confirmation dialog, then destroys and
 * restarts the activity to check what was kept. The helpers look views up through Screens and call
 * Screens.idle after each click, so the next lookup sees the screen that click opened.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Live screen → address list: add, edit, select, delete, and all of it kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookJobTest {
    /**
     * Reassigned after the restart, so every helper then acts on the new instance.
     */
    private MainActivity activity;

    private void tap(int id) {
        Screens.view(activity, id).performClick();
        Screens.idle();
    }

    private TextView text(int id) {
        return Screens.view(activity, id);
    }

    private void openList() {
        activity.findViewById(R.id.btn_address).performClick();
        Screens.idle();
    }

    /** "+", an address, Save: the editor and the list close. */
    private void add(String addr) {
        openList();
        tap(R.id.btn_add_addr);
        text(R.id.edt_addr_address_value).setText(addr);
        tap(R.id.btn_save);
    }

    private String row(int position) {
        // Gives the row's text with " selected" added when its check is set, the form the
        // assertions compare.
        CheckedTextView selected = Screens.row(activity, position).findViewById(R.id.chk_addr);
        return ((TextView) Screens.row(activity, position).findViewById(R.id.txt_addr)).getText()
                + (selected.isChecked() ? " selected" : "");
    }

    @Test
    public void addressesAreAddedEditedSelectedDeletedAndKept() {
        ActivityController<MainActivity> controller = Screens.start();
        activity = controller.get();
        add("127.0.0.1");
        add("127.0.0.2:5000");
        openList();
        assertEquals("Address_1[127.0.0.1]", row(0));
        // After two adds the newest address carries the check.
        assertEquals("Address_2[127.0.0.2:5000] selected", row(1));

        // the first: its detail, Edit, a new name, Save (back on the detail), Select
        Screens.tapRow(activity, 0);
        // On the detail this button first opens editing; the second tap saves and stays on the
        // detail.
        tap(R.id.btn_save);
        text(R.id.edt_addr_name_value).setText("Office");
        tap(R.id.btn_save);
        assertEquals("Office", text(R.id.edt_addr_name_value).getText().toString());
        tap(R.id.btn_addr_select);

        // the second: its detail, Delete, the question, OK
        openList();
        Screens.tapRow(activity, 1);
        tap(R.id.btn_addr_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // After OK no popup is left on top.
        assertNull(Screens.top(activity));

        controller.pause().stop().destroy();
        activity = Screens.start().get();
        openList();
        assertEquals(1, AddressContent.getItemCount());
        assertEquals("Office[127.0.0.1] selected", row(0));
        tap(R.id.btn_add_addr);
        // The name counter goes on at 3 after the restart even though only one address is left.
        assertEquals("Address_3", text(R.id.edt_addr_name_value).getText().toString());
    }
}
