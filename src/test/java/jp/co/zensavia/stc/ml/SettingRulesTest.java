/*
 * Checks the setting editors' validation by adding each editor directly to the activity's main
 * container, with the arguments the settings list would pass, then watching Save or the picker.
 * SettingEditNumberFragment bounds its NumberPicker by value1 and value2, and for an empty item id
 * it shows and saves in thousands.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The editors' rules: channel "0".."4", text at most 15 UTF-8 bytes and no symbol, number within the row's range
 * (in thousands for an empty item id).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Screens.start().get();
    }

    /** Opens an editor with item, value, value1, value2 as the settings lists pass them. */
    private void open(FragmentBase editor, String... values) {
        // Values map to keys by position, so passing fewer values leaves the later keys unset.
        String[] keys = { "item", "value", "value1", "value2" };
        Bundle args = new Bundle();
        for (int i = 0; i < values.length; i++) {
            args.putString(keys[i], values[i]);
        }
        editor.setArguments(args);
        // Adding to R.id.activity_main makes the editor the fragment Screens.top returns.
        activity.getFragmentManager().beginTransaction().add(R.id.activity_main, editor).commit();
        Screens.idle();
    }

    @Test
    public void channelIsOneOf0To4() {
        open(new SettingEditFragment(), "cam_channel", "");
        EditText edit = Screens.view(activity, R.id.edt_item_value);
        View save = Screens.view(activity, R.id.btn_save);
        assertFalse(save.isEnabled());
        edit.setText("4");
        assertTrue(save.isEnabled());
        edit.setText("5");
        assertFalse(save.isEnabled());
        // A leading zero is refused although its number is in range, so the check is on the text.
        edit.setText("01");
        assertFalse(save.isEnabled());
    }

    @Test
    public void textIsAtMost15Utf8BytesWithoutSymbols() {
        open(new SettingEditFragment(), "cam_name", "");
        EditText edit = Screens.view(activity, R.id.edt_item_value);
        View save = Screens.view(activity, R.id.btn_save);
        assertTrue(save.isEnabled()); // empty is allowed but for the channel
        // Each of these kana takes 3 UTF-8 bytes, so five reach exactly 15, and one more ASCII
        // letter goes over with only 6 characters.
        edit.setText("あいうえお"); // 15 bytes
        assertTrue(save.isEnabled());
        edit.setText("あいうえおa"); // 16 bytes, 6 characters
        assertFalse(save.isEnabled());
        edit.setText("Cam#1"); // a symbol among other characters
        assertFalse(save.isEnabled());
    }

    @Test
    public void numberStaysInTheRowsRange() {
        open(new SettingEditNumberFragment(), "HEVCKeyInt", "10", "1", "60");
        NumberPicker picker = Screens.view(activity, R.id.number_item_value);
        // Min and max come from value1 and value2, and the start value from value.
        assertEquals(List.of(1, 60, 10), List.of(picker.getMinValue(), picker.getMaxValue(), picker.getValue()));
    }

    @Test
    public void numberShownInThousandsIsSavedInFull() {
        open(new SettingEditNumberFragment(), "", "5000", "1000", "30000");
        NumberPicker picker = Screens.view(activity, R.id.number_item_value);
        // Here 5000 is shown as 5000 / 1000 = 5; picking 7 saves 7 × 1000 = "7000" under the same
        // empty key.
        assertEquals(5, picker.getValue());
        picker.setValue(7);
        Screens.view(activity, R.id.btn_save).performClick();
        assertEquals("7000", activity.mSetting.getSettingString(""));
    }
}
