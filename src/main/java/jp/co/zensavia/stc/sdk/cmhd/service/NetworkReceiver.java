/*
 * Forwards every network-change broadcast to the CommPostService given at construction. Having no
 * no-argument constructor, it is created and registered from code with that service rather than
 * instantiated by the system.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

///////////////////////////////////////////////////////////////////////////////
///
/// ネットワーク変更受信クラス
public class NetworkReceiver extends BroadcastReceiver {

    private CommPostService mService = null;
    public NetworkReceiver(CommPostService obj) {
        mService = obj;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mService.updateNetworkState(context, intent);
    }

}
