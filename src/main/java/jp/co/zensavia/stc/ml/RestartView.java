/*
 * Covers the screen with a full-size overlay window and keeps bringing MainActivity forward while
 * it is shown. lock adds the restart_view layout through WindowManager and schedules a message
 * every five seconds; the handler starts MainActivity with NEW_TASK and SINGLE_TOP. unlock stops
 * the loop and removes the overlay, and must follow a matching lock, since only an attached view
 * can be removed.
 */
package jp.co.zensavia.stc.ml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class RestartView extends View {

    private static final int HANDLER_LOOP = 0;
    private static final long HANDLER_LOOP_TIME = 5 * 1000;

    private WindowManager mWindowManager = null;
    private View mLockView = null;
    private Activity mContext = null;

    private boolean mIsLock = false;
    private boolean mHandlerUpdate = false;


    /**
     * Bound to the looper of the thread that constructs the view. It reschedules itself only while
     * mHandlerUpdate is true, so once unlock clears the flag and drops pending messages the loop
     * stops.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
            if( mHandlerUpdate ){
                mHandler.sendEmptyMessageDelayed(HANDLER_LOOP, HANDLER_LOOP_TIME );
            }
        }
    };


    public RestartView(Activity activity) {
        super(activity.getApplicationContext());
        mIsLock = false;
        mContext = activity;

        mLockView = LayoutInflater.from(mContext).inflate(R.layout.restart_view, null);
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Log.d("stc", "=== RestartView new...");
    }

    public boolean isLock() {
        return mIsLock;
    }

    public void lock(){
        Log.d("stc", "=== RestartView lock...");
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // From Android O the overlay must use TYPE_APPLICATION_OVERLAY, and older versions use
        // TYPE_SYSTEM_ALERT; both require permission to draw over other apps.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        mWindowManager.addView(mLockView, params);
        mIsLock = true;

        mHandlerUpdate = true;
        mHandler.sendEmptyMessageDelayed(HANDLER_LOOP, HANDLER_LOOP_TIME);
    }

    public void unlock(){
        Log.d("stc", "=== RestartView unlock...");

        mHandlerUpdate = false;
        mHandler.removeMessages(HANDLER_LOOP);

        mIsLock = false;
        mWindowManager.removeView(mLockView);
    }

}
