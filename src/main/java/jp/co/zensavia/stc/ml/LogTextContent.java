/*
 * Keeps the lines of the log file being viewed in a static list, with a map from id to item kept
 * beside it; addItem, setItem and clear change both together.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogTextContent {

    public static final List<LogItem> ITEMS = new ArrayList<LogItem>();

    /**
     * Items that share an id keep separate list rows, but only the latest stays in the map;
     * LogTextItemFragment adds every line with the same id, so the map ends up holding only the
     * last line added.
     */
    public static final Map<String, LogItem> ITEM_MAP = new HashMap<String, LogItem>();

    public static void addItem(LogItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    public static LogItem getItem(int position){
        return ITEMS.get(position);
    }
    public static void setItem(int position, LogItem item){
        ITEMS.set(position, item );
        ITEM_MAP.put(item.id, item);
    }
    public static LogItem getItemById( String id ){
        return ITEM_MAP.get(id);
    }

    /**
     * Linear scan returning the first index whose id equals the argument, or -1 if none does; a
     * null id on either side throws.
     */
    public static int getItemPosition( String id ){
        for( int i = 0; i < ITEMS.size(); i++ ){
            LogItem item = ITEMS.get(i);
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


    public static class LogItem {
        public final String id;
        public final String content;

        public LogItem(String id, String content) {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
