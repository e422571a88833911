/*
 * A RecyclerView adapter over a list it shares with the caller; the fragment passes
 * TransferContent.ITEMS. Each row shows an item's content text and its progress, and a long press
 * is forwarded to the listener. setListener also registers this adapter with the listener, which
 * it casts to TransferFileListAdapter, so the listener must be of that type.
 */
package jp.co.zensavia.stc.ml;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TransferItemRecyclerViewAdapter extends RecyclerView.Adapter<TransferItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy; changes made elsewhere show up after the
     * matching notify call.
     */
    private final List<TransferContent.TransferItem> mValues;
    private TransferItemFragment.OnListFragmentInteractionListener mListener;

    public TransferItemRecyclerViewAdapter(List<TransferContent.TransferItem> items, TransferItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        setListener( listener );
    }

    public void setListener( TransferItemFragment.OnListFragmentInteractionListener listener ){

        mListener = listener;
        // A null listener skips registration; a listener that is not a TransferFileListAdapter
        // throws ClassCastException here.
        if(  mListener != null ){
            ((TransferFileListAdapter)mListener).setAdapter( this );
        }
    }
    /**
     * -1 marks an item as not started; onBindViewHolder draws it as 0.
     */
    public void resetProgress(){
        for( int i = 0; i < mValues.size(); i++ ) {
            TransferContent.TransferItem item = mValues.get(i);
            item.progress = -1;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_transferitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the item so a later long press reports the item bound at that time.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(mValues.get(position).content);

        int progress = mValues.get(position).progress;
        // Negative progress, such as the -1 reset value, is clamped so the bar shows empty.
        if( progress < 0 ) {
            progress = 0;
        }
        holder.mProgView.setProgress( progress );

        holder.mView.setLongClickable(true);
        // A new listener is set on every bind. It reads mListener when pressed, so a listener
        // supplied after binding is still used.
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
                return false; //false:longを消費しない
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final ProgressBar mProgView;
        public TransferContent.TransferItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.txt_file);
            mProgView = (ProgressBar) view.findViewById(R.id.prog_file);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mIdView.getText() + "'";
        }
    }
}
