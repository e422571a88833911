/*
 * Uses DeviceCheckerBase behavior unchanged, passing the activity and logger straight through.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.app.Activity;

public class DeviceAutoChecker extends DeviceCheckerBase{



    public DeviceAutoChecker(Activity activity, DeviceLogger logger){
        super(activity, logger);
    }

}
