/*
 * Handles the pseudo-sleep wake-up broadcast. When CommPostService has a live instance, it logs
 * the wake-up, refreshes the audio volume from the intent, then calls resumeHartbeat,
 * unlockSockWait and alarmRestart in that order. Otherwise the broadcast is ignored.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

///////////////////////////////////////////////////////////////////////////////
///
/// 疑似スリープ起床処理受信クラス
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CommPostService service = CommPostService.getInstance();

        if (service != null) {
            service.postLog("Wakeup alarm.");

            service.updateAudioVolume(context, intent);
            service.resumeHartbeat();
            service.unlockSockWait();
            service.alarmRestart();
        }
    }
}
