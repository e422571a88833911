/*
 * Keeps transfer items in two static collections: ITEMS in display order, and ITEM_MAP keyed by
 * item id. addItem and deleteItem update both together, and rebuildIdMap recomputes the map from
 * the list after the list is edited directly. getItem looks an item up by id, getItemIndex by
 * position.
 */
package jp.co.zensavia.stc.ml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the list of files to transfer.
 */
public class TransferContent {

    /**
     * The transfer items in list order.
     */
    public static final List<TransferItem> ITEMS = new ArrayList<TransferItem>();

    /**
     * The transfer items, by ID.
     */
    public static final Map<Integer, TransferItem> ITEM_MAP = new HashMap<Integer, TransferItem>();


    public static class TransferItem {
        public int 			id;
        public final String content;
        public final String value;
        public final String comm;
        /**
         * progress starts at -1 and isTransfer at false; unlike content, value and comm, these two
         * and id can change after construction.
         */
        public int progress = -1;
        public boolean isTransfer = false;

        public TransferItem(int id, String content, String value,String comm) {
            this.id = id;
            this.content = content;
            this.value = value;
            this.comm = comm;
        }

        @Override
        public String toString() {
            return content;
        }
    }

    public static void rebuildIdMap() {
        ITEM_MAP.clear();
        for(int i=0;i<ITEMS.size();i++) {
            TransferItem item = ITEMS.get(i);
            // If two items share an id, the later one in list order ends up in the map.
            ITEM_MAP.put(item.id,item);
        }
    }
    public static void deleteItem(int pos) {

        // List.remove throws IndexOutOfBoundsException for a position outside the list; the map
        // entry is removed by the removed item's id.
        TransferItem item = ITEMS.remove(pos);
        ITEM_MAP.remove(item.id);
    }
    public static void addItem(TransferItem item) {

        ITEMS.add(item);
        ITEM_MAP.put(item.id,item);
    }

    public static int getItemCount() {
        return ITEMS.size();
    }

    public static TransferItem getItem(int id) {
        return ITEM_MAP.get(id);
    }

    public static TransferItem getItemIndex(int pos) {
        return ITEMS.get(pos);
    }

    /**
     * Linear scan that compares ids, not references, and returns the first match or -1; for list
     * ids [4, 7, 9], an item with id 7 gives 1.
     */
    public static int getPosition(TransferItem item) {

        int pos = -1;
        for(int i=0;i<ITEMS.size();i++) {
            if(item.id == ITEMS.get(i).id) {
                pos = i;
                break;
            }
        }
        return pos;
    }
}
