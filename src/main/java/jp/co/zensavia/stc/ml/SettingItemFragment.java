/*
 * Shows the settings list in a RecyclerView, slides itself vertically in and out, and prints the
 * app's version name below the list. onCreateView builds the adapter over the shared
 * SettingContent.ITEMS with no listener. onResume then attaches the listener taken from mProxy, so
 * taps on rows do nothing until the fragment has resumed. updateToRecyclerView writes new values
 * into SettingContent and redraws only that row. On resume, if the activity's last edited item is
 * "Doze", the Doze row is refreshed from mSetting.mDisableDoze.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of Items.
 */
public class  SettingItemFragment extends FragmentBase implements PopupFragmentImp {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Number of grid columns, read from the arguments; a value of 1 or less selects a
     * single-column linear list.
     */
    private int mColumnCount = 1;
    private SettingItemRecyclerViewAdapter mAdapter = null;
    private RecyclerView mList;
    private TextView mVersion = null;
    /**
     * Parent container height in pixels, captured in onCreateView and used as the slide distance
     * of the open and close animations; it stays 0 when the list view is not a RecyclerView, so
     * the animations then do not move.
     */
    private int containerHeight;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SettingItemFragment() {
    }

    /**
     * Stores the column count in the argument bundle so the value is still there when the
     * framework re-creates the fragment through the empty constructor.
     */
    public static SettingItemFragment newInstance(int columnCount) {
        SettingItemFragment fragment = new SettingItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt yields 0 when the key is absent, which still takes the linear-list branch in
            // onCreateView.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settingitem_list, container, false);

        // Set the adapter
        View recycler = view.findViewById(R.id.list);
        if (recycler instanceof RecyclerView) {
            Context context = recycler.getContext();
            RecyclerView recyclerView = (RecyclerView) recycler;
            // For example, a column count of 3 gives a three-column GridLayoutManager, while 0 or
            // 1 gives a LinearLayoutManager.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The listener is attached in onResume
            mAdapter = new SettingItemRecyclerViewAdapter(SettingContent.ITEMS,null);
            // The adapter wraps SettingContent.ITEMS by reference, so values written through
            // SettingContent.setItem appear once the row is notified.
            recyclerView.setAdapter(mAdapter);
            Button button = (Button) view.findViewById(R.id.btn_back);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity act = MainActivity.getInstance();
                    act.popPopupFragment();
                }
            });

            // container is dereferenced here, so this fragment must be inflated into a parent
            // view.
            containerHeight = container.getHeight();
        }
        mList = (RecyclerView)view.findViewById(R.id.list);

        mVersion = (TextView) view.findViewById(R.id.txt_setting_ver);
        PackageManager pm = MainActivity.getInstance().getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(MainActivity.getInstance().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, versionName stays empty and the label reads just "Ver ".
        mVersion.setText(String.format("Ver %s", versionName));
        return view;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // On open, the entering fragment rises from the container's bottom (y = containerHeight)
        // to 0, and the covered one leaves upward to -containerHeight. On close the same moves run
        // in reverse, and any other transit falls back to the default animator.
        if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if(enter) {
                return ObjectAnimator.ofFloat(getView(), "y", containerHeight, 0f);
            } else {
                return ObjectAnimator.ofFloat(getView(), "y", 0f, -containerHeight);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if(enter) {
                return ObjectAnimator.ofFloat(getView(), "y", -containerHeight, 0f);
            } else {
                return ObjectAnimator.ofFloat(getView(), "y", 0f, containerHeight);
            }

        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mProxy comes from FragmentBase; without a settings listener the fragment fails at once
        // instead of showing rows that ignore taps.
        if (mProxy.getSettingListAdapter() == null) {
            throw new RuntimeException(mProxy.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        mAdapter.setListener(mProxy.getSettingListAdapter());

        MainActivity act = MainActivity.getInstance();

        // SettingListAdapter sets mEditSettingItem on every row tap. A "Doze" tap calls
        // changeDozeMode, so on resume the Doze row label is rebuilt as the disable or enable
        // string.
        if(act.mEditSettingItem.compareTo("Doze") == 0) {
            act.updateDozeSetting();
            updateToRecyclerView(act.mDozeItemPos, (act.mSetting.mDisableDoze) ? getString(R.string.label_disable) : getString(R.string.label_enable));
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Receives clicks on the setting items of this list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SettingContent.SettingItem item);
    }

    @Override
    public void updateToRecyclerView(int index, String newVal) {
        SettingContent.SettingItem item = SettingContent.getItem(index);
        // An index for which getItem returns null leaves both the data and the list untouched.
        if(item != null) {
            item.value = newVal;
            SettingContent.setItem(index,item);
            // The item is passed as the change payload and only this row is rebound.
            mAdapter.notifyItemChanged(index,item);
        }
    }

    /**
     * Two-value form for rows that also show a second value; it sets value1 as well as value, then
     * redraws the same single row.
     */
    public void updateToRecyclerView(int index, String newVal, String newVal2) {
        SettingContent.SettingItem item = SettingContent.getItem(index);
        if(item != null) {
            item.value = newVal;
            item.value1 = newVal2;
            SettingContent.setItem(index,item);
            mAdapter.notifyItemChanged(index,item);
        }
    }

    @Override
    public void updateData() {

    }
}
