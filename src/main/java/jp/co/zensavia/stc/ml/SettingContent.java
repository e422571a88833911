/*
 * Holds setting rows in a static list, with a map from id to item beside it. addItem, setItem and
 * clear change both, so lookups by position and by id see the same items. SettingItem keeps a
 * row's editable value along with optional extra values and their labels.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingContent {

    public static final List<SettingItem> ITEMS = new ArrayList<SettingItem>();

    /**
     * A duplicate id overwrites the map entry while both list rows remain; setItem with a
     * different id also leaves the replaced item's old id in the map.
     */
    public static final Map<String, SettingItem> ITEM_MAP = new HashMap<String, SettingItem>();

    public static void addItem(SettingItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    public static SettingItem getItem(int position){
        return ITEMS.get(position);
    }
    public static void setItem(int position, SettingItem item){
        ITEMS.set(position, item );
        ITEM_MAP.put(item.id, item);
    }
    public static int getCount(){
        return ITEMS.size();
    }
    public static SettingItem getItemById( String id ){
        return ITEM_MAP.get(id);
    }

    /**
     * Linear scan returning the first index whose id equals the argument, or -1 if none matches; a
     * null id throws.
     */
    public static int getItemPosition( String id ){
        for( int i = 0; i < ITEMS.size(); i++ ){
            SettingItem item = ITEMS.get(i);
            if( item.id.compareTo(id) == 0 ){
                return i;
            }
        }
        return -1;
    }

    public static void clear(){
        ITEMS.clear();
        ITEM_MAP.clear();
    }


    public static class SettingItem {
        public final String id;
        public final String content;
        /**
         * value, hasLock, value1 and labelHide stay mutable while the other fields are fixed at
         * construction, so a row can be edited in place without replacing the item in the list.
         */
        public String value;
        public boolean hasLock;
        public String value1;
        public final String value2;
        public final String value1Lbl;
        public final String value2Lbl;
        public boolean labelHide = false;  // EditTextのラベルを表示しないように

        public SettingItem(String id, String content, String value, String value1, String value1Lbl, String value2, final String value2Lbl, boolean hasLock) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.hasLock = hasLock;
            this.value1 = value1;
            this.value2 = value2;
            this.value1Lbl = value1Lbl;
            this.value2Lbl = value2Lbl;
        }
        /**
         * The shorter constructors set the missing values and both labels to empty strings, so
         * after them those fields are never null.
         */
        public SettingItem(String id, String content, String value, boolean hasLock) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.hasLock = hasLock;
            this.value1 = "";
            this.value2 = "";
            this.value1Lbl = "";
            this.value2Lbl = "";
        }
        public SettingItem(String id, String content, String value, String value1, boolean hasLock) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.hasLock = hasLock;
            this.value1 = value1;
            this.value2 = "";
            this.value1Lbl = "";
            this.value2Lbl = "";
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
