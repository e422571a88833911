/*
 * Shows log entries as a clickable list. Each row displays an item's content. A tap goes to the
 * listener only if at least one second has passed since the last accepted tap. A long press asks
 * for confirmation, then deletes the file named by the item's value and removes the first
 * LogContent entry with that same value. The throttle time is static, so every instance of this
 * adapter class shares it.
 */
package jp.co.zensavia.stc.ml;

import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

public class LogItemRecyclerViewAdapter extends RecyclerView.Adapter<LogItemRecyclerViewAdapter.ViewHolder> {


    private final List<LogContent.LogItem> mValues;
    private LogItemFragment.OnListFragmentInteractionListener mListener;
    private static final int DELAY = 1000;
    /**
     * Time in milliseconds of the last accepted tap; it starts at 0, so the first tap after
     * startup always passes.
     */
    private static long mOldTime;
    /**
     * Path of the row last long-pressed; the dialog's OK handler reads this field when OK is
     * pressed, not when the dialog was opened.
     */
    String mDelTarget = "";

    public LogItemRecyclerViewAdapter(List<LogContent.LogItem> items, LogItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    public boolean isClickEvent(){
        return isClickEvent(DELAY);
    }
    /**
     * A rejected call leaves mOldTime untouched, so the window runs from the last accepted tap.
     * With one accepted at 5000 ms, a tap at 5600 gives 600 < 1000 and is dropped, while one at
     * 6000 gives exactly 1000 and passes.
     */
    public boolean isClickEvent( long delay){
        long time = System.currentTimeMillis();
        long l = time - mOldTime;
        if(l < delay ){
            return false;
        }
        mOldTime = time;
        return true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_logitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Each bind stores the item on the holder, so the listeners below read the row's current
        // item when they fire rather than a position captured here.
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(holder.mItem.content);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.

                    if( !isClickEvent() ) {
                        Log.i("stc", "onClick disable");
                        return;
                    }
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mDelTarget = holder.mItem.value;
                MainActivity mainActivity = MainActivity.getInstance();
                String remove_file = mainActivity.getString(R.string.msg_remove_file);
                mainActivity.showMessage( remove_file, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(mDelTarget);
                        // Only an existing file leads to removal from the list; the scan stops at
                        // the first entry whose value equals the path and reports that index to
                        // this adapter as the removed row.
                        if( file.exists() ) {
                            file.delete();
                            for( int i = 0; i < LogContent.ITEMS.size(); i++ ) {
                                LogContent.LogItem item = LogContent.getItem(i);
                                if( item.value.compareTo(mDelTarget) == 0 ){
                                    LogContent.ITEMS.remove(i);
                                    notifyItemRemoved(i);
                                    break;
                                }
                            }
                        }
                    }
                }, "Cancel", null );
                // Returning true consumes the long press, so the click listener is not fired for
                // the same gesture.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setListener(LogItemFragment.OnListFragmentInteractionListener l){
        mListener = l;

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public LogContent.LogItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.txt_log);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
