/*
 * Screen for registering or removing a license product key. The "value" argument sets the mode:
 * empty means no key yet (mbNew), otherwise the key is shown read-only. Register and delete hand
 * the work to MainActivity, disable the controls and start its wait state. updateStatus then
 * updates mbNew and re-enables the controls. The back path compares the starting state and key
 * with the current ones to decide how far to pop.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

public class LicenseFragment extends FragmentBase implements PopupFragmentImp {

    private int     containerWidth;

    Button          mBtnSave = null;
    Button          mBtnBack = null;
    Button          mBtnDispose = null;
    EditText        mEdtKey = null;
    ProgressBar     mLoading = null;

    private MainActivity    mActivity = null;
    /**
     * True while no license is registered. It decides which of Save and Dispose can be enabled and
     * whether the key field is editable.
     */
    private boolean         mbNew = false;
    /**
     * Value of mbNew when the screen opened; popFragment compares it to detect a key removed
     * during this visit.
     */
    private boolean         mbNewOrg = false;
    /**
     * Key shown at start, or empty for a new registration; popFragment compares the field against
     * it.
     */
    private String          mPreId = "";


    public LicenseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.regist_license, container, false);
        containerWidth = container.getWidth();
        // Kept in a field because the click handlers, popFragment and updateStatus all reach the
        // activity through it.
        mActivity = MainActivity.getInstance();
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
            return;
        String value = getArguments().getString("value");

        mBtnSave = (Button)view.findViewById(R.id.btn_regist);
        mBtnBack = (Button)view.findViewById(R.id.btn_back);
        mBtnDispose = (Button)view.findViewById(R.id.btn_dispose);
        mEdtKey = (EditText)view.findViewById(R.id.edt_key);
        mLoading = (ProgressBar) view.findViewById(R.id.prg_license);
        mLoading.setVisibility(View.GONE);
        // The progress bar starts hidden and is passed to MainActivity.setProgress.
        MainActivity.getInstance().setProgress(mLoading);

        // A null or empty value opens in registration mode; any other value is taken as the
        // already registered key and locked in the field.
        if ( value == null || value.isEmpty() == true ) {
            mPreId = "";
            mbNew = true;
        } else {
            mEdtKey.setText(value);
            mPreId = value;
            mEdtKey.setEnabled(false);
            mbNew = false;
        }
        mbNewOrg = mbNew;
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registButton_Click();
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popFragment();
            }
        });

        mBtnDispose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disposeButton_Click();
            }
        });

        enableButton(true);
        
    }
    /**
     * Decides how far back to go. If the screen opened with a key but mbNew is now true, the key
     * was removed here, so a confirmation comes before popToLiveFragment, and No does nothing.
     * Otherwise an empty or unchanged field pops only this popup, and a changed key goes to the
     * live screen. For example, opening empty and then registering "K1" leaves "K1" against an
     * mPreId of "", so popToLiveFragment runs.
     */
    public void popFragment() {
        if ( mbNewOrg == false && mbNew == true ) {
            mActivity.showMessage(
                    mActivity.getString(R.string.msg_auth_unregist_exit),
                    mActivity.getString(R.string.btn_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mActivity.popToLiveFragment();
                        }
                    },
                    mActivity.getString(R.string.btn_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    }
            );
            return;
        }
        if ( mEdtKey.getText().toString().isEmpty() == true ||
                mPreId.compareTo(mEdtKey.getText().toString()) == 0 ) {
            mActivity.popPopupFragment();
        } else {
            mActivity.popToLiveFragment();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the screen pauses so it does not stay open over the
        // next screen.
        InputMethodManager inputMethodManager =
                (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mEdtKey.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Deletion runs only after Yes. The controls are disabled and the back key locked before
     * deleteLicense, and they stay that way until enableButton(true) runs again, as updateStatus
     * does.
     */
    public void disposeButton_Click() {
        mActivity.showMessage(mActivity.getString(R.string.msg_auth_delete),
                mActivity.getString(R.string.btn_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        enableButton(false);
                        mActivity.waitStart();
                        mActivity.deleteLicense();
                    }
                },
                mActivity.getString(R.string.btn_no),
                null);
    }
    public void registButton_Click() {
        InputMethodManager inputMethodManager =
                (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mEdtKey.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // The device's ANDROID_ID is sent together with the typed key.
        String devId = Settings.Secure.getString(
                mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        int result = mActivity.registLicense(devId, mEdtKey.getText().toString());
        // Results 0 and 1 are accepted and the key is stored. Any other value, such as -1, shows
        // an error dialog and returns with the controls still enabled.
        if ( result != 0 && result != 1 ) {
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(mActivity);
            alertDlg.setMessage(getString(R.string.msg_productkey_err));
            alertDlg.setNegativeButton("OK", null);
            alertDlg.show();
            return;
        } else {
            mActivity.setProductKey(mEdtKey.getText().toString());
        }
        // Disabling the controls and locking the back key keeps the user here until
        // enableButton(true) runs again.
        mActivity.waitStart();
        enableButton(false);
    }
    /**
     * Slides by the container width like the other popups; transits other than open and close use
     * the default.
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

    /**
     * Back follows enable, Save needs enable and no key, Dispose needs enable and a key, and the
     * key field tracks mbNew alone. For example, enable=false with mbNew=true disables all three
     * buttons yet leaves the field editable. The back key is locked whenever enable is false.
     */
    public void enableButton(boolean enable) {
        mBtnBack.setEnabled(enable);
        mBtnSave.setEnabled(enable && mbNew);
        mBtnDispose.setEnabled(enable && (mbNew == false));
        mEdtKey.setEnabled(mbNew);
        mActivity.setBackkeyLock(!enable);
    }

    /**
     * Type 1 is a registration result: 0 shows the success message, and any value of 0 or more,
     * such as 1, marks the key as registered; 1 shows no message. Negatives change nothing. Type 2
     * is a removal, where only 0 shows the message and returns to registration mode. Every call,
     * of any type, ends by re-enabling the controls.
     */
    public void updateStatus(int type, int result) {
        if ( type == 1 ) {
            if ( result == 0 ) {
                mActivity.showMessage(
                        mActivity.getString(R.string.msg_auth_regist_success),
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        },
                        null,
                        null
                );
            }
            if ( result >= 0 ) {
                mbNew = false;
            }
        } else if ( type == 2 ) {
            if ( result == 0 ) {
                mActivity.showMessage(
                        mActivity.getString(R.string.msg_auth_unregist_success),
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        },
                        null,
                        null
                );
                mbNew = true;
            }
        }
        enableButton(true);
    }

    /**
     * No-op; the screen's state comes from its arguments and updateStatus.
     */
    @Override
    public void updateData() {
    }

    /**
     * The list-update callbacks have no use on this screen.
     */
    @Override
    public void updateToRecyclerView(int index, String id, String value) {

    }
    public void updateToRecyclerView(int index, String id) {

    }

}
