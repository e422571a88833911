/*
 * Passes each volume-change broadcast, with its context and intent, to the running CommPostService
 * instance's updateAudioVolume; when getInstance returns null nothing is done.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

///////////////////////////////////////////////////////////////////////////////
///
/// 音量変更受信クラス
public class VolumeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CommPostService service = CommPostService.getInstance();

        if (service != null) {
            service.updateAudioVolume(context, intent);
        }
    }
}
