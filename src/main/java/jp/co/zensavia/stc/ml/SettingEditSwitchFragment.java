/*
 * Shows a sliding panel where a two-way encoder setting is chosen with a pair of radio buttons and
 * then saved. The opener's bundle supplies the item id, the current value, the two stored values
 * and their two labels. The labels become the radio texts, and the button whose label equals the
 * current value starts checked. saveData sends the checked label to the on-screen list through
 * MainActivity.updateSettingList and the matching stored value to MainActivity.mSetting, then pops
 * the panel when the store returns 0. The container width recorded in onCreateView sets the slide
 * distance for the open and close animations.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * 設定項目：スイッチ編集用のサブパネル、Radioで選択する内容
 */
public class  SettingEditSwitchFragment extends FragmentBase implements PopupFragmentImp {

    /**
     * Bundle strings: the id, the current value (compared against the labels, not the stored
     * values), and the two values written on save.
     */
    String mItem = "";
    String mValue = "";
    String mValue1 = "";
    String mValue2 = "";

    TextView mTxtTitle = null;
    RadioButton mRadio1 = null;
    RadioButton mRadio2 = null;
    RadioGroup mSelectGrp = null;

    private int containerWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        containerWidth = container.getWidth();

        return inflater.inflate(R.layout.setting_edit_switch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity instance = MainActivity.getInstance();
        if( instance == null)   return;

        //------------------------------------
        // Get parameter
        Bundle args = getArguments();
        mItem = args.getString("item");
        mValue = args.getString("value");
        mValue1 = args.getString("value1");
        mValue2 = args.getString("value2");

        String txTitle = "";
        // The two video ids must match exactly, while KeyAuto is matched as a substring after the
        // first character, e.g. "HEVCKeyAuto"; any other id gets an empty title.
        if( mItem.compareTo("video_standard") == 0 )
            txTitle = instance.getString( R.string.setting_video_standard );
        else if( mItem.compareTo("video_reso") == 0 )
            txTitle = instance.getString( R.string.setting_video_reso );
        else if( mItem.indexOf("KeyAuto") > 0 )
            txTitle = instance.getString( R.string.setting_encode_key_auto );

        // A null value becomes empty so the compareTo against the first label below can run.
        if( mValue == null)      mValue = "";
        //------------------------------------

        mTxtTitle = (TextView)view.findViewById(R.id.txt_setting_title);
        mTxtTitle.setText(txTitle);

        mSelectGrp = (RadioGroup)view.findViewById(R.id.rd_setting_switch);
        mRadio1 = (RadioButton)view.findViewById(R.id.rd_select1);
        mRadio2 = (RadioButton)view.findViewById(R.id.rd_select2);

        mRadio1.setText(args.getString("value1Lbl"));
        mRadio2.setText(args.getString("value2Lbl"));

        // If the current value equals value1Lbl the first button is checked; anything else,
        // including an empty value, checks the second.
        int ChkIndex = 0;
        if( mValue.compareTo( args.getString("value1Lbl") ) == 0 )
            ChkIndex = R.id.rd_select1;
        else
            ChkIndex = R.id.rd_select2;
        mSelectGrp.check(ChkIndex);

        Button btn = (Button)view.findViewById(R.id.btn_save);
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

    /**
     * Same horizontal slide as the other panels: in from the right on open, out to the right on
     * close, each over containerWidth pixels.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        ObjectAnimator animator;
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

    // 選択されたRadioのラベルをupdateSettingListで一覧へ反映し、
    // 対応する値をmSettingに保存
    // 保存に成功したらパネルを閉じる
    private void saveData() {
        MainActivity instance = MainActivity.getInstance();

        // Any state other than the first button checked, including no button checked, saves
        // value2.
        if( mSelectGrp.getCheckedRadioButtonId() == R.id.rd_select1) {
            instance.updateSettingList(mRadio1.getText().toString() );
            // A non-zero result from the store keeps the panel open, though the list row has
            // already been changed by then.
            if (instance.mSetting.setSettingString(mItem, mValue1) != 0)    return;
        }
        else
        {
            instance.updateSettingList(mRadio2.getText().toString() );
            if (instance.mSetting.setSettingString(mItem, mValue2) != 0)    return;
        }

        // 第1階層へ戻る
        instance.popPopupFragment();
    }

    /**
     * Required by PopupFragmentImp; this panel owns no list rows, so these are empty.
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
