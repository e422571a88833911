/*
 * Shows the encoder settings as a sliding panel holding a RecyclerView over
 * SettingEncoderContent.ITEMS. onCreateView builds the list with a linear or grid layout from the
 * column-count argument and an adapter with no click listener. onResume then supplies the listener
 * from mProxy.getEncoderSettingListAdapter(), so row taps do nothing until the panel is resumed.
 * The two updateToRecyclerView methods write new values into the shared item list and redraw one
 * row, which is how the reset dialog refreshes what is shown. A Back button pops the panel.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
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
 * サブ項目のリストを構築するパネル
 */
public class SettingEncoderItemFragment extends FragmentBase implements PopupFragmentImp
{
    private static final String ARG_COLUMN_COUNT = "column-count";

    private int mColumnCount = 1;
    private RecyclerView    mList;

    private SettingEncoderItemRecyclerViewAdapter mAdapter = null;

    private int containerWidth;
    private  int containerHeight;

    /**
     * Receives the tapped row; SettingEncoderListAdapter implements it to open the matching edit
     * panel.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SettingEncoderContent.SettingItem item);
    }

    /**
     * The column count travels in the arguments and is read back in onCreate; 1 or less gives a
     * single-column list.
     */
    public static SettingEncoderItemFragment newInstance(int columnCount) {
        SettingEncoderItemFragment fragment = new SettingEncoderItemFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);

        return fragment;
    }

    public SettingEncoderItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settingitem_list, container, false);

        containerWidth = container.getWidth();

        View recyclerView = view.findViewById(R.id.list);

        Bundle args = getArguments();
        args.getString("item");
        // The title text is taken from the "value" argument.
        String title = args.getString("value");

        TextView voptTitle = (TextView)view.findViewById(R.id.txt_setting_title);
        voptTitle.setText(title);

        // Set the adapter
        if( recyclerView instanceof RecyclerView) {
            // Layout manager, adapter, Back button and container height are set only when the list
            // view is a RecyclerView.
            Context context = recyclerView.getContext();
            RecyclerView rv = (RecyclerView)recyclerView;
            if( mColumnCount <= 1)
                rv.setLayoutManager(new LinearLayoutManager(context));
            else
                rv.setLayoutManager( new GridLayoutManager(context, mColumnCount) );

            // The adapter holds the ITEMS list itself, so changes made through
            // SettingEncoderContent appear once the adapter is notified; taps are ignored until
            // onResume sets the listener.
            mAdapter = new SettingEncoderItemRecyclerViewAdapter( SettingEncoderContent.ITEMS, null );
            rv.setAdapter(mAdapter);

            //
            // Setup fixed button
            //
            Button btn = (Button)view.findViewById(R.id.btn_back);
            btn.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    // 第1階層へ戻る
                    MainActivity instance = MainActivity.getInstance();
                    instance.popPopupFragment();
                }
            });

            containerHeight = container.getHeight();
        }

        mList = (RecyclerView)view.findViewById(R.id.list);

        return view;

    }

    /**
     * Horizontal slide over containerWidth pixels: in from the right on open, out to the right on
     * close, superclass animation for other transits.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        ObjectAnimator animator;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                animator = ObjectAnimator.ofFloat(getView(), View.X, containerWidth, 0f);
            } else {
                animator = ObjectAnimator.ofFloat(getView(), View.X, 0f, -containerWidth);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                animator = ObjectAnimator.ofFloat(getView(), View.X, -containerWidth, 0f);
            } else {
                animator = ObjectAnimator.ofFloat(getView(), View.X, 0f, containerWidth);
            }

        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }

        return animator;
    }

    /**
     * Runs on every resume and replaces the adapter's listener; a null listener from mProxy throws
     * instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mProxy.getEncoderSettingListAdapter() != null) {
            mAdapter.setListener(mProxy.getEncoderSettingListAdapter());
        } else {
            throw new RuntimeException(mProxy.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }
    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void updateData() {

    }

    /**
     * posView must be a valid position, since getItem throws outside the list; the value is
     * written into the shared item, stored back at the same position, and only that row is
     * redrawn, with the item as payload. The reset dialog calls this for positions 0 to 3.
     */
    @Override
    public void updateToRecyclerView(int posView, String paramValue1) {
        SettingEncoderContent.SettingItem item = SettingEncoderContent.getItem(posView);

        if( item != null)
        {
            item.value = paramValue1;
            SettingEncoderContent.setItem(posView, item);

            mAdapter.notifyItemChanged(posView, item);
        }
    }

    /**
     * Same as the two-argument form, but also writes paramLbl1 into value1.
     */
    @Override
    public void updateToRecyclerView(int posView, String paramValue1, String paramLbl1) {
        SettingEncoderContent.SettingItem item = SettingEncoderContent.getItem(posView);

        if( item != null)
        {
            item.value = paramValue1;
            item.value1 = paramLbl1;

            SettingEncoderContent.setItem(posView, item);

            mAdapter.notifyItemChanged(posView, item);
        }
    }
}
