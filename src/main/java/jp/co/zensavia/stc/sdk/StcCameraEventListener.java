package jp.co.zensavia.stc.sdk;

/**
 * Implementers receive live connection, registration, deletion, file transfer and snapshot events,
 * with one method per kind.
 */
public interface StcCameraEventListener {
	/**
	 * Live接続のステータス状態を通知する
	 */
	void onStcLiveConnected();
	void onStcLiveDisconnected(int event);
	void onStcLiveConnecting();
	void onStcLiveDisconnecting();

	/**
	 * カメラの認証状態を通知する
	 *
	 * @param result 認証結果
	 * @param stcLicense ライセンス情報
	 */
	void onStcReigistStatus(int result, String stcLicense );

	/**
	 * カメラの削除状態を通知する
	 *
	 * @param result 認証結果
	 */
	void onStcUnreigistStatus(int result);

	/**
	 * ファイル転送の進捗状況を取得する
	 *
	 * @param type 転送種別
	 * @param result 結果
	 */
	void onStcFileTransferStateChange(int type, int result);

	/**
	 * イベント情報(カメラのボタン押下時にスナップの標準処理を行なった際のステータス)
	 *
	 * @param snpstatus スナップ状態
	 */
	void onStcSnapshotStart();				// 開始
	void onStcSnapshotEnd(int snpstatus);	// 終了
}
