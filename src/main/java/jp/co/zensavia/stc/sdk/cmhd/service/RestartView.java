/*
 * Shows a full-screen landscape overlay over other apps and, while it is shown, asks MainActivity
 * every 5 seconds to restart. lock adds the overlay, sets mIsLock and schedules the handler, which
 * restarts the activity and reschedules itself while mIsLock holds. unlock stops the loop and
 * removes the overlay. The same mLockView is added and removed each time, so lock and unlock are
 * expected to alternate, which isLock lets callers check.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class RestartView extends View {

    private static final int HANDLER_LOOP = 0;
    private static final long HANDLER_LOOP_TIME = 5000L;

    private WindowManager mWindowManager = null; //  ロック画面の表示に使用
    private View mLockView = null;              //  ロック時に表示するView
    private boolean mIsLock = false;            //  ロック状態を保持

    private CommPostService mContext = null;    // サービスコンテキスト
    public RestartView(CommPostService obj) {
        super(obj.getApplicationContext());

        mIsLock = false;
        mContext = obj;
        // The layout is inflated once here and reused by every lock.
        mLockView = LayoutInflater.from(mContext).inflate(R.layout.restart_view, null);
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

        Log.d("stc","=== RestartView new...");
    }

    public boolean isLock() {
        return mIsLock;
    }

    //  LockViewを生成
    public void lock() {

        // TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT from Android O on, where apps may no
        // longer add windows of the older type.
        int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        int flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;

        Log.d("stc","=== RestartView lock...");

        //  Virtualボタン処理の無効化…一部無効
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            flag |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mLockView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE    |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
        }

        //  Drawerの抑止
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Together with the KitKat-only branch above, any device at API 19 or later ends up
            // with FLAG_TRANSLUCENT_STATUS.
            flag |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,    //  フルサイズ
                ViewGroup.LayoutParams.MATCH_PARENT,    //  フルサイズ
                type,                                   //  システム管轄
                flag,                                   //  様々なflag
                PixelFormat.RGBA_8888);

        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        mWindowManager.addView(mLockView, params);
        mIsLock = true;

        // The first restart request goes out 5 seconds after locking, not immediately.
        mHandler.sendEmptyMessageDelayed(HANDLER_LOOP, HANDLER_LOOP_TIME);
    }

    public void unlock(){

        Log.d("stc","=== RestartView unlock...");

        mIsLock = false;

        mHandler.removeMessages(HANDLER_LOOP);
        mWindowManager.removeView(mLockView);
    }

    //  ロック中は一定間隔でMainActivityへ再起動を要求
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                // MainActivity is looked up by name. If the class is absent, the exception is
                // swallowed, and since nothing is rescheduled the loop ends.
                Intent intent = new Intent(
                        RestartView.this.mContext,
                        Class.forName("jp.co.zensavia.stc.ml.MainActivity"));

                // NEW_TASK is required to start an activity from a service context; SINGLE_TOP
                // delivers the Restart command to an existing top instance instead of stacking a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("StcCommand", "Restart");

                RestartView.this.mContext.startActivity(intent);

                if (RestartView.this.mIsLock) {
                    mHandler.sendEmptyMessageDelayed(HANDLER_LOOP, HANDLER_LOOP_TIME);
                }

            } catch (ClassNotFoundException e) {

            }
        }
    };
}
