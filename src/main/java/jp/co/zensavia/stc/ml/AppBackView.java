/*
 * Floating top-right button drawn over other apps through WindowManager. show adds the inflated
 * layout as an overlay window, and its button brings MainActivity forward, then removes the
 * overlay via close. mIsShow records whether the layout is currently added, so close removes it
 * only once. The AppBackView instance holds this state but is not itself the view that gets added.
 */
package jp.co.zensavia.stc.ml;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class AppBackView extends View {
    private WindowManager   mWindowManager = null;
    private View            mLockView = null;
    private boolean         mIsShow = false;
    private Context         mContext = null;

    public AppBackView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent because the window manager, not a view hierarchy, hosts it.
        mLockView = layoutInflater.inflate(R.layout.app_back_view, null);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Button button = (Button) mLockView.findViewById(R.id.btn_app_back);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
                close();
            }
        });
    }

    public void show() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. NOT_FOCUSABLE with
        // NOT_TOUCH_MODAL sends keys and touches outside the button to whatever is beneath.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.format = android.graphics.PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mWindowManager.addView(mLockView, layoutParams);
        mIsShow = true;
    }

    public void close() {
        // Guards removeView so a close without a prior show, or a second close, does nothing.
        if (mIsShow == true) {
            mWindowManager.removeView(mLockView);
            mIsShow = false;
        }
    }
}
