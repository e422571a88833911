/*
 * Handles taps on transfer rows by asking whether to remove the file. On "Yes" it stops live
 * output, cancels that file's transfer in the activity, and removes the row from TransferContent
 * and the RecyclerView. setAdapter must be called before any "Yes" press, because the removal
 * notifies mAdapter.
 */
package jp.co.zensavia.stc.ml;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class  TransferFileListAdapter implements TransferItemFragment.OnListFragmentInteractionListener {

    TransferContent.TransferItem mItem = null;
    TransferItemRecyclerViewAdapter mAdapter = null;

    public void setAdapter(TransferItemRecyclerViewAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onListFragmentInteraction(final TransferContent.TransferItem item) {
        MainActivity activity = MainActivity.getInstance();
        // The "Yes" handler reads this field, not the item parameter, so if another row is tapped
        // before answering, the last tapped item is the one removed.
        mItem = item;
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.msg_remove_file))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity activity = MainActivity.getInstance();

                        activity.doLiveStop();

                        //--- 送信中のファイルがあれば転送中〜中断中のまま保持
                        int result;
                        result = activity.fileTransferCancel(mItem.id);
                        if(result != 0) {
                            // A non-zero cancel result hands the id to the activity's remove list,
                            // and the row is still deleted below.
                            activity.addRemoveFile(mItem.id);
                        }
                        // The position is looked up by id when "Yes" is pressed, not at tap time,
                        // because the list can change while the dialog is open.
                        int pos = TransferContent.getPosition(mItem);
                        // Sent in full while the question was up: the row has already gone.
                        if(pos < 0) {
                            return;
                        }
                        TransferContent.deleteItem(pos);
                        // Notifies the removal of exactly one row at the position just deleted.
                        mAdapter.notifyItemRangeRemoved(pos,1);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public void onRemoveListFragmentInteraction(TransferContent.TransferItem item) {

    }
}
