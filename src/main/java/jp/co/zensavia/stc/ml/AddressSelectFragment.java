/*
 * Popup screen for one saved address, chosen by the "index" argument. It shows that entry's name
 * and address from MainActivity's settings. Its buttons select the entry, delete it after
 * confirmation, open AddressEditFragment on the same index, or go back. The fields are refilled
 * from settings in onResume through updateData. Enter and exit slide sideways by the container
 * width captured in onCreateView.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class AddressSelectFragment extends FragmentBase implements PopupFragmentImp {
    /**
     * Width of the parent container in pixels, taken in onCreateView and used as the slide
     * distance in onCreateAnimator.
     */
    private int containerWidth;

    TextView mEdtName = null;
    TextView mEdtNAddr = null;
    TextView mTitle = null;
    Button   mBtnSelect = null;
    Button   mBtnDel = null;
    Button   mBtnSave = null;
    private Button   mBtnBack;
    /**
     * Position of the address entry in the settings. It is -1 until onViewCreated reads the
     * "index" argument, which Bundle.getInt turns into 0 if the key is absent.
     */
    int      mIndex = -1;

    public AddressSelectFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_address_select, container, false);
        containerWidth = container.getWidth();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consuming every touch on the root view keeps taps from reaching views layered underneath
        // this popup.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        MainActivity activity = MainActivity.getInstance();
        // Without the activity the method returns before any button gets a listener, so the screen
        // stays inert.
        if (activity == null)
            return;
        mIndex = getArguments().getInt("index");

        mTitle = (TextView)view.findViewById(R.id.txt_setting_title);
        mBtnSelect = (Button)view.findViewById(R.id.btn_addr_select);
        mBtnDel = (Button)view.findViewById(R.id.btn_addr_delete);
        mBtnSave = (Button)view.findViewById(R.id.btn_save);
        mEdtName = (TextView)view.findViewById(R.id.edt_addr_name_value);
        mEdtNAddr = (TextView)view.findViewById(R.id.edt_addr_address_value);
        mBtnBack = (Button)view.findViewById(R.id.btn_back);

        mBtnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity activity = MainActivity.getInstance();
                // Copies the current text of both fields into the stored item and marks it
                // selected, then writes it back at the same index.
                AddressContent.AddressItem item = activity.mSetting.getAddressItem(mIndex);
                item.name = mEdtName.getText().toString();
                item.addr = mEdtNAddr.getText().toString();
                item.selected = true;
                activity.mSetting.editAddressItem(mIndex, item);
                // popPopupFragment runs twice here, once more than the back button, so one more
                // popup level closes after selecting.
                activity.popPopupFragment();
                activity.popPopupFragment();
            }
        });
        mBtnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry is removed only from the OK callback; Cancel has a null listener and
                // only dismisses the dialog.
                MainActivity.getInstance().showMessage(
                        getString(R.string.msg_remove_addr),
                        "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity activity = MainActivity.getInstance();
                                activity.mSetting.removeAddress( mIndex );
                                // As with selecting, two popup levels are popped after removal.
                                activity.popPopupFragment();
                                activity.popPopupFragment();
                            }
                        }, "Cancel", null);
            }
        });
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveButton_Click();
            }
        });
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getInstance().popPopupFragment();
            }
        });
    }

    /**
     * Slides the view along x by the container width. On open, the entering view goes from x=width
     * to 0 and the leaving one from 0 to -width; close reverses this, so with a 1080 px container
     * the leaving view ends at x=1080. Other transit values fall back to the default animator.
     */
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                // 次のFragmentが表示される場合
                return ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0);
                // アニメーション定義
            } else {
                // このFragmentが消える場合
                return ObjectAnimator.ofFloat(getView(), "x", 0, -containerWidth);
                // アニメーション定義
            }
        }

        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                // 次のFragmentが表示される場合
                return ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0);
                // アニメーション定義
            } else {
                // このFragmentが消える場合
                return ObjectAnimator.ofFloat(getView(), "x", 0, containerWidth);
                // アニメーション定義
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);

    }

    /**
     * Opens AddressEditFragment in "edit" mode for the same index. Using add rather than replace
     * keeps this fragment under the new one in R.id.activity_main, and the OPEN transit picks the
     * slide-in branch of onCreateAnimator.
     */
    public void saveButton_Click() {
        MainActivity activity = MainActivity.getInstance();
        AddressEditFragment fragment = new  AddressEditFragment();
        Bundle args = new Bundle();
        args.putInt("index", mIndex);
        args.putString("mode", "edit");
        fragment.setArguments(args);
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.activity_main, fragment);
        transaction.commit();
    }

    /**
     * Refreshes both fields from the stored item; a null name or address leaves that field's
     * current text untouched.
     */
    public void updateData() {
        MainActivity activity = MainActivity.getInstance();
        AddressContent.AddressItem item = activity.mSetting.getAddressItem(mIndex);
        if ( item.name != null ) {
            mEdtName.setText(item.name);
        }
        if ( item.addr != null ) {
            mEdtNAddr.setText(item.addr);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        updateData();
    }

    /**
     * Neither updateToRecyclerView overload does anything here; they exist only to satisfy
     * FragmentBase.
     */
    @Override
    public void updateToRecyclerView(int index, String id, String value) {

    }
    public void updateToRecyclerView(int index, String id) {

    }


}
