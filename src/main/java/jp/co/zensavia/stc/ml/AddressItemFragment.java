/*
 * Full-screen popup that lists the shared address items in a RecyclerView, with an add button and
 * a back button. Column count 1 or less gives a linear list, and a larger count gives a grid. Add
 * opens AddressEditFragment in "add" mode on top of activity_main. Taps on rows reach the listener
 * that onResume takes from mProxy and installs on the adapter. updateData copies name, address and
 * selected flag from the settings into the shared items. Open and close slide the view vertically
 * by the container height.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.co.zensavia.stc.ml.AddressContent.AddressItem;

/**
 * A fragment representing a list of Items.
 */
public class AddressItemFragment extends FragmentBase implements PopupFragmentImp {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int containerHeight;
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private AddressItemRecyclerViewAdapter mAdapter = null;
    private RecyclerView mList;
    private Button mBtnAdd;
    private Button mBtnBack;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AddressItemFragment() {
    }

    public static AddressItemFragment newInstance(int columnCount) {
        AddressItemFragment fragment = new AddressItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addressitem_list, container, false);
        // Returning true consumes every touch, so taps on the popup do not reach views underneath
        // it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Set the adapter
        View contentView = view.findViewById(R.id.list);
        // The layout manager, adapter, buttons and container height are set up only when the list
        // view is a RecyclerView. Otherwise containerHeight stays 0 and the slide animations move
        // nothing.
        if (contentView instanceof RecyclerView) {
            Context context = contentView.getContext();
            RecyclerView recyclerView = (RecyclerView) contentView;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The adapter gets the AddressContent.ITEMS list itself, so changes made through
            // AddressContent show once the adapter is notified. The working listener is installed
            // later, in onResume.
            recyclerView.setAdapter(mAdapter = new AddressItemRecyclerViewAdapter(AddressContent.ITEMS, mListener));
            mList = view.findViewById(R.id.list);
            mBtnAdd = view.findViewById(R.id.btn_add_addr);
            mBtnBack = view.findViewById(R.id.btn_back);

            mBtnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickAdd();
                }
            });
            mBtnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.getInstance().popPopupFragment();
                }
            });

            containerHeight = container.getHeight();
        }
        return view;
    }

    void clickAdd() {
        // No "index" is passed, so the edit screen keeps its index at -1 and saves a new address.
        AddressEditFragment fragment = new AddressEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", "add");
        fragment.setArguments(bundle);
        android.app.FragmentManager manager = MainActivity.getInstance().getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.activity_main, fragment);
        transaction.commit();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // An open transition slides the entering view up from below (y from height to 0). A close
        // transition slides the leaving view back down. Any other transition falls back to the
        // default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "y", containerHeight, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "y", 0, -containerHeight);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "y", -containerHeight, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "y", 0, containerHeight);
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The list cannot work without the listener from mProxy, so resuming without one fails
        // with a RuntimeException.
        if (mProxy.getAddressListAdapter() == null) {
            throw new RuntimeException(mProxy.toString() + " must implement OnListFragmentInteractionListener");
        }
        // The listener is set on every resume, so row taps take effect only once the fragment is
        // resumed.
        mAdapter.setListener(mProxy.getAddressListAdapter());
    }

    @Override
    public void onPause() {
        super.onPause();
        mListener = null;
    }

    @Override
    public void updateData() {
        updateAll();
    }

    @Override
    public void updateToRecyclerView(int position, String data) {

    }

    @Override
    public void updateToRecyclerView(int position, String data, String device) {

    }

    /**
     * Receives taps on the items of the address list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(AddressItem item);
    }

    public void removeItem(int index) {
        AddressContent.removeItem(index);
        // Notifying a range of one item at the index lets the RecyclerView animate only that row's
        // removal.
        mAdapter.notifyItemRangeRemoved(index, 1);
    }

    private void updateAll() {
        // Only items present in both places are updated. With 5 addresses in the settings and 3
        // shared items, rows 0 to 2 are refreshed and the other two are not added. The index field
        // is never copied.
        int count = MainActivity.getInstance().mSetting.getAddressCount();
        if (count > AddressContent.getItemCount()) {
            count = AddressContent.getItemCount();
        }
        for (int i = 0; i < count; i++) {
            AddressItem org = MainActivity.getInstance().mSetting.getAddressItem(i);
            AddressItem item = AddressContent.getItem(i);
            item.addr = org.addr;
            item.name = org.name;
            item.selected = org.selected;
            // The item goes along as the change payload for that row.
            mAdapter.notifyItemChanged(i, item);
        }
    }
}
