package jp.co.zensavia.stc.sdk;

/**
 * @brief ライセンス認証処理系のインターフェース。
 */
public interface LicenseRegisterProxy {

	/**
	 * @brief コールバックインターフェース：応答内容を返却する。
	 *
	 * HTTPServerへの依頼処理を終了したときに呼ばれるコールバック。<br>
	 * Appは本コールバックでライセンス認証の結果を受け取る。
	 *
	 * @param result 結果
	 * @param stcLicense ライセンス情報
	 */
	abstract public void onReciveResponse(int result, String stcLicense );

	/**
	 * @brief コールバックインターフェース：応答内容を返却する。
	 *
	 * HTTPServerへの削除依頼処理を終了したときに呼ばれるコールバック。
	 * Appは本コールバックで削除の結果を受け取る。
	 *
	 * @param result 結果
	 */
	abstract public void onReciveDeleteResponse(int result);

	/**
	 * 実行ログ出力（N1のagentログ等）
	 * @param value 出力対象のログ
	 */
	abstract public void registTraceLog(String value );

	/**
	 * @brief コールバックインターフェース：App内で作成したトークンからHashを生成する。
	 *
	 * @param productKey プロダクトキー
	 * @param sfuid SFUID
	 * @param time 時刻（yyyyMMdd HH:ss）
	 * @return JSON Hash値
	 */
	abstract public String makeHash(String productKey, String sfuid, String time);

	/**
	 * @brief コールバックインターフェース：ライセンスから復号化したトークンを生成する。
	 *
	 * ライセンスをもとにトークンを生成する
	 *
	 * @param productkey プロダクトキー
	 * @param stcid SFUID
	 * @param serverid サーバーID
	 * @param remainday 残日数
	 * @param sessionid セッションID
	 *
	 * @return JSON 検証コード
	 */
	abstract public String makeToken(String productkey, String stcid ,String serverid ,String remainday, String sessionid );

	/**
	 * @brief コールバックインターフェース：必要なライセンス情報を外部から取得する。
	 *
	 * 登録したライセンス以外を所持しているかどうかを判断させるために以下の情報を外部から取得する。<br>
	 *
	 * -#[2]プロダクトキー
	 * -#[4]SFUID<br>
	 *
	 * @param kind 取得対象のID
	 * @return プロダクトキー or SFUID
	 */
	abstract public String getAuthValue(int kind );
}
