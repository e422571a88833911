/*
 * Keeps one shared, in-memory list of address items and a map that finds each item by the key
 * "index:name". Index 3 with name "Lab" gives the key "3:Lab". addItem and removeItem always
 * change both collections together. A second item with the same key replaces the first one in the
 * map, but the list keeps both. AddressItem converts to and from a JSON object with the keys name,
 * addr, selected and index.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressContent {

    /**
     * アドレスアイテムを格納する配列
     */
    public static final List<AddressItem> ITEMS = new ArrayList<AddressItem>();

    public static final Map<String, AddressItem> ITEM_MAP = new HashMap<String, AddressItem>();

    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    public static void addItem(AddressItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(String.format("%s:%s", item.index, item.name), item);
    }

    public static int getItemCount() {
        return ITEMS.size();
    }

    public static AddressItem getItem(int position) {
        return ITEMS.get(position);
    }

    /**
     * The item is read before it is taken out of the list, because after the removal the same
     * position points at the next item.
     */
    public static void removeItem(int position) {
        AddressItem item = ITEMS.get(position);
        ITEM_MAP.remove(String.format("%s:%s", item.index, item.name));
        ITEMS.remove(position);
    }

    /**
     * AddressItemクラス
     */
    public static class AddressItem {
        public String name;
        public String addr;
        public boolean selected;
        public int index;

        /**
         * A JSONException stops the reads, so every field after a missing key keeps its default.
         * If "addr" is missing, for example, selected stays false and index stays 0.
         */
        public AddressItem(JSONObject obj) {
            try {
                name = obj.getString("name");
                addr = obj.getString("addr");
                selected = obj.getBoolean("selected");
                index = obj.getInt("index");
            } catch (JSONException e) {
            }
        }

        public AddressItem(String name, String addr, boolean selected, int index) {
            this.name = name;
            this.addr = addr;
            this.selected = selected;
            this.index = index;
        }

        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", name);
                obj.put("addr", addr);
                obj.put("selected", selected);
                obj.put("index", index);
            } catch (JSONException e) {
            }
            return obj;
        }

        @Override
        public String toString() {
            return String.format("%s[%s]", name, addr);
        }
    }
}
