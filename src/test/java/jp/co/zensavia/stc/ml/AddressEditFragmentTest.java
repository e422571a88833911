/*
 * Reaches the address editor through the live screen's address button, then the add button. It
 * checks that Save's enabled state follows only the address field: an empty name does not disable
 * it, and a name alone does not enable it.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The address editor's Save: enabled iff the address is non-empty, whatever the name. */
@RunWith(RobolectricTestRunner.class)
public class AddressEditFragmentTest {

    @Test
    public void saveFollowsTheAddressOnly() {
        MainActivity activity = Screens.start().get();
        activity.findViewById(R.id.btn_address).performClick();
        Screens.idle();
        Screens.view(activity, R.id.btn_add_addr).performClick();
        Screens.idle();
        TextView name = Screens.view(activity, R.id.edt_addr_name_value);
        TextView addr = Screens.view(activity, R.id.edt_addr_address_value);

        assertFalse(Screens.view(activity, R.id.btn_save).isEnabled());
        // The address is filled before the name is cleared, showing the name has no say once the
        // address is set.
        addr.setText("127.0.0.1");
        name.setText("");
        assertTrue(Screens.view(activity, R.id.btn_save).isEnabled());
        addr.setText("");
        name.setText("Office");
        assertFalse(Screens.view(activity, R.id.btn_save).isEnabled());
    }
}
