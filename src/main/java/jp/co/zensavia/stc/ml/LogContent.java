/*
 * In-memory log list kept in static fields. ITEMS holds display order, ITEM_MAP looks entries up
 * by id, and add and set write to both. The state is global, so every caller reads, fills and
 * clears the same list.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 実行ログ表示のためのリスト
 */
public class LogContent {

    public static final List<LogItem> ITEMS = new ArrayList<LogItem>();

    public static final Map<String, LogItem> ITEM_MAP = new HashMap<String, LogItem>();


    public static void clear() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }
    public static void addItem(LogItem item) {
        ITEMS.add(item);
        // A duplicate id adds a second list entry while the map keeps only the latest one.
        ITEM_MAP.put(item.id, item);
    }
    public static LogItem getItem(int index) {
        return ITEMS.get(index);
    }
    public static void setItem(int index, LogItem item) {
        ITEMS.set(index, item);
        ITEM_MAP.put(item.id, item);
    }
    public static LogItem getItemById(String id) {
        return ITEM_MAP.get(id);
    }
    /**
     * Linear scan by id; returns the first matching position, or -1 when there is none.
     */
    public static int getItemPosition(String id) {
        for ( int i = 0; i < ITEMS.size(); i++ ) {
            if ( ITEMS.get(i).id.compareTo(id) == 0 ) {
                return i;
            }
        }
        return -1;
    }
    public static class LogItem {
        public final String id;
        public final String content;
        /**
         * Mutable so a shown entry can be updated in place, while id and content stay fixed.
         */
        public String      value;

        public LogItem(String id, String content, String value) {
            this.id = id;
            this.content = content;
            this.value = value;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
