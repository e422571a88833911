/*
 * Binds SettingEncoderContent.SettingItem rows to list cells: each cell shows the item's caption
 * and its current value, and a tap forwards the item to the listener. The listener may be null at
 * construction and set later with setListener; while it is null, taps are ignored. mValues is the
 * list passed in, so the adapter reflects changes to it once notified.
 */
package jp.co.zensavia.stc.ml;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * サブ項目のリストアダプタ
 */
public class SettingEncoderItemRecyclerViewAdapter extends RecyclerView.Adapter<SettingEncoderItemRecyclerViewAdapter.ViewHolder> {

    private final List<SettingEncoderContent.SettingItem> mValues;
    private SettingEncoderItemFragment.OnListFragmentInteractionListener mListener;

    public SettingEncoderItemRecyclerViewAdapter(List<SettingEncoderContent.SettingItem> items, SettingEncoderItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_settingitem, parent, false);
        return  new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound item so the click handler reports the row shown at tap time,
        // even after the holder is rebound to another position.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(holder.mItem.content);

        // The value must be non-null, since isEmpty is called on it.
        String cntStr = holder.mItem.value;
        if(cntStr.isEmpty()==true && holder.mItem.id.compareTo("EncoderReset")==0) {
            cntStr = "";
        }

        holder.mContentView.setText(cntStr);

        holder.mView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount(){
        return mValues.size();
    }

    public void setListener(SettingEncoderItemFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    /**
     * mIdView shows the caption and mContentView shows the value.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public SettingEncoderContent.SettingItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView)view.findViewById(R.id.id);
            mContentView = (TextView)view.findViewById(R.id.content);
        }

        @Override
        public String toString(){
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
