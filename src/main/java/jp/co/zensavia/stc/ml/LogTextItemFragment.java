/*
 * Shows a log file line by line in a slide-in panel. onCreateView starts a background LogReadTask
 * on the "logfile" path, then binds the list to LogTextContent.ITEMS. The task clears that shared
 * list first, and each line it publishes is appended on the UI thread and reported as inserted, so
 * rows appear while the file is still being read. The back button cancels the task and pops the
 * panel. onCreateAnimator slides the view horizontally by the container width captured in
 * onCreateView.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

public class LogTextItemFragment extends FragmentBase implements PopupFragmentImp {
    /**
     * Width of the parent container when the view was created; onCreateAnimator uses it as the
     * slide distance.
     */
    private int containerWidth;

    private RecyclerView mList;

    LogReadTask mTask = null;
    ProgressBar mLoading = null;
    private LogTextItemRecyclerViewAdapter mAdapter = null;

    private  Handler mHandler = new Handler();


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LogTextItemFragment() {
    }

    @SuppressWarnings("unused")
    public static LogTextItemFragment newInstance(int columnCount) {
        return new LogTextItemFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_file, container, false);

        // Set the adapter
        View v = view.findViewById(R.id.list);

        mLoading = view.findViewById(R.id.prog_loading);
        String logfile = getArguments().getString("logfile");
        // execute runs onPreExecute on this thread before returning, so LogTextContent is cleared
        // before the adapter is attached below. Progress updates are posted to the UI thread
        // afterwards, once mAdapter has been assigned.
        mTask = new LogReadTask();
        mTask.execute(logfile);

        if (v instanceof RecyclerView) {
            Context context = v.getContext();
            RecyclerView recyclerView = (RecyclerView) v;
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            // The adapter gets no listener here, so its row click handler does nothing.
            recyclerView.setAdapter(mAdapter = new LogTextItemRecyclerViewAdapter(LogTextContent.ITEMS, null));

            Button btnBack = view.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.getInstance().popPopupFragment();
                }
            });
            containerWidth =  container.getWidth();
        }

        mList = view.findViewById(R.id.list);

        // This listener replaces the one set inside the branch above, so the active back action
        // cancels a running read before popping the panel.
        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( mTask != null ){
                    mTask.cancel(true);
                }
                MainActivity.getInstance().popPopupFragment();
            }
        });

        return view;
    }

    @Override
    public void updateData(){

    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // With a container width of 1080, opening slides the entering view from x 1080 to 0 and
        // the leaving one from 0 to -1080. Closing runs the mirror: -1080 to 0 in and 0 to 1080
        // out. Other transits use the default animator.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, -containerWidth);
            }
        }else
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, containerWidth);
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }


    @Override
    public void updateToRecyclerView(int position, String content) {
        // getItem throws for a position outside LogTextContent; the item is stored back at the
        // same position and passed as the change payload so the adapter rebinds that row.
        LogTextContent.LogItem item = LogTextContent.getItem(position);
        if (item != null) {

            LogTextContent.setItem( position, item );
            mAdapter.notifyItemChanged( position, item );
        }
    }

    @Override
    public void updateToRecyclerView(int position, String content, String msg) {

    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(LogTextContent.LogItem item);
    }

    /**
     * Reads the file in chunks and publishes each line; the UI thread adds it to LogTextContent
     * as a new row, so the list grows while reading.
     */
    class LogReadTask extends AsyncTask<String, String, Integer >{

        StringBuffer text = new StringBuffer();

        @Override
        protected void onPreExecute() {
            // Runs on the thread that called execute, before the background work starts, so the
            // list is empty at the start of each file.
            super.onPreExecute();
            LogTextContent.clear();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            LogTextContent.addItem(new LogTextContent.LogItem("", values[0]));
            // The new line is always the last element, so its index is the size minus one.
            mAdapter.notifyItemInserted(LogTextContent.ITEMS.size() - 1);
        }

        @Override
        protected Integer doInBackground(String... strings) {

            FileInputStream fi = null;
            try {
                int sleepTime = 1000;
                // Waits one second before opening the file.
                Thread.sleep(sleepTime);

                fi = new FileInputStream(strings[0]);
                // The byte count from available() at open time fixes how much is read; the loop
                // stops when readSize reaches it or the task is cancelled.
                int total = fi.available();
                int readSize = 0;
                byte[] b = new byte[8092];

                String left = "";

                while( !isCancelled() && readSize < total ) {
                    int r = fi.read(b);
                    readSize += r;
                    // Each chunk is decoded as UTF-8 and joined to the unterminated tail kept from
                    // the previous chunk.
                    String text = left + new String(b, 0, r, Charset.forName("UTF-8"));

                    // Example: text "ab\ncd" publishes "ab", moves s to 3 and keeps "cd". If the
                    // next chunk is "e\n", text becomes "cde\n", "cde" is published and s equals
                    // the length, so the tail becomes empty. A '\r' before a newline stays in the
                    // line.
                    int p = text.indexOf('\n');
                    int s = 0;
                    while( !isCancelled() && p >= 0 ) {

                        String t = text.substring(s, p);
                        publishProgress(t);

                        p = text.indexOf('\n', s = p + 1);
                    }

                    // keep the unterminated tail for the next read
                    if( s < text.length() ){
                        left = text.substring(s);
                    } else {
                        left = "";
                    }
                }
                // the last line may end without a newline
                if( !isCancelled() && !left.isEmpty() ){
                    publishProgress(left);
                }

                // Returns the number of bytes read, or -1 when opening, reading or the initial
                // sleep fails.
                return readSize;
            } catch (FileNotFoundException e) {
                // Each catch closes the stream and nulls it, so the finally block, which closes
                // only a non-null stream, does not close it a second time.
                if( fi != null ){
                    try {
                        fi.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    fi = null;
                }
                return -1;
            } catch (IOException e) {
                if( fi != null ){
                    try {
                        fi.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    fi = null;
                }
                return -1;
            } catch (InterruptedException e) {
                if( fi == null ) {
                    return -1;
                }
                try {
                    fi.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                fi = null;
                return -1;
            }finally {
                if (fi != null) {
                    try {
                        fi.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // AsyncTask calls this only when the task finishes without being cancelled; after
            // cancel it calls onCancelled instead, which leaves the progress bar as it is.
            mLoading.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
