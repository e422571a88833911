/*
 * On each battery-level or charging broadcast, asks the running CommPostService instance to
 * refresh its device state; the broadcast is dropped when no instance exists.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

///////////////////////////////////////////////////////////////////////////////
///
/// バッテリー残量、充電状態更新受信クラス
public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CommPostService service = CommPostService.getInstance();

        if (service != null) {
            service.updateDeviceState();
        }
    }
}
