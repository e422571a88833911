/*
 * Drives license registration and deletion through a caller-supplied proxy that provides auth
 * values and receives results. registStart and deleteLicense store the proxy, then ask the
 * certification object to attach or detach the device. Its callbacks either continue registration
 * through the client or report straight back to the proxy. A successful client response is turned
 * into an encrypted token for the proxy. One of those two entry calls must come before any
 * callback, because the callbacks dereference mProxy.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import java.util.Locale;

import jp.co.zensavia.stc.sdk.CryptoData;
import jp.co.zensavia.stc.sdk.LicenseRegister;
import jp.co.zensavia.stc.sdk.LicenseRegisterBase;
import jp.co.zensavia.stc.sdk.LicenseRegisterProxy;

/**
 * ZRMSが提供するライセンス登録、削除を使用するための登録方式<br/>
 * インターフェイス
 * 
 */
public class ZRMSLicenseRegister extends LicenseRegisterBase implements
		ZRMSClientListener, ZRMSCertification.ExternalZRMSProxy  {

	/** プロクシ処理 */
	private LicenseRegisterProxy mProxy = null;
	/** クライアント */
	private ZRMSClient mZRMS = null;
	/** デバイス証明管理クラス */
	private ZRMSCertification mZRMSCert = null;
	/** 動作モード */
	private int mMode = 0;
	/** アプリ個別暗号化オブジェクト */
	private CryptoData mCrypto;
	/** パッケージ名 */
	private String mPkgName;
	/** 地域設定 */
	private static final Locale mLocaleRule = new Locale("en", "US");
	/**
	 * コンストラクタ
	 * @param pkg
	 */
	public ZRMSLicenseRegister(String pkg) {
		super(pkg);
		mPkgName = pkg;
		mZRMS = new ZRMSClient(this);
		mCrypto = CryptoData.getInstance(pkg);
		mZRMSCert = new ZRMSCertification(this);
	}

	/** {@inheritDoc} */
	@Override
	public int registStart(LicenseRegisterProxy proxy) {
		mProxy = proxy;
		mMode = 1;
		mZRMSCert.attachDevice(mProxy.getAuthValue(2),
				mProxy.getAuthValue(1),
				mProxy.getAuthValue(4));
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public int setStcLicense(String license) {
		// Result codes: -2 when a key update is pending (checked before decrypting), -1 when
		// decryption fails or is empty, otherwise the stored inner token's result.
		if (mCrypto.isNeedKeyUpdate()) {
			// 鍵交換が必要な状態
			return -2;
		}
		String crypto = null;
		try {
			crypto = mCrypto.decryptString(license);
		} catch (Exception e) {
			// 復号化に失敗
			e.printStackTrace();
		}
		// A decryption exception leaves crypto null, so it also returns -1.
		if (crypto == null || crypto.isEmpty()) {
			return -1;
		}
		return new LicenseRegister(mPkgName).setStcInnerToken(crypto);
	}

	/** {@inheritDoc} */
	@Override
	public void deleteLicense(LicenseRegisterProxy proxy, String cancelToken) {
		mProxy = proxy;
		mMode = 2;
		mZRMSCert.detachDevice(mProxy.getAuthValue(2),
				cancelToken,
				mProxy.getAuthValue(4));

	}

	@Override
	public void onZRMSResponse(int reason) {
		if (reason == 0) {
			// Remaining days are formatted with the en-US locale, so 30 becomes "30" in ASCII
			// digits whatever the device locale is.
			mProxy.onReciveResponse(
					0,
					makeToken(mProxy.getAuthValue(2),
							"stcid",
							"servid",
							String.format(mLocaleRule, "%d", mZRMS.getRemainday()),
							"sessionid")
				);
		} else {
			mProxy.onReciveResponse(-3, null);
		}
	}

	/**
	 * トークン作成
	 */
	private String makeToken(String id, String stcId, String servId, String remainday, String sesId) {
		// Builds tab-joined fields such as "id\tstcid\tservid\t30\tsessionid" and encrypts them.
		// If encryption throws, the method returns null, and the proxy gets code 0 with a null
		// token.
		StringBuffer buffer = new StringBuffer();
		buffer.append(id);
		buffer.append("\t");
		buffer.append(stcId);
		buffer.append("\t");
		buffer.append(servId);
		buffer.append("\t");
		buffer.append(remainday);
		buffer.append("\t");
		buffer.append(sesId);
		try {
			return mCrypto.encryptString(buffer.toString());
		} catch (Exception e) {
		}
		return null;
	}

	////////// 以下、証明処理のコールバック //////////
	@Override
	public void onZRMSCertResponse(int purpose, int errCode) {
		// For registration, errCode is stored as the remaining days before the client call, whose
		// result comes back in onZRMSResponse. For deletion, the local license is removed before
		// success is reported. Other purposes are ignored.
		if (purpose == 1) {
			mZRMS.setRemainday(errCode);
			mZRMS.registStart(mProxy.getAuthValue(2));
		} else if (purpose == 2) {
			new LicenseRegister(mPkgName).deleteStcLicense();
			mProxy.onReciveDeleteResponse(0);
		}
	}

	@Override
	public void onZRMSCertError(int purpose, int errcode) {
		// Any purpose other than 1 is reported as a deletion failure.
		if (purpose == 1) {
			mProxy.onReciveResponse(errcode, null);
		} else {
			mProxy.onReciveDeleteResponse(errcode);
		}
	}

	@Override
	public String makeHash(String id, String pass, String time) {
		return mProxy.makeHash(id, pass, time);
	}

	@Override
	public String convertKey(String key) {
		return key;
	}
	
}
