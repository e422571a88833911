/*
 * Lazily created singleton subclass of CommPostBase that keeps the CommPostService passed on first
 * creation and publishes itself through the inherited static mBase.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import jp.co.zensavia.stc.sdk.cmhd.core.CommPostBase;

public class CommPostClient extends CommPostBase {

    private static CommPostClient mThis = null;

    private CommPostService mService = null;

    private CommPostClient() {
        super();
    }

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static synchronized CommPostClient getInstance(CommPostService obj) {
        if (mThis == null) {
            mThis = new CommPostClient();
            mThis.mService = obj;
            mBase = mThis;
        }

        return mThis;
    }
}
