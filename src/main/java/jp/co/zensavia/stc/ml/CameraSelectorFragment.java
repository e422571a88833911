/*
 * Camera picker shown as a popup over MainActivity. onCreateView inflates the camera_select layout
 * and records the container width, and onViewCreated wires the three buttons. onCreateAnimator
 * uses that width to slide the view in and out. The update callbacks required by PopupFragmentImp
 * and FragmentBase do nothing.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * Popup with three camera buttons. Each button hands its camera to MainActivity, then closes the
 * popup.
 */
public class CameraSelectorFragment extends FragmentBase implements PopupFragmentImp {
    /**
     * Container width in pixels, read in onCreateView and used as the slide distance in
     * onCreateAnimator.
     */
    private int containerWidth;

    /**
     * Buttons bound to the btn_incam, btn_outcam and btn_wificam views; the other two follow.
     */
    ImageButton mBtnIn = null;
    ImageButton mBtnOut = null;
    ImageButton mBtnRemote = null;

    public CameraSelectorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity activity = MainActivity.getInstance();
        // If the activity singleton is missing, the buttons are left without listeners.
        if (activity == null)
            return;

        mBtnIn = (ImageButton)view.findViewById(R.id.btn_incam);
        mBtnOut= (ImageButton)view.findViewById(R.id.btn_outcam);
        mBtnRemote= (ImageButton)view.findViewById(R.id.btn_wificam);

        // Each handler hands its camera to MainActivity (0 outer, 1 inner, 2 Wi-Fi), then pops this
        // popup.
        mBtnIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity main = MainActivity.getInstance();
                main.selectCamera(1);
                main.popPopupFragment();
            }
        });
        mBtnOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity main = MainActivity.getInstance();
                main.selectCamera(0);
                main.popPopupFragment();
            }
        });
        mBtnRemote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity main = MainActivity.getInstance();
                main.selectCamera(2);
                main.popPopupFragment();
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.camera_select, container, false);
        containerWidth = container.getWidth();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Same slide scheme as the other popups: with a 720 px container, an opening enter animates x
     * from 720 to 0 and a closing exit from 0 to 720. Any other transit uses the superclass
     * animator.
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
     * Nothing to refresh, since the screen holds no data beyond its three fixed buttons.
     */
    @Override
    public void updateData() {

    }

    /**
     * No-op; the list-update callbacks from FragmentBase have no use on this screen.
     */
    @Override
    public void updateToRecyclerView(int index, String id, String value) {

    }
    public void updateToRecyclerView(int index, String id) {

    }

}
