/*
 * Decides what happens when an encoder settings row is tapped. It first records the item id on
 * MainActivity, then routes by id: ids with KeyAuto open the radio panel, ids with Reset ask for
 * confirmation and reset one encoder's defaults, and every other id opens the number panel. Panels
 * are added over R.id.activity_main with the open transition, so their slide animations run. They
 * later report back through MainActivity.updateSettingList and mSetting.
 */
package jp.co.zensavia.stc.ml;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Locale;

//
// Encoder設定画面の項目選択後の処理
//
public class SettingEncoderListAdapter implements SettingEncoderItemFragment.OnListFragmentInteractionListener {

    private MainActivity mActivity = null;

    public SettingEncoderListAdapter(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onListFragmentInteraction(SettingEncoderContent.SettingItem item) {
        // Recorded first, because MainActivity.updateSettingList finds the edited row by it.
        mActivity.mEditSettingItem = item.id;

        // Tests run in this order, so an id holding both KeyAuto and Reset goes to the switch
        // panel; each token must occur after the first character, e.g. "AVCKeyAuto".
        if( item.id.indexOf("KeyAuto") > 0 ) {
            FragmentManager fm = mActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            SettingEditSwitchFragment pan1 = new SettingEditSwitchFragment();
            Bundle bundle = new Bundle();

            bundle.putString("item", item.id);
            bundle.putString("value", item.value);

            bundle.putString("value1", item.value1);
            bundle.putString("value1Lbl", item.value1Lbl);
            bundle.putString("value2", item.value2);
            bundle.putString("value2Lbl", item.value2Lbl);

            pan1.setArguments(bundle);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // add rather than replace keeps the list panel underneath, so popping the new panel
            // returns to it.
            ft.add(R.id.activity_main, pan1);
            ft.commit();
        }
        else if( item.id.indexOf("Reset") > 0 ) {    // this is Button
            // Ids beginning with "AVC" give type 1 and all others type 2, e.g. "HEVCReset" gives
            // 2; the dialog callback reads this field when Yes is pressed.
            mEncoderType = item.id.indexOf("AVC") == 0 ? 1 : 2;

            mActivity.showMessage(
                    mActivity.getString(R.string.msg_encoder_reset),
                    mActivity.getString(R.string.btn_yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int nScreen = 0;

                            // After the reset, rows 0 to 3 are redrawn from the new settings, so
                            // the list must keep BrLockInt, BrKeyInt, KeyAuto and KeyInt at those
                            // positions; a KeyAuto of 1 shows the Auto label and any other number
                            // shows Manual.
                            mActivity.mSetting.resetEncoderConfig(mEncoderType);
                            if( mEncoderType == 1 )
                            {
                                nScreen = mActivity.mSetting.getAVCBrLockInt();
                                mActivity.settingEncoderItemFragment.updateToRecyclerView( 0, String.format(mLocaleRule, "%d", nScreen) );
                                nScreen = mActivity.mSetting.getAVCBrKeyInt();
                                mActivity.settingEncoderItemFragment.updateToRecyclerView( 1, String.format(mLocaleRule, "%d", nScreen) );
                                nScreen = mActivity.mSetting.getAVCKeyAuto();
                                mActivity.settingEncoderItemFragment.updateToRecyclerView( 2, mActivity.getString(nScreen == 1 ? R.string.btn_auto : R.string.btn_manual ) );
                                nScreen = mActivity.mSetting.getAVCKeyInt();
                                mActivity.settingEncoderItemFragment.updateToRecyclerView( 3, String.format(mLocaleRule, "%d", nScreen) );
                            }
                            else
                            {
                                nScreen = mActivity.mSetting.getHEVCBrLockInt();
                                mActivity.settingEncoderItemFragment.updateToRecyclerView( 0, String.format(mLocaleRule, "%d", nScreen) );
                                nScreen = mActivity.mSetting.getHEVCBrKeyInt();
                                mActivity.settingEncoderItemFragment.updateToRecyclerView( 1, String.format(mLocaleRule, "%d", nScreen) );
                                nScreen = mActivity.mSetting.getHEVCKeyAuto();
                                mActivity.settingEncoderItemFragment.updateToRecyclerView( 2, mActivity.getString(nScreen == 1 ? R.string.btn_auto : R.string.btn_manual ) );
                                nScreen = mActivity.mSetting.getHEVCKeyInt();
                                mActivity.settingEncoderItemFragment.updateToRecyclerView( 3, String.format(mLocaleRule, "%d", nScreen) );
                            }
                        }
                    },
                    mActivity.getString(R.string.btn_no),
                    null);
        }
        else
        {
            // The number panel gets only the value and the bounds, no labels; with a non-empty id
            // its picker uses the numbers unchanged.
            SettingEditNumberFragment pan1 = new SettingEditNumberFragment();
            pan1.setListListener(pan1);

            Bundle bundle = new Bundle();
            bundle.putString("item", item.id);
            bundle.putString("value", item.value);

            bundle.putString("value1", item.value1);
            bundle.putString("value2", item.value2);
            pan1.setArguments(bundle);

            FragmentManager fm = mActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(R.id.activity_main, pan1);
            ft.commit();
        }
    }

    /**
     * en-US keeps "%d" output in ASCII digits for the refreshed rows.
     */
    private static final Locale mLocaleRule = new Locale("en","US");
    /**
     * Encoder chosen by the last Reset tap: 1 for AVC, 2 otherwise.
     */
    int mEncoderType = 0;
}
