/*
 * Shows the transfer queue held in TransferContent.ITEMS as a list with back and add buttons, and
 * drives file transfer by polling. mFileChk runs on mHandler and re-posts itself every 500 ms
 * until the activity's STC reports stopped. It then calls startFileTrans, and retries after 1 s if
 * the result is negative. onResume resets every item's progress, takes the listener from mProxy
 * and schedules the first check. onPause and onDetach cancel pending checks, and isRunnable makes
 * a run that is already queued do nothing. Progress callbacks and addNotify update rows, remove
 * finished items and may schedule further checks.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fragment representing a list of transfer items.
 */
public class TransferItemFragment extends FragmentBase implements PopupFragmentImp
{

    /**
     * Key under which newInstance stores the column count in the arguments bundle; onCreate reads
     * it back from there.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a single-column linear list; larger values give a grid, e.g. 3
     * makes a GridLayoutManager with 3 columns.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * Taken from the container in onCreateView; onCreateAnimator slides the view by exactly this
     * distance.
     */
    private int containerHeight;
    private Button mBtnAdd;
    private TransferItemRecyclerViewAdapter mAdapter = null;
    private ProgressBar mLoading;
    private Runnable mFileChk = null;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the fragment, and mFileChk runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Starts true and is only ever set to false, so true can reach startFileTrans only from a call
     * made before startTransfer has run.
     */
    private boolean mMsgUp = true;
    /**
     * True between onResume and onPause; a run already queued when the fragment pauses sees false
     * and returns.
     */
    private boolean isRunnable = false;

    /**
     * Sets up the periodic check that starts the file transfer.
     */
    public TransferItemFragment()
    {
        mFileChk = new Runnable(){
            @Override
            public void run() {
                if(!isRunnable){
                    return ;
                }
                // While the STC is not stopped, the task re-posts itself every 500 ms without
                // trying the transfer.
                if( !MainActivity.getInstance().isStcStopped() ){
                    //再チェック
                    mHandler.postDelayed(mFileChk, (1000/2));
                }else{
                    // A negative result is retried after 1000 ms; a non-negative one ends the
                    // chain, and later checks come from updateToRecyclerView or addNotify.
                    if( MainActivity.getInstance().startFileTrans( mMsgUp ) < 0 ){
                        mHandler.postDelayed(mFileChk, (1000));
                    }
                    mMsgUp = false;
                }
            }
        };
    }

    /**
     * Storing the count in the arguments bundle rather than a field lets the framework restore it
     * when it recreates the fragment.
     */
    public static TransferItemFragment newInstance(int columnCount)
    {
        TransferItemFragment fragment = new TransferItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_transferitem_list, container, false);
        View list = view.findViewById(R.id.list);

        mLoading = (ProgressBar) view.findViewById(R.id.prg_file);
        mLoading.setVisibility(View.GONE);

        // Set the adapter
        if( list instanceof RecyclerView){
            // The adapter, buttons and container height are set up only when the list view is a
            // RecyclerView.
            Context context = list.getContext();
            RecyclerView recyclerView = (RecyclerView) list;
            if (mColumnCount <= 1)
            {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
            else
            {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The adapter wraps TransferContent.ITEMS itself, so changes made through
            // TransferContent appear once the matching notify call is made. mListener is still
            // null on first creation; onResume supplies it through setListener.
            mAdapter = new TransferItemRecyclerViewAdapter(TransferContent.ITEMS, mListener);
            recyclerView.setAdapter(mAdapter);

            Button btnBack = (Button) view.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MainActivity.getInstance().popPopupFragment();
                }
            });

            mBtnAdd = (Button) view.findViewById(R.id.btn_add_file);
            mBtnAdd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addButton_click();
                }
            });

            // Recorded so the slide-in and slide-out animations move the view by the container's
            // full height.
            containerHeight = container.getHeight();
        }
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set before startTransfer so the first posted check is not discarded.
        isRunnable = true;
        // The activity gets this fragment's progress bar while it is visible; onPause hands it
        // null.
        MainActivity.getInstance().setProgress( mLoading );
        // Every item is marked -1 (not started), and each position is notified with its item as
        // payload so its row rebinds, where onBindViewHolder shows -1 as 0.
        mAdapter.resetProgress();
        for( int i = 0; i < TransferContent.getItemCount(); i++ ) {
            TransferContent.TransferItem item = TransferContent.getItemIndex(i);
            if( item != null ) {
                item.progress = -1;
                mAdapter.notifyItemChanged(i, item);
            }
        }

        // The listener must come from mProxy; a null one throws and aborts the resume.
        if(mProxy.getTransferFileListAdapter() == null) {
            throw new RuntimeException(mProxy + " must implement OnListFragmentInteractionListener");
        }else {
            mListener = mProxy.getTransferFileListAdapter();
            mAdapter.setListener( mListener );
        }
        startTransfer();
        enableButtons();

    }

    /**
     * Removing any pending check first keeps repeated calls from running two polling chains at
     * once; the first check runs 3 s later.
     */
    public void startTransfer(){
        //初回チェック
        mHandler.removeCallbacks(mFileChk);
        mHandler.postDelayed(mFileChk, 3000 );
        mMsgUp = false;
    }

    @Override
    public void onPause(){
        super.onPause();
        isRunnable = false;
        // Cancels the queued check so no polling continues while paused.
        mHandler.removeCallbacks(mFileChk);
        MainActivity.getInstance().setProgress( null );
    }

    /**
     * Shows a four-entry menu: entries 0 and 1 call addFileFromCamera with 1 and 2, entries 2 and
     * 3 call addFile with 1 and 2, and any other index does nothing. show does not block, so the
     * following calls run at once, before the user chooses. addNotify later calls waitStop.
     */
    void addButton_click(){
        MainActivity activity = MainActivity.getInstance();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setItems( activity.getResources().getStringArray(R.array.menu_transfer2), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                MainActivity activity = MainActivity.getInstance();
                switch( which )
                {
                    case 0:
                        activity.addFileFromCamera(1);
                        break;
                    case 1:
                        activity.addFileFromCamera(2);
                        break;
                    case 2:
                        activity.addFile(1);
                        break;
                    case 3:
                        activity.addFile(2);
                        break;
                    default:
                        return;
                }
            }
        });

        dialog.show();
        activity.waitStart();
        activity.enableControll();
        enableButtons();
    }

    //アニメーション(下からスライドイン)
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
    {
        // On open, the entering view slides up from containerHeight to 0 and the leaving one up to
        // -containerHeight; on close the moves are reversed. With a height of 1200, an entering
        // view on open goes from y 1200 to 0. Other transits use the default.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN ){
            if( enter ){
                return ObjectAnimator.ofFloat(getView(), "y", containerHeight, 0 );
            }else{
                return ObjectAnimator.ofFloat(getView(), "y", 0, -containerHeight);
            }
        }else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE ){
            if( enter ){
                return ObjectAnimator.ofFloat(getView(), "y", -containerHeight, 0);
            }else{
                return ObjectAnimator.ofFloat(getView(), "y", 0, containerHeight);
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cancels the queued check and drops the listener so neither outlives the fragment's
        // attachment.
        mHandler.removeCallbacks(mFileChk);
        mListener = null;
    }

    @Override
    public void updateToRecyclerView(int id, String target ) {

    }

    @Override
    public void updateToRecyclerView(int id, String target, String category) {

    }

    /**
     * Progress only rises: a stored 40 stays 40 on an update of 30, and a stored -1 takes any
     * update, e.g. 0. The stored value changes even when the row is not visible.
     */
    public void updateToRecyclerView( int id, int progress ) {

        TransferContent.TransferItem item = TransferContent.getItem( id );
        if( item != null ) {
            if( item.progress < 0 || item.progress < progress ) {
                item.progress = progress;
            }

            // A position below 0, or no adapter yet, skips the view update but still refreshes the
            // add button.
            int idx = TransferContent.getPosition( item );
            if( idx >= 0 && mAdapter != null ) {
                // At 100 or more, the item is deleted from TransferContent and its row removed.
                // Otherwise only that row is rebound.
                if( progress >= 100 ) {
                    TransferContent.deleteItem( idx );
                    mAdapter.notifyItemRangeRemoved( idx, 1 );
                    // remain stays at the item count only if no remaining item has an id of 0 or
                    // more; one such item sets it to 0. The next check is therefore posted only
                    // when items remain and all have negative ids.
                    int remain = TransferContent.getItemCount();
                    for( int i = 0; i < TransferContent.getItemCount(); i++ ) {
                        TransferContent.TransferItem tmp = TransferContent.ITEMS.get(i);
                        if( 0 <= tmp.id ) {
                            remain = 0;
                            break;
                        }
                    }
                    if( remain > 0 ) {
                        //次をチェック
                        mHandler.removeCallbacks( mFileChk );
                        mHandler.postDelayed(mFileChk, (1000/2));
                    }
                }
                else {
                    mAdapter.notifyItemChanged( idx, item );
                }
            }
        }
        enableButtons();

    }

    /**
     * Called after an item has been inserted at index in TransferContent. It tries to start the
     * transfer at once and falls back to polling after 1 s if the result is negative.
     */
    public void addNotify( int index )
    {
        mAdapter.notifyItemInserted( index );

        if( MainActivity.getInstance().startFileTrans( mMsgUp ) < 0 ){
            mHandler.removeCallbacks(mFileChk);
            mHandler.postDelayed(mFileChk, (1000));
        }

        mMsgUp = false;
        enableButtons();
        // Ends the wait begun by waitStart in addButton_click.
        MainActivity.getInstance().waitStop();

    }

    public void enableButtons()
    {
        // The queue is capped at 10 items: with 9 the add button is enabled, with 10 it is
        // disabled.
        boolean enable = ( TransferContent.getItemCount() < 10 );
        mBtnAdd.setEnabled( enable );
    }

    @Override
    public void updateData(){ }

    /**
     * Receives interactions with the items of this list.
     */
    public interface OnListFragmentInteractionListener
    {
        /**
         * Called by the adapter when a row is long-pressed, with the item bound to that row.
         */
        void onListFragmentInteraction(TransferContent.TransferItem item);
        void onRemoveListFragmentInteraction(TransferContent.TransferItem item);
    }
}
