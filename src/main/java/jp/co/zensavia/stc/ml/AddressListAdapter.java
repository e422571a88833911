/*
 * Handles taps on address list rows by opening AddressSelectFragment over activity_main with the
 * open transition. The arguments are the tapped item's own index field (not its row position) and
 * mode "edit". The fragment manager comes from the activity given to the constructor.
 */
package jp.co.zensavia.stc.ml;

import android.app.FragmentTransaction;
import android.os.Bundle;

import jp.co.zensavia.stc.ml.AddressContent.AddressItem;

/**
 * {@link AddressItemFragment.OnListFragmentInteractionListener}を継承するリストアイテムの処理クラス
 */
public class AddressListAdapter implements AddressItemFragment.OnListFragmentInteractionListener {

    private MainActivity mActivity = null;

    public AddressListAdapter(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onListFragmentInteraction(AddressItem item) {
        AddressSelectFragment fragment = new AddressSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", item.index);
        bundle.putString("mode", "edit");
        fragment.setArguments(bundle);
        android.app.FragmentManager manager = mActivity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.activity_main, fragment);
        transaction.commit();
    }
}
