package jp.co.zensavia.stc.sdk;

/**
 * @brief ライセンス認証系の処理を行うためのベースクラス。
 *
 * ライセンス登録・削除処理を行います。
 * デバイスの保持しているライセンスの照合は、ライブラリ内部にて行われます。<br>
 * 認証されたライセンスは内部に登録されている旨のレスポンスを返却します。<br>
 * ライセンス登録処理は非同期処理となります。
 *
 * Appはライセンス登録依頼に必要なパラメータをProxyを通して本ライブラリに返します。
 */
public abstract class LicenseRegisterBase {
	/**
	 * The base keeps nothing from hashDigest. LicenseRegister passes it to CryptoData for its
	 * crypto set.
	 */
	public LicenseRegisterBase(String hashDigest ) {
	};

	/**
	 * @brief ライセンス登録処理を開始する。
	 *
	 * コールバックインターフェースの登録からHTTPサーバ経由でライセンス認証を行う。<br>
	 * コールバックインターフェースの実装内容をもとにHTTPServerへの登録依頼を開始する。（非同期処理）。
	 *
	 * @param proxy コールバックインターフェースの登録
	 * @return 0:正常(ログと結果を互いに出力する)
	 */
	abstract public int registStart(LicenseRegisterProxy proxy );

	/** @brief アプリ側で入力したキーを暗号化する。
	 *
	 * @param key 平文文字列データ
	 *
	 * @return 暗号化した文字列
	 */
	abstract public String convertKey(String key );

	/** @brief コールバックで受け取ったライセンスを保存する
	 *
	 * 直接sdkに渡すこと.
	 *
	 * @param stcLicense ライセンスデータ
	 *
	 * @return 0:正常
	 */
	abstract public int setStcLicense(String stcLicense );
	/**
	 * @brief ライセンス情報を削除する。
	 *
	 * デバイスに登録されたライセンス情報について、削除を行う。
	 *
	 * @param proxy コールバックインターフェースの登録
	 * @param stcLicense 削除対象ライセンス情報
	 */
	abstract public void deleteLicense(LicenseRegisterProxy proxy, String stcLicense );
}
