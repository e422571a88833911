/*
 * Edits a single text setting named by the "item" argument in a popup that slides horizontally.
 * onViewCreated picks the title from the item name, masks the input for cam_auth, and fills the
 * field from "value". A TextWatcher calls enableButton on every edit to gate Save. saveData stores
 * the text with mSetting.setSettingString and, only when that returns 0, updates the settings list
 * and pops the popup.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class SettingEditFragment extends FragmentBase implements PopupFragmentImp
{
    Button mSave = null;
    EditText mEdtValue = null;
    TextView mTxtTitle = null;
    /**
     * The item key from the arguments; enableButton uses it to choose the validation rule and
     * saveData uses it to choose the setting to store.
     */
    String mItemName = "";
    private int containerWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void updateToRecyclerView(int newStatus, String itemId)
    {
    }
    @Override
    public void updateToRecyclerView( int itemId, String newStatus, String strValue )
    {
    }
    @Override
    public void updateData(){}
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView( inflater, container, savedInstanceState );
        View view = inflater.inflate(R.layout.setting_edit, container, false);
        containerWidth = container.getWidth();
        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        MainActivity main = MainActivity.getInstance();
        if( main != null )
        {
            String strItem = "";
            Bundle bundleObj = getArguments();
            strItem = bundleObj.getString("item");
            String strValue = bundleObj.getString( "value" );

            mItemName = strItem;
            String strTitle = "";

            // An item name other than these three leaves the title empty.
            if( strItem.compareTo("cam_auth") == 0 ) {
                strTitle = main.getString(R.string.setting_cam_auth);
            } else if( strItem.compareTo("cam_channel") == 0 ) {
                strTitle = main.getString(R.string.setting_cam_ch);
            } else if( strItem.compareTo("cam_name") == 0 ) {
                strTitle = main.getString(R.string.setting_cam_name);
            }

            if( strValue == null )
            {
                strValue = "";
            }

            mTxtTitle = (TextView) view.findViewById( R.id.txt_setting_title );
            mTxtTitle.setText( strTitle );

            mEdtValue = (EditText) view.findViewById( R.id.edt_item_value );
            // cam_auth is typed as a masked password; the other items keep the layout's input
            // type.
            if( strItem.compareTo( "cam_auth") == 0 ){
                mEdtValue.setInputType( InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD );
            }
            mEdtValue.setText( strValue );
            // The listener is added after setText, so the initial value does not trigger it; the
            // enableButton call at the end of onViewCreated sets the first state.
            mEdtValue.addTextChangedListener( new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    enableButton();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });

            mSave = (Button) view.findViewById(R.id.btn_save);
            mSave.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveData();
                }
            } );


            Button mBack = (Button) view.findViewById(R.id.btn_back);
            mBack.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    MainActivity main = MainActivity.getInstance();
                    main.popPopupFragment();
                }
            });
        }
        enableButton();
    }


    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int anim)
    {
        // Opening slides this view in from the right by the container width and moves the old view
        // out to the left; closing reverses both directions.
        if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
        {
            if( enter != false )
            {
                return ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0 );
            }
            else
            {
                return ObjectAnimator.ofFloat(getView(), "x", 0, -containerWidth );
            }
        }
        else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE )
        {
            if( enter != false )
            {
                return ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0 );
            }
            else
            {
                return ObjectAnimator.ofFloat(getView(), "x", 0, containerWidth );
            }
        }
        return super.onCreateAnimator(transit, enter, anim);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        InputMethodManager inputMethodManager = (InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE); // キーボード非表示
        // Hides the soft keyboard through the value field's window token when the fragment pauses.
        inputMethodManager.hideSoftInputFromWindow(mEdtValue.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * A nonzero result from setSettingString leaves the popup open and does not update the list.
     */
    private void saveData()
    {
        MainActivity main = MainActivity.getInstance();
        int r = main.mSetting.setSettingString( mItemName, mEdtValue.getText().toString() );
        if(r != 0) {
            return;
        }

        main.updateSettingList( mEdtValue.getText().toString() );

        main.popPopupFragment();
    }


    /**
     * For cam_channel, Save needs exactly one of "0" to "4", and empty text disables it. Other
     * items accept empty text, or text of at most 15 UTF-8 bytes that contains none of the listed
     * symbols.
     */
    void enableButton()
    {
        boolean ena = false;

        if( mEdtValue.getText().length() == 0 )
        {
            if( mItemName.compareTo( "cam_channel" ) != 0 ) {
                ena = true;
            }
        }
        else
        {
            String newValue = mEdtValue.getText().toString();
            if( mItemName.compareTo( "cam_channel" ) == 0 ){
                if(newValue.compareTo("0") == 0){
                    ena = true;
                }else if(newValue.compareTo("1") == 0){
                    ena = true;
                }else if(newValue.compareTo("2") == 0){
                    ena = true;
                }else if(newValue.compareTo("3") == 0){
                    ena = true;
                }else if(newValue.compareTo("4") == 0){
                    ena = true;
                }
            }else{
                try {
                    // The limit counts UTF-8 bytes, not characters; for example, five three-byte
                    // characters (15 bytes) pass and six do not.
                    byte[] bytes = newValue.getBytes("UTF-8");
                    // 15バイト以内
                    if( bytes.length <= 15 ) {
                        // (?s) lets . match across line breaks, so a listed symbol anywhere
                        // disables Save; for example "cam-1" passes, but "cam_1" and "a.b" fail.
                        ena = !newValue.matches("(?s).*[!\\#$%&'@\\[\\]{}|^~=;:_?<>,/*.].*");
                    }
                } catch (UnsupportedEncodingException e) {
                }

            }
        }

        mSave.setEnabled(ena);
    }

}
