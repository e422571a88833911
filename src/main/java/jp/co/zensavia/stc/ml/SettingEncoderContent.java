/*
 * Holds the encoder setting rows in two static collections shared by the whole process: an ordered
 * list that the list adapter uses directly as its data, and a map from item id to item. addItem
 * and setItem write both, clear empties both, and lookups go by position or by id. SettingItem
 * carries one row: a fixed id and caption, a displayed value, and optional values and labels used
 * by the edit panels.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encoder設定項目のコレクション
 * 主に設定のドキュメントをリストに組み込むためのヘルパークラス
 */
public class SettingEncoderContent {

    /**
     * The setting items, in list order.
     */
    public static final List<SettingItem> ITEMS = new ArrayList<SettingItem>();

    /**
     * The setting items, by ID.
     */
    public static final Map<String, SettingItem> ITEM_MAP = new HashMap<String, SettingItem>();

    /**
     * Empties both collections together so positions and ids stay in step.
     */
    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }
    /**
     * A repeated id adds a second row, while the map keeps only the latest item for that id.
     */
    public static void addItem(SettingItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }
    /**
     * Throws IndexOutOfBoundsException when pos is outside 0..getCount()-1.
     */
    public static SettingItem getItem(int pos) {
        return(ITEMS.get(pos));
    }
    /**
     * Replaces the row at pos and maps it under its id; if the new item's id differs from the old
     * one, the old id's map entry is left as it was.
     */
    public static void setItem(int pos, SettingItem item) {
        ITEMS.set(pos, item);
        ITEM_MAP.put(item.id, item);
    }
    public static int getCount() {
        return (ITEMS.size());
    }
    public static SettingItem getItemById(String id) {
        return (ITEM_MAP.get(id));
    }
    /**
     * Linear scan returning the first row whose id equals id, or -1; e.g. ids [A, B, B] give 1 for
     * B.
     */
    public static int getItemPosition(String id) {
        for (int pos = 0; pos < SettingEncoderContent.ITEMS.size(); pos++)
        {
            if (SettingEncoderContent.ITEMS.get(pos).id.compareTo(id) == 0)
                return (pos);
        }
        return (-1);
    }

    /**
     * A single setting item.
     */
    public static class SettingItem {
        /**
         * id drives routing in SettingEncoderListAdapter; value is the text shown in the list and
         * handed to the edit panels; value1 and value2 are the bounds for number panels or the two
         * stored choices for switch panels, with value1Lbl and value2Lbl as the radio labels.
         */
        public final String id;
        public final String content;
        public String    value;
        public boolean  hasLock;
        public String   value1;
        public final String   value2;
        public final String   value1Lbl;
        public final String   value2Lbl;
        public boolean labelHide;

        public SettingItem(String id, String content, String value, String value1, String value1lbl, String value2, String value2lbl, boolean hasLock) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.hasLock = hasLock;
            this.labelHide = false;
            this.value1 = value1;
            this.value2 = value2;
            this.value1Lbl = value1lbl;
            this.value2Lbl = value2lbl;
        }
        /**
         * Form with one extra value; value2 and both labels are empty.
         */
        public SettingItem(String id, String content, String value, String value1, boolean hasLock) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.hasLock = hasLock;
            this.labelHide = false;
            this.value1 = value1;
            this.value2 = "";
            this.value1Lbl = "";
            this.value2Lbl = "";
        }
        /**
         * Form with no extra values; value1, value2 and both labels are empty.
         */
        public SettingItem(String id, String content, String value, boolean hasLock) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.hasLock = hasLock;
            this.labelHide = false;
            this.value1 = "";
            this.value2 = "";
            this.value1Lbl = "";
            this.value2Lbl = "";
        }

        /**
         * Returns the caption, so a printed item reads as its row title.
         */
        @Override
        public String toString() {
            return content;
        }
    }
}
