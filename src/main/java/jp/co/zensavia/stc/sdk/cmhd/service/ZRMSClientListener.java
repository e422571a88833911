/*
 * Callback interface receiving a single integer result from a ZRMS request.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

public interface ZRMSClientListener {
	void onZRMSResponse(int result);
}
