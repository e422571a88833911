/*
 * Screen for adding one registered address or editing an existing one. onViewCreated reads "mode"
 * from the arguments. "add" fills in a default name, and any other mode loads the item at "index"
 * from the settings. The save button is enabled only while the address field is non-empty. This is
 * checked again on every text change and on resume. Saving either adds a new address and raises
 * the name counter, or writes the edited item back, and then closes one or more popups. Open and
 * close transitions slide the view sideways by the container width captured in onCreateView.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import jp.co.zensavia.stc.ml.AddressContent.AddressItem;

/**
 * 登録済みIPアドレスの設定画面
 */
public class AddressEditFragment extends FragmentBase implements PopupFragmentImp {

    private int containerWidth;
    /**
     * Formatting with a fixed en-US locale keeps the digits of the default name ASCII whatever the
     * device language is.
     */
    private static final Locale mLocaleRule = new Locale("en", "US");
    EditText mEdtName = null;
    EditText mEdtNAddr = null;
    TextView mTitle = null;
    Button mBtnSave = null;
    private Button mBtnBack;
    /**
     * A value below zero means add mode for saveButton_Click. Zero or more is the settings index
     * of the item being edited.
     */
    int mIndex = -1;
    /**
     * Carries the existing selected flag through an edit, because the form has no control for it.
     */
    boolean mSelected = false;

    public AddressEditFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The width is kept for onCreateAnimator, which slides this view by exactly one container
        // width.
        containerWidth = container.getWidth();
        return inflater.inflate(R.layout.fragment_address_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
            return;

        Bundle args = getArguments();
        String mode = args.getString("mode");
        // Reset so that add mode always saves a new address rather than overwriting one.
        mIndex = -1;

        mTitle = view.findViewById(R.id.txt_setting_title);
        mBtnSave = view.findViewById(R.id.btn_save);
        mEdtName = view.findViewById(R.id.edt_addr_name_value);
        mEdtNAddr = view.findViewById(R.id.edt_addr_address_value);
        mBtnBack = view.findViewById(R.id.btn_back);

        if ("add".equals(mode)) {
            // The default name comes from the stored counter. A count of 5, for example, gives
            // "Address_5".
            String name = String.format(mLocaleRule, "Address_%d", MainActivity.getInstance().mSetting.getConnectLastCount());
            mEdtName.setText(name);
        } else {
            // In edit mode the button label is replaced with the save string; add mode keeps the
            // label from the layout.
            mBtnSave.setText(activity.getString(R.string.btn_save));
            mIndex = args.getInt("index");
            AddressItem item = activity.mSetting.getAddressItem(mIndex);
            mEdtName.setText(item.name);
            mEdtNAddr.setText(item.addr);
            mSelected = item.selected;
        }

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveButton_Click();
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().popPopupFragment();
            }
        });

        mEdtNAddr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableButton();
            }
        });

        mEdtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableButton();
            }
        });
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // An open transition slides the entering view in from the right (x from width to 0) and
        // pushes the leaving view off to the left. A close transition does the reverse. Any other
        // transition falls back to the default.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, -containerWidth);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0, containerWidth);
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    public void saveButton_Click() {
        MainActivity activity = MainActivity.getInstance();

        if (mIndex < 0) {
            activity.mSetting.addAddress(mEdtName.getText().toString(), mEdtNAddr.getText().toString(), true);
            // The counter goes up after each add, so the next default name gets the next number.
            MainActivity.getInstance().mSetting.setConnectLastCount(MainActivity.getInstance().mSetting.getConnectLastCount() + 1);
            // Two popups are closed after an add, against one after an edit.
            activity.popPopupFragment();
            activity.popPopupFragment();
        } else {
            // The new item reuses the original index and selected flag, so only the name and
            // address change.
            AddressItem item = new AddressItem(mEdtName.getText().toString(), mEdtNAddr.getText().toString(),
                    mSelected, mIndex);
            activity.mSetting.editAddressItem(mIndex, item);
            activity.popPopupFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        enableButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) MainActivity.getInstance()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for both fields so it does not stay open after this screen goes
        // away.
        imm.hideSoftInputFromWindow(mEdtNAddr.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(mEdtName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    void enableButton() {
        // Only the address must be non-empty. An empty name can still be saved.
        boolean enable = mEdtNAddr.getText().length() != 0;
        mBtnSave.setEnabled(enable);
    }

    @Override
    public void updateData() {
    }

    @Override
    public void updateToRecyclerView(int position, String data) {
    }

    @Override
    public void updateToRecyclerView(int position, String data, String device) {
    }
}
