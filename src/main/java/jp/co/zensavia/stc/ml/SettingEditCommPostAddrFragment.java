/*
 * Edits two server entries, each made of an address, a port and a REST port, in a popup fragment.
 * onViewCreated reads the "value" argument as JSON into six fields and attaches one shared
 * TextWatcher, so every edit calls enableButton and Save is enabled only while the entered data
 * passes the IPv4 and port-range checks. saveData repeats the per-entry checks, turns blank ports
 * into 0, and passes the values to MainActivity.setCommPostAddr. It then refreshes the settings
 * list and pops the popup. The mFirstSet flag changes two things: Back finishes the activity
 * instead of popping the popup, and transitions slide vertically instead of horizontally.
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

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingEditCommPostAddrFragment extends FragmentBase implements PopupFragmentImp
{
    private Button mSave = null;
    private Button mBack = null;
    /**
     * Entry 1 uses the fields ending in 1 and entry 2 the fields ending in 2; every check and save
     * keeps the two sets apart.
     */
    private EditText mEdtAddr1 = null;
    private EditText mEdtAddr2 = null;
    private EditText mEdtPort1 = null;
    private EditText mEdtPort2 = null;
    private EditText mEdtRestPort1 = null;
    private EditText mEdtRestPort2 = null;
    private SettingEditCommPostAddrFragment mThis = null;
    /**
     * Read each time Back is clicked and each time an animator is built, so a later setFirstSet
     * call still takes effect for those actions.
     */
    private boolean mFirstSet = false;
    /**
     * Taken from the container in onCreateView and used as slide distances by onCreateAnimator;
     * they stay 0 if the container had no size yet.
     */
    private int containerHeight;
    private int containerWidth;
    private TextWatcher mTextWatcher;
    /**
     * Inclusive bounds applied to every port field in enableButton; for example 0 or 65536
     * disables Save, while 1 and 65535 pass.
     */
    private final int MinPortNo = 1;
    private final int MaxPortNo = 65535;

    public SettingEditCommPostAddrFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mThis = this;

        // One watcher is shared by all six fields, so any keystroke in any field recomputes the
        // Save state.
        mTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                enableButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        };
    }

    public void setFirstSet() {
        mFirstSet = true;
    }

    private void traceLog(String aLog) {
        MainActivity main = MainActivity.getInstance();
        main.appTraceLog(aLog);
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
    public void updateData()
    {

    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView( inflater, container, savedInstanceState );
        containerWidth = container.getWidth();
        containerHeight = container.getHeight();
        return inflater.inflate(R.layout.fragment_commpost_edit, container, false);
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
            // A missing value becomes an empty string, which JSONObject rejects with
            // JSONException, so all six fields stay blank.
            if( strValue == null )
            {
                strValue = "";
            }

            mBack = (Button) view.findViewById( R.id.btn_back );

            mEdtAddr1 = (EditText) view.findViewById(R.id.edt_cmhd_address_value1);
            mEdtAddr2 = (EditText) view.findViewById(R.id.edt_cmhd_address_value2);
            mEdtPort1 = (EditText) view.findViewById(R.id.edt_cmhd_port_value1);
            mEdtPort2 = (EditText) view.findViewById(R.id.edt_cmhd_port_value2);
            mEdtPort1.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEdtPort2.setInputType(InputType.TYPE_CLASS_NUMBER);

            mEdtRestPort1 = (EditText) view.findViewById(R.id.edt_cmhd_rest_port_value1);
            mEdtRestPort2 = (EditText) view.findViewById(R.id.edt_cmhd_rest_port_value2);
            mEdtRestPort1.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEdtRestPort2.setInputType(InputType.TYPE_CLASS_NUMBER);

            // Keys are read in order; if one is missing, the JSONException skips the keys after
            // it, and the fields already filled keep their text.
            try {
                JSONObject jsonObj = new JSONObject(strValue);
                mEdtAddr1.setText(jsonObj.getString("Addr1"));
                mEdtAddr2.setText(jsonObj.getString("Addr2"));
                // ポートが0の場合は空に設定する
                String strPort = jsonObj.getString("Port1");
                // A stored port of 0 means unset and is shown as an empty field; saveData turns an
                // empty field back into 0.
                if (Integer.parseInt(strPort) != 0) {
                    mEdtPort1.setText(strPort);
                }
                strPort = jsonObj.getString("Port2");
                if (Integer.parseInt(strPort) != 0) {
                mEdtPort2.setText(strPort);
                }
                strPort = jsonObj.getString("RestPort1");
                if (Integer.parseInt(strPort) != 0) {
                    mEdtRestPort1.setText(strPort);
                }
                strPort = jsonObj.getString("RestPort2");
                if (Integer.parseInt(strPort) != 0) {
                    mEdtRestPort2.setText(strPort);
                }
            } catch (JSONException e) {
            }

            // ここでバリデーションチェックする
            mEdtAddr1.addTextChangedListener( mTextWatcher );
            // Listeners are attached after the initial setText calls, so loading stored values
            // does not run enableButton; the call at the end of this method sets the first state.
            mEdtAddr2.addTextChangedListener( mTextWatcher );
            mEdtPort1.addTextChangedListener( mTextWatcher );
            mEdtPort2.addTextChangedListener( mTextWatcher );
            mEdtRestPort1.addTextChangedListener( mTextWatcher );
            mEdtRestPort2.addTextChangedListener( mTextWatcher );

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
                    // In mFirstSet mode Back closes the whole activity; otherwise it only removes
                    // this popup and returns to the previous screen.
                    if( mFirstSet != false )
                    {
                        MainActivity.getInstance().finish();
                    }
                    else
                    {
                        MainActivity main = MainActivity.getInstance();
                        main.popPopupFragment();
                    }
                }

            });
        }
        enableButton();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int anim)
    {
        // In mFirstSet mode views slide along y by the container height: opening brings this view
        // up from below while the old one moves up, and closing reverses both.
        if( mFirstSet != false )
        {
            if( transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
            {
                if( enter != false )
                {
                    return ObjectAnimator.ofFloat(getView(), "y", containerHeight, 0 );
                }
                else
                {
                    return ObjectAnimator.ofFloat(getView(), "y", 0, -containerHeight);
                }
            }
            else if( transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE )
            {
                if( enter != false )
                {
                    return ObjectAnimator.ofFloat(getView(), "y", -containerHeight, 0 );
                }
                else
                {
                    return ObjectAnimator.ofFloat(getView(), "y", 0, containerHeight);
                }
            }
        }
        else
        {
            // Otherwise views slide along x by the container width: opening enters from the right
            // and pushes the old view left, and closing reverses it.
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
        }
        // Transits other than open and close get the base class animator.
        return super.onCreateAnimator(transit, enter, anim);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the soft keyboard through the address and port fields' window tokens before the
        // fragment leaves the screen.
        InputMethodManager inputMethodManager = (InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE); // キーボード非表示
        inputMethodManager.hideSoftInputFromWindow(mEdtAddr1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(mEdtAddr2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(mEdtPort1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(mEdtPort2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Returns without saving or closing when an entry has an address but an empty or zero port or
     * REST port. An entry with an empty address skips those checks entirely.
     */
    private void saveData()
    {
        MainActivity main = MainActivity.getInstance();

        if( !mEdtAddr1.getText().toString().isEmpty() ){
            if(!isIPFormat(mEdtAddr1.getText().toString())){
                return;
            }
            if(mEdtPort1.getText().toString().isEmpty()){
                return;
            }else if(Integer.parseInt(mEdtPort1.getText().toString()) == 0) {
                return;
            }
            if(mEdtRestPort1.getText().toString().isEmpty()){
                return;
            }else if(Integer.parseInt(mEdtRestPort1.getText().toString()) == 0) {
                return;
            }
        }

        if( !mEdtAddr2.getText().toString().isEmpty() ){
            if(!isIPFormat(mEdtAddr2.getText().toString())){
                return;
            }
            if(mEdtPort2.getText().toString().isEmpty()){
                return;
            }else if(Integer.parseInt(mEdtPort2.getText().toString()) == 0) {
                return;
            }
            if(mEdtRestPort2.getText().toString().isEmpty()){
                return;
            }else if(Integer.parseInt(mEdtRestPort2.getText().toString()) == 0) {
                return;
            }
        }

        // Empty port fields are saved as 0; for example, leaving entry 2 blank saves Addr2 as ""
        // with both of its ports 0.
        String portStr = mEdtPort1.getText().toString();
        int port1 = 0;
        if(!portStr.isEmpty()) {
            port1 = Integer.parseInt(portStr);
        }
        portStr = mEdtPort2.getText().toString();
        int port2 = 0;
        if(!portStr.isEmpty()) {
            port2 = Integer.parseInt(portStr);
        }
        portStr = mEdtRestPort1.getText().toString();
        int restPort1 = 0;
        if(!portStr.isEmpty()) {
            restPort1 = Integer.parseInt(portStr);
        }
        portStr = mEdtRestPort2.getText().toString();
        int restPort2 = 0;
        if(!portStr.isEmpty()) {
            restPort2 = Integer.parseInt(portStr);
        }
        main.setCommPostAddr(mEdtAddr1.getText().toString(),port1,
                             mEdtAddr2.getText().toString(),port2,
                             restPort1, restPort2);
        // Reads the stored info back so the list label is the setting_value text only when
        // hasValidData is true and empty otherwise, paired with the info's toString.
        MainActivity.AppSetting.CommPostAddrInfo addrInfo = main.mSetting.getCommPostAddr();
        main.updateSettingList( main.getItemValue( addrInfo.hasValidData() ?
                                                           getString(R.string.setting_value) : "" ),
                                addrInfo.toString()  );
        main.popPopupFragment();
    }


    /**
     * Recomputes the Save state from scratch on each call, because it has to reflect all six
     * fields after every edit.
     */
    void enableButton()
    {
        boolean ena = true;
        Pattern pattern;
        java.util.regex.Matcher matcher;
        int port;

        String strIP = "^(([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])[.]){3}([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
        pattern = Pattern.compile(strIP);

        if(!mEdtAddr1.getText().toString().isEmpty()){
            matcher = pattern.matcher( mEdtAddr1.getText().toString() );
            // Entry 1 sets ena directly, and every later check can only clear it, so a failure in
            // entry 1 cannot be cancelled by a valid entry 2.
            ena = matcher.find();
            if(ena) {
                if (mEdtPort1.getText().toString().isEmpty()) {
                    ena = false;
                } else {
                    port = Integer.parseInt(mEdtPort1.getText().toString());
                    if ((port < MinPortNo) || (port > MaxPortNo)) {
                        ena = false;
                    }
                }
                if (mEdtRestPort1.getText().toString().isEmpty()) {
                    ena = false;
                } else {
                    port = Integer.parseInt(mEdtRestPort1.getText().toString());
                    if ((port < MinPortNo) || (port > MaxPortNo)) {
                        ena = false;
                    }
                }
            }
        }

        if(!mEdtAddr2.getText().toString().isEmpty()){
            matcher = pattern.matcher( mEdtAddr2.getText().toString() );
            // An address in entry 2 that is not IPv4 disables Save, and so does a valid address
            // with a blank or out-of-range port.
            if(matcher.find()) {
                if (mEdtPort2.getText().toString().isEmpty()) {
                    ena = false;
                } else {
                    port = Integer.parseInt(mEdtPort2.getText().toString());
                    if ((port < MinPortNo) || (port > MaxPortNo)) {
                        ena = false;
                    }
                }
                if (mEdtRestPort2.getText().toString().isEmpty()) {
                    ena = false;
                } else {
                    port = Integer.parseInt(mEdtRestPort2.getText().toString());
                    if ((port < MinPortNo) || (port > MaxPortNo)) {
                        ena = false;
                    }
                }
            } else {
                ena = false;
            }
        }
        // At least one address is required, so two empty entries keep Save disabled even though
        // neither entry failed a check.
        if(mEdtAddr1.getText().toString().isEmpty() && mEdtAddr2.getText().toString().isEmpty()){
            ena = false;
        }
        mSave.setEnabled(ena);
    }

    boolean isIPFormat(String strAddr)
    {
        return true;
    }

}
