/*
 * Shows a license text file from the app's assets in a WebView, with a fixed title and a back
 * button that pops the popup through MainActivity. The view slides horizontally in and out. The
 * container width captured in onCreateView is the slide distance that onCreateAnimator uses. The
 * PopupFragmentImp update methods have empty bodies because this screen has no list.
 */
package jp.co.zensavia.stc.ml;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class SettingLicenseFragment extends FragmentBase implements PopupFragmentImp {

    TextView mTxtTitle = null;
    WebView mWbvLicense = null;
    private int containerWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater,container,savedInstanceState);
        // container is dereferenced, so the fragment must be added into a parent view; the width
        // is in pixels and drives the slide animations.
        containerWidth = container.getWidth();
        return inflater.inflate(R.layout.setting_license, container, false);
    }

    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        MainActivity act = MainActivity.getInstance();
        // When no MainActivity instance exists, the inflated view is left without content or a
        // back handler.
        if( act != null) {
            // getArguments must be non-null here; SettingListAdapter supplies an empty bundle, so
            // "item" and "value" both come back null.
            Bundle args = getArguments();
            String item = args.getString("item");
            String value = args.getString("value");
            mWbvLicense = (WebView) view.findViewById(R.id.wbv_license);
            mWbvLicense.loadUrl("file:///android_asset/license.txt");
            mTxtTitle = (TextView) view.findViewById(R.id.txt_setting_title);
            mTxtTitle.setText(getString(R.string.setting_lib_license));

            Button button = (Button) view.findViewById(R.id.btn_back);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity act = MainActivity.getInstance();
                    act.popPopupFragment();
                }
            });
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // On open, the entering view slides in from the right (x = containerWidth) to 0, and the
        // covered view leaves to the left. On close the moves are reversed, and any other transit
        // uses the default.
        if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if(enter) {
                return ObjectAnimator.ofFloat(getView(), "x", containerWidth, 0f);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0f, -containerWidth);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if(enter) {
                return ObjectAnimator.ofFloat(getView(), "x", -containerWidth, 0f);
            } else {
                return ObjectAnimator.ofFloat(getView(), "x", 0f, containerWidth);
            }

        } else {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void updateToRecyclerView(int index, String newVal) {

    }

    @Override
    public void updateToRecyclerView(int index, String newVal, String newVal2) {

    }

    @Override
    public void updateData() {

    }
}
