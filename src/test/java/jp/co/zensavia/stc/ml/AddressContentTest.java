/*
 * Checks that an AddressItem survives being written with toJSONObject and read back through the
 * JSONObject constructor, and that reading JSON which lacks a field stops there, leaving it and
 * every later field at its default.
 */
package jp.co.zensavia.stc.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.zensavia.stc.ml.AddressContent.AddressItem;

/** An address as AppSetting keeps it: JSON text and back. */
@RunWith(RobolectricTestRunner.class)
public class AddressContentTest {

    @Test
    public void itemSurvivesItsJsonText() throws Exception {
        // The name holds a non-ASCII letter, quotes and a comma, so the round trip through JSON
        // text has escaping to do.
        AddressItem item = new AddressItem("Büro \"A\", 2F", "host.local:5000", true, 3);
        AddressItem back = new AddressItem(new JSONObject(item.toJSONObject().toString()));
        assertEquals(item.toString(), back.toString());
        assertTrue(back.selected);
        assertEquals(3, back.index);
    }

    @Test
    public void readingStopsAtAMissingField() throws Exception {
        AddressItem item = new AddressItem(new JSONObject("{\"name\":\"Office\",\"selected\":true,\"index\":2}"));
        assertEquals("Office", item.name);
        assertNull(item.addr);
        assertFalse(item.selected);
        assertEquals(0, item.index);
    }
}
