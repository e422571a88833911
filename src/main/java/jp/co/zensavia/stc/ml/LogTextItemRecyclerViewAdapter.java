/*
 * Binds log-line items to rows showing their content. A tapped item is passed to the listener only
 * when one is set and at least one second has passed since the last accepted tap. The throttle
 * time is a static field of this class, shared by all its instances and separate from the one in
 * LogItemRecyclerViewAdapter.
 */
package jp.co.zensavia.stc.ml;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LogTextItemRecyclerViewAdapter extends RecyclerView.Adapter<LogTextItemRecyclerViewAdapter.ViewHolder> {


    private final List<LogTextContent.LogItem> mValues;
    private final LogTextItemFragment.OnListFragmentInteractionListener mListener;
    private static final int DELAY = 1000;
    /**
     * Time in milliseconds of the last accepted tap; starting at 0 lets the first tap pass.
     */
    private static long mOldTime;
    public boolean isClickEvent(){
        return isClickEvent(DELAY);
    }
    /**
     * Only accepted calls move mOldTime forward. With an accepted tap at 2000 ms, a tap at 2999 is
     * dropped and one at 3000 passes.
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

    public LogTextItemRecyclerViewAdapter(List<LogTextContent.LogItem> items, LogTextItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_logtextitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(holder.mItem.content);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, as LogTextItemFragment creates this adapter, a tap does
                // nothing and the throttle is never consulted.
                if (null != mListener) {
                    Log.i("stc", "LogTextItemRecyclerViewAdapter onClick");
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.

                    if( !isClickEvent() ){
                        Log.i("stc", "onClick disable");
                        return;
                    }

                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public LogTextContent.LogItem mItem;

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
