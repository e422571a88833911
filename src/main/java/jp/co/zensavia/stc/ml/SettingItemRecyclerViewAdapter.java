/*
 * Binds each SettingContent.SettingItem to a row that shows its label and a display value, and
 * forwards row taps to a listener that can be set after construction. The shown value is chosen in
 * onBindViewHolder: hidden-label rows and the "LibLicense" row show nothing, empty values show the
 * no-value string, and a non-empty "cam_auth" value is masked.
 */
package jp.co.zensavia.stc.ml;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SettingContent.SettingItem} and makes a call to the
 * specified {@link jp.co.zensavia.stc.ml.SettingItemFragment.OnListFragmentInteractionListener}.
 */
public class SettingItemRecyclerViewAdapter extends RecyclerView.Adapter<SettingItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; SettingItemFragment passes SettingContent.ITEMS, so the row
     * count follows that list.
     */
    private final List<SettingContent.SettingItem> mValues;
    /**
     * May be null, in which case taps are ignored until setListener supplies one.
     */
    private SettingItemFragment.OnListFragmentInteractionListener mListener;

    public SettingItemRecyclerViewAdapter(List<SettingContent.SettingItem> items, SettingItemFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_settingitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The bound item is kept on the holder, so that when a recycled view is tapped the click
        // reports the item bound at that moment.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(holder.mItem.content);
        String value = holder.mItem.value;
        // labelHide is checked first, so it wins even over an empty value. The empty check comes
        // before masking, so "cam_auth" with "abc" shows the mask, while "cam_auth" with "" shows
        // the no-value string.
        if(holder.mItem.labelHide) {
            value = "";
        } else if(holder.mItem.id.compareTo("LibLicense") == 0) {
            value = "";
        } else {
            if(value.isEmpty()) {
                value = MainActivity.getInstance().getString(R.string.setting_novalue);
            } else {
                if(holder.mItem.id.compareTo("cam_auth") == 0) {
                    value = "●●●●●●●●●●";
                }
            }
        }

        holder.mContentView.setText(value);
        // A new click listener is set on each bind and replaces the one left from the view's
        // previous item.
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

    public void setListener(SettingItemFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public SettingContent.SettingItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
