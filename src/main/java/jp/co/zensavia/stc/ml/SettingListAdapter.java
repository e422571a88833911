/*
 * Receives taps on settings rows and opens the matching editor. onListFragmentInteraction first
 * records the tapped id in mActivity.mEditSettingItem, which SettingItemFragment.onResume checks
 * afterward. It then compares the id with fixed strings and, for most ids, builds an argument
 * bundle and adds the editor fragment over R.id.activity_main with an open transition. "Doze"
 * toggles a mode directly in the activity instead, and an id that matches no branch only updates
 * mEditSettingItem.
 */
package jp.co.zensavia.stc.ml;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class SettingListAdapter implements SettingItemFragment.OnListFragmentInteractionListener{

    /**
     * Source of the fragment manager and of the shared state that the editors and the settings
     * list read.
     */
    private MainActivity mActivity = null;

    public SettingListAdapter(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onListFragmentInteraction(SettingContent.SettingItem item) {
        // Set before any branch is chosen, so ids that match no branch also overwrite the previous
        // value.
        mActivity.mEditSettingItem = item.id;
        if(item.id.compareTo("License") == 0) {
            LicenseFragment fragment = new LicenseFragment();
            Bundle args = new Bundle();
            args.putString("value",item.value);
            fragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // add rather than replace keeps the settings list underneath, and the open transition
            // drives both fragments' slide animators; closing goes through
            // MainActivity.popPopupFragment, as the back buttons shown here use.
            tra.add(R.id.activity_main, fragment);
            tra.commit();
        } else if (item.id.compareTo("cam_name") == 0 || item.id.compareTo("cam_channel") == 0 || item.id.compareTo("cam_auth") == 0) {
            // カメラ名、チャンネル
            SettingEditFragment fragment = new SettingEditFragment();
            Bundle args = new Bundle();
            args.putString("item",item.id);
            args.putString("value",item.value);
            fragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tra.add(R.id.activity_main, fragment);
            tra.commit();
        } else if (item.id.compareTo("video_reso") == 0 || item.id.compareTo("video_standard") == 0) {
            // 解像度、規格
            SettingEditSwitchFragment fragment = new SettingEditSwitchFragment();
            // Switch editors get the current value plus two alternatives with display labels,
            // under value1/value1Lbl and value2/value2Lbl.
            Bundle args = new Bundle();
            args.putString("item",item.id);
            args.putString("value",item.value);
            args.putString("value1",item.value1);
            args.putString("value1Lbl",item.value1Lbl);
            args.putString("value2",item.value2);
            args.putString("value2Lbl",item.value2Lbl);
            fragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tra.add(R.id.activity_main, fragment);
            tra.commit();
        } else if (item.id.compareTo("Log") == 0) {
            //--- Log
            LogItemFragment fragment = new LogItemFragment();
            Bundle args = new Bundle();
            // The log viewer gets the activity's log directory instead of the row's value.
            args.putString("logdir",MainActivity.getInstance().mLogDir);
            fragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tra.add(R.id.activity_main, fragment);
            tra.commit();

        } else if (item.id.compareTo("Doze") == 0) {
            // No fragment is opened. The Doze row label is refreshed in
            // SettingItemFragment.onResume, which keys on the "Doze" value stored in
            // mEditSettingItem above.
            mActivity.changeDozeMode();

        } else if(item.id.compareTo("AutoSelector") == 0 ||
                item.id.compareTo("CameraAPI") == 0  ||
                item.id.compareTo("Encoder") == 0
            ) {

            // Same bundle layout and editor as the resolution and standard branch.
            SettingEditSwitchFragment fragment = new SettingEditSwitchFragment();
            Bundle args = new Bundle();
            args.putString("item",item.id);
            args.putString("value",item.value);
            args.putString("value1",item.value1);
            args.putString("value1Lbl",item.value1Lbl);
            args.putString("value2",item.value2);
            args.putString("value2Lbl",item.value2Lbl);
            fragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tra.add(R.id.activity_main, fragment);
            tra.commit();

            //--- Remote Cam
        } else if (item.id.compareTo("RemoteCam") == 0) {
            // リモートカメラ設定ダイアログ
            SettingEditMM100WifiFragment fragment = new SettingEditMM100WifiFragment();
            // The remote camera editor gets only value and value1, without labels.
            Bundle args = new Bundle();
            args.putString("item",item.id);
            args.putString("value",item.value);
            args.putString("value1",item.value1);
            fragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tra.add(R.id.activity_main, fragment);
            tra.commit();
            //--- H264 Setting
        } else if (item.id.compareTo("AVCEncodeCfg") == 0) {
            // エンコーダ(H264)設定ダイアログ
            mActivity.updateEncoderSettingListItem(1);
            // The encoder fragment is kept in mActivity.settingEncoderItemFragment so the activity
            // can reach it later. The H264 and H265 branches differ only in the item id and in the
            // argument passed to updateEncoderSettingListItem (1 or 2).
            mActivity.settingEncoderItemFragment = new SettingEncoderItemFragment();
            Bundle args = new Bundle();
            args.putString("item",item.id);
            args.putString("value",item.value);
            mActivity.settingEncoderItemFragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tra.add(R.id.activity_main, mActivity.settingEncoderItemFragment);
            tra.commit();
            //--- H265 Setting
        } else if (item.id.compareTo("HEVCEncodeCfg") == 0) {
            // エンコーダ(H265)設定ダイアログ
            mActivity.updateEncoderSettingListItem(2);
            mActivity.settingEncoderItemFragment = new SettingEncoderItemFragment();
            Bundle args = new Bundle();
            args.putString("item",item.id);
            args.putString("value",item.value);
            mActivity.settingEncoderItemFragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tra.add(R.id.activity_main, mActivity.settingEncoderItemFragment);
            tra.commit();
            //--- Post Address
        } else if (item.id.compareTo("CommPostAddr") == 0) {
            // 送信先アドレス設定ダイアログ
            SettingEditCommPostAddrFragment fragment = new SettingEditCommPostAddrFragment();
            Bundle args = new Bundle();
            args.putString("item",item.id);
            // The post-address editor gets item.value1 under the "value" key, not item.value.
            args.putString("value",item.value1);
            fragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tra.add(R.id.activity_main, fragment);
            tra.commit();
        } else if (item.id.compareTo("LibLicense") == 0) {
            // ライブラリライセンス
            SettingLicenseFragment fragment = new SettingLicenseFragment();
            // An empty bundle is still set because SettingLicenseFragment.onViewCreated calls
            // getString on getArguments().
            Bundle args = new Bundle();
            fragment.setArguments(args);
            FragmentManager manager = mActivity.getFragmentManager();
            FragmentTransaction tra = manager.beginTransaction();
            tra.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tra.add(R.id.activity_main, fragment);
            tra.commit();
        }

    }
}
