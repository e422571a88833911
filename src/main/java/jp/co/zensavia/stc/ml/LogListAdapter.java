/*
 * Opens the log viewer when a log list row is tapped. It records the item's id in the activity's
 * mEditSettingItem and passes the item's value as the "logfile" argument. It then adds a
 * LogTextItemFragment over the activity_main container with the open transition, which that
 * fragment animates as a slide in from the right.
 */
package jp.co.zensavia.stc.ml;

import android.app.FragmentTransaction;
import android.os.Bundle;

public class LogListAdapter implements LogItemFragment.OnListFragmentInteractionListener {

    private MainActivity mActivity = null;

    public LogListAdapter(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onListFragmentInteraction(LogContent.LogItem item) {

        mActivity.mEditSettingItem = item.id;    // reuse

        // ログビューワー
        LogTextItemFragment fragment = new LogTextItemFragment();

        Bundle args = new Bundle();
        args.putString("logfile", item.value);
        fragment.setArguments(args);

        FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.activity_main, fragment);
        transaction.commit();

    }
}
