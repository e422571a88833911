/*
 * Popup listing the files of a log directory. onCreate reads the directory from the "logdir"
 * argument, sorts its files by name in descending order and rebuilds the shared LogContent list
 * from them. onCreateView binds that list to a LogItemRecyclerViewAdapter, and onResume attaches
 * the listener obtained from the host through mProxy. updateToRecyclerView(index, id) rewrites one
 * entry's value and redraws that row.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class LogItemFragment extends FragmentBase implements PopupFragmentImp {

    private int     containerWidth;
    private LogItemRecyclerViewAdapter      mAdapter = null;
    private RecyclerView                    mList;

    /**
     * Returns a fragment with no arguments set, so its onCreate skips loading files.
     */
    public static LogItemFragment newInstance(int columnCount) {
        return new LogItemFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LogItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String logDir = getArguments().getString("logdir");
            File fileDir = new File(logDir);
            // When the directory is missing nothing is cleared, so LogContent keeps whatever it
            // held before.
            if ( fileDir.exists() == true ) {
                File[] fileall = fileDir.listFiles();
                Arrays.sort(fileall, new Comparator<File>() {
                    @Override
                    public int compare(File file1, File file2) {
                        // Negating the name comparison gives descending order, e.g. "log_20"
                        // before "log_19".
                        return file1.getName().compareTo(file2.getName()) * -1;
                    }
                });
                // Cleared first so that reopening the screen does not append the same files again.
                LogContent.clear();
                for ( int i = 0; i < fileall.length; i++ ) {
                    // The id and the shown text are both the file name; value holds the absolute
                    // path.
                    LogContent.addItem(new LogContent.LogItem(
                            fileall[i].getName(),
                            fileall[i].getName(), fileall[i].getAbsolutePath()));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_list, container, false);

        // Set the adapter
        View list = view.findViewById(R.id.list);
        if (list instanceof RecyclerView) {
            Context context = list.getContext();
            RecyclerView recyclerView = (RecyclerView) list;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter shares LogContent.ITEMS directly and starts with no listener; onResume
            // supplies one.
            mAdapter = new LogItemRecyclerViewAdapter(LogContent.ITEMS, null);
            recyclerView.setAdapter( mAdapter );

            Button btn  = (Button) view.findViewById(R.id.btn_back);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = MainActivity.getInstance();
                    activity.popPopupFragment();
                }
            });
            containerWidth = container.getWidth();
        }
        mList = (RecyclerView) view.findViewById(R.id.list);
        return view;
    }

    /**
     * Slide animation by the captured container width, matching the other popups.
     */
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
            if(enter==true){
                // 次のFragmentが表示される場合
                return ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0);
                // アニメーション定義
            }else{
                // このFragmentが消える場合
                return ObjectAnimator.ofFloat(getView(), "x", 0, -containerWidth);
                // アニメーション定義
            }
        }

        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if(enter==true){
                // 次のFragmentが表示される場合
                return ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0);
                // アニメーション定義
            }else{
                // このFragmentが消える場合
                return ObjectAnimator.ofFloat(getView(), "x", 0, containerWidth);
                // アニメーション定義
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Throws a RuntimeException when the host returns no list listener, before anything is
        // handed to the adapter.
        if (mProxy.getLogListAdapter() == null) {
            throw new RuntimeException(mProxy.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        mAdapter.setListener(mProxy.getLogListAdapter());
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The three-argument overload does nothing on this screen.
     */
    public void updateToRecyclerView(int index, String id, String value) {
    }
    /**
     * Stores id as the entry's value, replacing the file path set in onCreate. The item goes as
     * payload to notifyItemChanged, so only that row rebinds. ArrayList.get throws for an index
     * outside the list, so the null check only covers null entries.
     */
    public void updateToRecyclerView(int index, String id) {
        LogContent.LogItem logItem = LogContent.getItem(index);
        if ( logItem != null ) {
            logItem.value = id;
            LogContent.setItem(index,logItem);
            mAdapter.notifyItemChanged(index, logItem);
        }
    }

    @Override
    public void updateData() {

    }
    /**
     * Callback type for interaction with a list entry, passing the LogItem concerned.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(LogContent.LogItem item);
    }
}
