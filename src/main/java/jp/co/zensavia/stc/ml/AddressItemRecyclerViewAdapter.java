/*
 * Adapter that shows each AddressItem of the given list as one row. The row's text is the item's
 * toString ("name[addr]"), and its check mark shows the selected flag. The list is held by
 * reference, so changes made elsewhere show up after a notify call. A row click passes the bound
 * item to the current listener. setListener can replace that listener at any time, and clicks are
 * ignored while it is null.
 */
package jp.co.zensavia.stc.ml;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.zensavia.stc.ml.AddressContent.AddressItem;
import jp.co.zensavia.stc.ml.AddressItemFragment.OnListFragmentInteractionListener;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AddressItem}
 */
public class AddressItemRecyclerViewAdapter extends RecyclerView.Adapter<AddressItemRecyclerViewAdapter.ViewHolder> {

    private final List<AddressItem> mValues;
    private OnListFragmentInteractionListener mListener;

    public AddressItemRecyclerViewAdapter(List<AddressItem> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_addressitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // An item named "Lab" with address "a", for example, is shown as "Lab[a]".
        holder.mAddrView.setText(mValues.get(position).toString());
        holder.mSelectedView.setChecked(mValues.get(position).selected);
        // The click handler reads holder.mItem when the click happens, so a recycled holder
        // reports the item it is bound to at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setListener(AddressItemFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mAddrView;
        public final CheckedTextView mSelectedView;
        public AddressItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mAddrView = (TextView) view.findViewById(R.id.txt_addr);
            mSelectedView = (CheckedTextView) view.findViewById(R.id.chk_addr);
        }

        @Override
        public String toString() {
            // Adds the check box text to the default description so the row is easy to recognize
            // in logs.
            return super.toString() + " '" + mSelectedView.getText() + "'";
        }
    }
}
