/*
 * Shows a sliding panel where one numeric encoder setting is picked on a NumberPicker and then
 * saved. The opener passes the item id, the current value and the lower and upper bounds as
 * strings in the argument bundle, and onViewCreated parses them into the picker. The Save button's
 * saveData writes the picked number to the on-screen list through MainActivity.updateSettingList
 * and to MainActivity.mSetting, and closes the panel only when the store returns 0. An empty item
 * id puts the picker into units of 1000 on the way in and scales back on the way out. onCreateView
 * must run before the animator is built, because it records the container width used for the
 * slide.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

/**
 * 設定項目：数値入力編集用のサブパネル、NumberPickerで選択する内容
 */
public class  SettingEditNumberFragment extends FragmentBase implements PopupFragmentImp {
    FragmentBase mListFragment;

    /**
     * Raw strings from the argument bundle: the setting id, the current value, the lower bound and
     * the upper bound; the last three are parsed as int in onViewCreated.
     */
    String mItem = "";
    String mValue = "";
    String mValue1 = "";
    String mValue2 = "";

    TextView mTxtTitle = null;
    NumberPicker mSelectNum = null;

    /**
     * Width of the parent container in pixels, captured in onCreateView and used as the slide
     * distance in onCreateAnimator.
     */
    private int containerWidth;

    public SettingEditNumberFragment() {
        mTxtTitle = null;
        mSelectNum = null;
        mListFragment = null;
    }
    public void setListListener(FragmentBase proxy) {
        mListFragment = proxy;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        containerWidth = container.getWidth();

        return inflater.inflate(R.layout.setting_edit_num, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity instance = MainActivity.getInstance();
        // The title strings come from the activity, so without it the panel is left unfilled.
        if( instance == null)   return;

        //------------------------------------
        // Get parameter
        Bundle args = getArguments();
        mItem = args.getString("item");
        mValue = args.getString("value");
        mValue1 = args.getString("value1");
        mValue2 = args.getString("value2");
        if( mValue == null)      mValue = "";
        //------------------------------------

        // "BrKeyInt" also contains "KeyInt", so it has to be checked first
        String txTitle = "";
        // indexOf(...) > 0 matches only when the token occurs after the first character, e.g.
        // "AVCBrKeyInt" (index 3); an id that matches none of the three leaves the title empty.
        if( mItem.indexOf("BrKeyInt") > 0 )
            txTitle = instance.getString( R.string.setting_encode_br_keyset_int );
        else if( mItem.indexOf("KeyInt") > 0 )
            txTitle = instance.getString( R.string.setting_encode_key_int );
        else if( mItem.indexOf("BrLockInt") > 0 )
            txTitle = instance.getString( R.string.setting_encode_br_set_int );

        mTxtTitle = (TextView)view.findViewById(R.id.txt_setting_title);
        mTxtTitle.setText(txTitle);

        mSelectNum = (NumberPicker) view.findViewById(R.id.number_item_value);
        // Empty id: all three values are shown in thousands using integer division, so
        // "1000".."60000" with value "5000" gives a picker of 1..60 set at 5, and "1500" would
        // show as 1.
        if( mItem.compareTo("") == 0 )
        {
            int value1 = Integer.parseInt(mValue1) / 1000;
            int value2 = Integer.parseInt(mValue2) / 1000;
            int value = Integer.parseInt(mValue) / 1000;

            mSelectNum.setMinValue(value1);
            mSelectNum.setMaxValue(value2);
            mSelectNum.setValue(value);
        }
        else
        {
            // Any other id uses the numbers unchanged; each string must be a plain decimal integer
            // for Integer.parseInt.
            mSelectNum.setMinValue(Integer.parseInt(mValue1));
            mSelectNum.setMaxValue(Integer.parseInt(mValue2));
            mSelectNum.setValue(Integer.parseInt(mValue));
        }

        Button btn = (Button)view.findViewById(R.id.btn_save);
        // Save stores the picked number; Back pops the panel and drops the picker value.
        btn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                saveData();
            }
        });
        btn = (Button)view.findViewById(R.id.btn_back);
        btn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity instance = MainActivity.getInstance();
                instance.popPopupFragment();
            }
        });
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        ObjectAnimator animator;
        // Open slides the new panel in from the right (x from containerWidth to 0) and the old one
        // out to the left; close reverses this, so with a 1080-pixel container a closing panel
        // moves from 0 to 1080. Other transits fall back to the superclass.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                animator = ObjectAnimator.ofFloat(getView(), View.X, containerWidth, 0f);
            } else {
                animator = ObjectAnimator.ofFloat(getView(), View.X, 0f, -containerWidth);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                animator = ObjectAnimator.ofFloat(getView(), View.X, -containerWidth, 0f);
            } else {
                animator = ObjectAnimator.ofFloat(getView(), View.X, 0f, containerWidth);
            }
        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }

        return animator;
    }

    // mSelectNumの値をupdateSettingListで一覧へ反映し、mSettingに保存
    // 保存に成功したらパネルを閉じる
    private static final Locale mLocaleRule = new Locale("en","US");

    private void saveData(){
        MainActivity instance = MainActivity.getInstance();

        // Example for the empty id: picker value 5 is saved as "5000".
        int nValue = mSelectNum.getValue();
        // An empty item id shows thousands (see onViewCreated), so the value is scaled back.
        if( mItem.compareTo("") == 0 )  nValue *= 1000;
        // The list row is updated before the store is written, so a non-zero return from
        // setSettingString leaves the panel open with the row already showing the new value.
        instance.updateSettingList( String.format(mLocaleRule, "%d", nValue) );
        if( instance.mSetting.setSettingString( mItem,
                String.format(mLocaleRule, "%d", nValue) ) != 0)    return;

        // 第1階層へ戻る
        instance.popPopupFragment();
    }

    /**
     * Required by PopupFragmentImp; this panel owns no list rows, so the three callbacks do
     * nothing.
     */
    @Override
    public void updateData() {

    }
    @Override
    public void updateToRecyclerView(int posView, String paramValue1) {

    }
    @Override
    public void updateToRecyclerView(int posView, String paramValue1, String paramLbl1) {

    }
}
