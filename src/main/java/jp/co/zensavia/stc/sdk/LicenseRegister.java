/*
 * Runs license registration by posting the product key and SFUID to an HTTPS activation endpoint
 * on a background AsyncTask, then turns the reply into a status code and an optional encrypted
 * token for the caller's LicenseRegisterProxy. registStart starts the task, requestHttp does the
 * network work with two nested retry loops, and onPostExecute reads the parsed reply from the
 * shared mHttpResMap and reports through onReciveResponse. The stored license is later decrypted
 * with CryptoData in setStcLicense and handed to native code. mStatus, mProductKey, mStcId and
 * mHttpResMap are fields of the outer instance that the task writes and later reads.
 */
package jp.co.zensavia.stc.sdk;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * @brief ライセンス認証系の処理を行うためのサンプル実装クラス。
 *
 * LicenseRegisterBaseクラスにて定義しているライセンス登録処理をHTTP経由で行うサンプル実装です。
 */
public class LicenseRegister extends LicenseRegisterBase {
	/** HTTP Connect Timeout 1 */
	private static final int HTTP_CONNECTION_TIMEOUT1 = 3000;

	/** HTTP Connect Timeout 2 */
	private static final int HTTP_CONNECTION_TIMEOUT2 = 5000;

	/** HTTP Read Timeout 1 */
	private static final int HTTP_SO_TIMEOUT1 = 3000;

	/** HTTP Read Timeout 2 */
	private static final int HTTP_SO_TIMEOUT2 = 5000;

	/** Keyword(ServerId) */
	private static final String HTTP_KEY_SERVER = "serverid";

	/** HTTPレスポンスの開始文字列 */
	private static final String HTTP_RESPONSE_START = "<Result>";

	/** HTTPレスポンスの終了文字列 */
	private static final String HTTP_RESPONSE_END = "</Result>";

	/** レスポンス内部の要素の区切り(改行) */
	private static final String EOL = "\r\n";

	/** 文字列エンコード */
	private static final String CHARSET = "UTF-8";

	/** ロケールの指定 */
	private static final Locale mLocaleRule = new Locale("en", "US");

	/** HTTP Timeout Retry Count */
	private static final int HTTP_REQUEST_RETRY = 3;

	/** サンプル暗号セット */
	private CryptoData mCrypto;

	/** HTTPレスポンス */
	public HashMap<String, String> mHttpResMap = new HashMap<String, String>();

	/** 結果 */
	public int mStatus = 0;

	/** 通信クラス*/
	private HttpAsync mHttp = null;

    /** サンプル：大容量通信先切替用 */
    private static final int SERVER_MODE = 1;

    //	TODO:以下は移植作業対象のJNIメソッド
	static {
		// The native library is loaded when the class is initialised, so deleteStcLicense and
		// setStcInnerToken have an implementation before any instance calls them; if loading
		// fails, class initialisation throws UnsatisfiedLinkError.
		System.loadLibrary("stccore");
	}
	public native int deleteStcLicense();
	public native int setStcInnerToken(String keyStr);

	/** プロダクトキー */
	private String mProductKey;
	/** SFUID */
	private String mStcId;

	/** コールバックインターフェース */
	private LicenseRegisterProxy mProxy;

	/**
	 * The digest goes to the base constructor, which does nothing with it, and to
	 * CryptoData.getInstance, which supplies the crypto object used by makeToken, convertKey and
	 * setStcLicense.
	 */
	public LicenseRegister(String hashDigest ) {
		super(hashDigest);
		mCrypto = CryptoData.getInstance(hashDigest);
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.zensavia.stc.sdk.LicenseRegisterBase#registStart(jp.co.zensavia.stc.sdk.LicenseRegisterProxy)
	 */
	public int registStart(LicenseRegisterProxy proxy ) {

		// Storing the proxy first matters because the background task and onPostExecute both use
		// mProxy for logging and for the final callback.
		mProxy = proxy;
		mStatus = 0;

		if ( mHttp != null ) {
			// TODO:バックグランド処理を終了（確認）する
			mHttp = null;
		}

		// An AsyncTask instance can run only once, so every call creates a new one.
		mHttp = new HttpAsync();

		// 2:プロダクトキー 4:SFUID
		String productKey = mProxy.getAuthValue(2);
		String stcId = mProxy.getAuthValue(4);
		// The third to fifth arguments are empty, so requestHttp gets an empty mode, server 1 is
		// tried first, and no sessionid field is sent.
		mHttp.execute(productKey,stcId,"","","");

		// Returns 0 at once; the real result reaches the app later through
		// mProxy.onReciveResponse, which onPostExecute calls on the main thread.
		return 0;
	}

	/**
	 * @brief WebApiの応答で受け取ったライセンス情報をもとに擬似ライセンスを作成する。
	 *
	 * 応答を元にデバイス内で管理する暗号化したライセンスを生成する。
	 *
	 * @param productkey プロダクトキー
	 * @param stcid SFUID
	 * @param serverid サーバーID
	 * @param remainday 残り日数
	 * @param sessionid セッションID
	 *
	 * @return コールバックで使用する対象のライセンス情報
	 */
	private String makeToken(String productkey, String stcid ,String serverid ,String remainday, String sessionid ) {

		// The five fields are joined with tabs, e.g. "PK\tID\t1\t9999\tS", and the joined string
		// is encrypted as a whole.
		StringBuffer data = new StringBuffer();

		data.append(productkey).append("\t");
		data.append(stcid).append("\t");
		data.append(serverid).append("\t");
		data.append(remainday).append("\t");
		data.append(sessionid);
		try {
			return mCrypto.encryptString(data.toString());
		}catch ( Exception e ) {
			// nothing
		}

		// Null is returned when encryption throws, so the token passed to onReciveResponse can be
		// null.
		return null;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.zensavia.stc.sdk.LicenseRegisterBase#convertKey(java.lang.String)
	 */
	public String convertKey(String key ) {
		// Delegates the whole conversion to CryptoData.
		return mCrypto.convertNewString(key);
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.zensavia.stc.sdk.LicenseRegisterBase#setStcLicense(java.lang.String)
	 */
	public int setStcLicense(String stcLicense ) {
		// プロダクトキーが異なる場合はキーの更新を行う
		int result = 0;
		String decryptValue = null;

		// プロダクトキーが異なる場合は更新
		if ( mCrypto.isNeedKeyUpdate() == true ) {
			// エラーを返す
			return -2;
		}

		// 暗号化ストリングを復号化する
		try {
			decryptValue = mCrypto.decryptString(stcLicense);
		}catch ( Exception e ) {
			e.printStackTrace();
		}

		// A decryption exception leaves decryptValue null, so both a failed and an empty
		// decryption end in -1; otherwise the native call's return value is passed back unchanged.
		if ( decryptValue != null && decryptValue.isEmpty() == false ) {
			// TODO:Responseはライセンス内容からプロダクトのトークンを生成する
			result = setStcInnerToken(decryptValue);
		}else {
			// 復号化に失敗したため-1
			result = -1;
		}

		return result;
	}

	/**
	 * 登録ライセンスの削除
	 * @param proxy コールバックインターフェース
	 * @param stcLicense 削除対象ライセンス
	 */
	public void deleteLicense(LicenseRegisterProxy proxy, String stcLicense ) {

		// TODO:Appが認証に使用したキーを元に暗号化されたトークンを削除する
	}

	/**
	 * HTTPServerへの接続処理について
	 *
	 * ライセンス認証(licenseAuth1.00)で接続サーバの情報は内部でリトライ管理する。
	 *
	 * @brief AsyncTaskでHTTPServerへアクセスし、ライセンスの認証を行う。<br>
	 * 接続情報は擬似ライセンスから取得しなければ
	 */
	public class HttpAsync extends AsyncTask<String, Void, Integer> {

		// 時間計算用
		double _TIMEINTERVAL_SECONDS_PER_DAY = 86400.0;	//(60 * 60 * 24)
		// タイムゾーン設定用
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");	// 年月日 時分秒

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(String... arg0) {
			// Arguments are read by position in the order registStart passes them.
			String productKey = arg0[0];
			String stcId = arg0[1];
			String mode = arg0[2];
			String sessionidSmall = arg0[2];
			String sessionidLarge = arg0[4];

			// Saved in the outer instance so onPostExecute can use them for logging and for
			// makeToken.
			mProductKey = productKey;
			mStcId = stcId;
			int sw = requestHttp(productKey, stcId, mode, sessionidSmall, sessionidLarge);
			return new Integer(sw);
		}

		/**
		 * licenseauth100
		 * @param productKey プロダクトキー
		 * @param stcId SFUID
		 * @param mode 接続サーバの切り替え指定（通常カメラでは使用しない。）
		 * @param sessionidSmall セッションID（Small）
		 * @param sessionidLarge セッションID（Large）
		 *
		 * @return 処理状態
		 */
		private int requestHttp(String productKey, String stcId, String mode, String sessionidSmall, String sessionidLarge) {

			HttpURLConnection conn=null;
			BufferedReader br = null;
			OutputStreamWriter wr = null;
			String URL = null;
			int bodyLength = 0;
			int sv = 0;
			int retry1 = 0;
			String url;
			int useMode2 = 2;

			mProxy.registTraceLog(String.format("Request start(license regist):%s",mProductKey));

			// The outer loop runs at most twice: the first pass targets the preferred server, and
			// the second pass switches to the other server and session ID.
			do {

				// Mode切り替え
				boolean isMode2 = false;
				/** サーバーID=2:大容量通信先用 */
			    if ( !mode.equals("") ) {
			        if ( mode.equals("1") ) {
			            isMode2 = true;
			        }
			    }
			    // Mode "1" selects server 2 first; any other value, including the empty string
			    // from registStart, selects server 1 first.
			    useMode2 = isMode2 == true ? 2 : 1;

			    Uri.Builder uriBuilder = new Uri.Builder();

			    uriBuilder.scheme("https");
			    if ( useMode2 == 1 ) {
			        if ( retry1 == 0 ) {
                        url = sessionidSmall;
                        useMode2 = 1;
                        uriBuilder.authority(getServerAddr(useMode2));
			            uriBuilder.path("license/activation/request");
			        }else{
                        url = sessionidLarge;
                        useMode2 = 2;
                        uriBuilder.authority(getServerAddr(useMode2));
   			            uriBuilder.path("license/activation/request");
			        }
			    }else{
			        if ( retry1 == 0 ) {
                        url = sessionidLarge;
                        useMode2 = 2;
                        uriBuilder.authority(getServerAddr(useMode2));
   			            uriBuilder.path("license/activation/request");
			        }else{
                        url = sessionidSmall;
                        useMode2 = 1;
                        uriBuilder.authority(getServerAddr(useMode2));
   			            uriBuilder.path("license/activation/request");
			        }
			    }

				// The form body always carries request, productkey and stcid; sessionid is added
				// only for a non-empty value.
				StringBuilder postData = new StringBuilder();
				// API
				postData.append("request=licenseauth100");
				// productKey
				postData.append("&").append(String.format("productkey=%s", productKey));
				// SFUID
				postData.append("&").append(String.format("stcid=%s", stcId));
				//　セッションID 存在する場合のみ
				if ( !url.equals("") ) {
					postData.append("&").append(String.format("sessionid=%s", url));
				}

				try {
					byte[] data = postData.toString().getBytes(CHARSET);
					// The declared Content-Length is the UTF-8 byte count, which for non-ASCII
					// keys can be larger than the character count.
					bodyLength = data.length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					bodyLength = 0;
				}

				// Up to three attempts per server, so at most six requests in total; the last
				// attempt on each server gets the longer timeouts.
				for (int retry2 = 0; retry2 < HTTP_REQUEST_RETRY; retry2++) {

					sv=0;
					wr=null;
					br=null;
					conn = null;

			        try{
			        	StringBuilder response = new StringBuilder();

			        	// The URL is rebuilt on every attempt from the same builder, so each retry
			        	// goes to the same address.
			        	URL = Uri.decode(uriBuilder.build().toString());
			        	conn = (HttpURLConnection)new URL(URL).openConnection();
			            if (retry2 < HTTP_REQUEST_RETRY-1) {
				            conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT1);
				            conn.setReadTimeout(HTTP_SO_TIMEOUT1);
			            } else {
				            conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT2);
				            conn.setReadTimeout(HTTP_SO_TIMEOUT2);
			            }

			            conn.setUseCaches(false);
			            // ストリームモードを設定
			            conn.setChunkedStreamingMode(0);

				        conn.setRequestMethod("POST");
				        conn.setRequestProperty("Connection", "Keep-Alive");
				        conn.setRequestProperty("Content-Type", String.format("application/x-www-form-urlencoded"));
				        conn.setRequestProperty("Content-Length", String.valueOf(bodyLength));
				        conn.setDoOutput(true);
				        wr =new OutputStreamWriter(conn.getOutputStream(),StandardCharsets.UTF_8);
				        wr.write(postData.toString());
				        wr.flush();
				        // getResponseCode performs the exchange; any status code other than 200 is
				        // kept in sv and leads to another attempt.
				        sv = conn.getResponseCode();

				        if ( sv == HttpURLConnection.HTTP_OK ) {
						    br = new BufferedReader(new InputStreamReader(conn.getInputStream(), CHARSET));
						    // レスポンスデータ
						    String line = null;
							while ((line = br.readLine()) != null) {
								// Every line gets CRLF appended, so a reply spread over several
								// lines keeps its line breaks in the extracted text.
								response.append(String.format("%s%s", line,EOL));
							}

							String result = response.toString();
							int startTag = result.indexOf(HTTP_RESPONSE_START);
							int endTag = result.indexOf(HTTP_RESPONSE_END);

							// The tagged body is split on "&" into key=value pairs, e.g.
							// "<Result>remainday=30&sessionid=ab</Result>" gives serverid=1,
							// remainday=30, sessionid=ab; pairs without "=" are dropped.
							if ( startTag >= 0 && endTag >= 0 ) {
								int startPos = startTag+HTTP_RESPONSE_START.length();
								result = result.substring(startPos, endTag);
								String[] aData = result.split("&");
								mHttpResMap.clear();
								// The server actually used on this attempt is recorded under
								// serverid, so onPostExecute can later tell which server answered.
								mHttpResMap.put(HTTP_KEY_SERVER, String.valueOf(useMode2));

								for(int i=0;i<aData.length;i++ ){
									int index = aData[i].indexOf("=");
									if(index < 0){
								//		結果異常(valueなし)
									} else {
										mHttpResMap.put(aData[i].substring(0,index), aData[i].substring(index+1));
									}
								}
							 }
				             // inputStreamのクローズ
				             conn.getInputStream().close();
					     }
					} catch (MalformedURLException e) {
						mProxy.registTraceLog(String.format("Network error(license regist):%s", e.getMessage()));
						sv = 0;
					} catch(IOException e) {
						// IOException
						mProxy.registTraceLog(String.format("interval error(license regist):%s", e.getMessage()));
						// A network exception is stored as 0, which onPostExecute reports as -1.
						sv = 0;
					} finally{
						try {
							if (br != null) {
								br.close();
							}
							if (wr != null) {
								wr.flush();
								wr.close();
							}
							if (conn != null) {
								conn.disconnect();
							}
						} catch (IOException e) {
							mProxy.registTraceLog(String.format("interval error(license regist):%s", e.getMessage()));
							e.printStackTrace();
						}
					}
			        // A 200 status stops the inner retries, and the check after the loop also
			        // stops the outer one.
			        if ( sv == HttpURLConnection.HTTP_OK ) {
			        	break;
			        }
				}

		        if (sv == HttpURLConnection.HTTP_OK) {
		        	break;
		        }

				retry1++;

			}while ( retry1 < 2 );

			// Returns 200, the last HTTP status code from the server, or 0 if the last attempt
			// threw an exception.
			return sv;
		}

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Integer result) {

			// ステータス値
			if (result != null) {
				// Status values: 200 becomes 1, 0 (network failure) becomes -1, and any other HTTP
				// code becomes -2.
				if (result == HttpURLConnection.HTTP_OK) {
					mStatus = 1;			// HTTP応答正常
				} else {
					if (result == 0) {
						mStatus = -1;		// ネットワークエラー
					} else {
						mProxy.registTraceLog(String.format("Http server error(license regist):http_status=%d", result));
						mStatus = -2;		// HTTPServerの応答異常
					}
				}

				// The do-while(false) block lets each check leave early with break; the token
				// stays empty unless the final branch sets it.
				String token = "";
				do {
					if ( mStatus != 1 ) {
						break;
					}

					String serverid = mHttpResMap.get(HTTP_KEY_SERVER);											// 接続サーバ
					String remainday = mHttpResMap.get("remainday");
					String sessionid = mHttpResMap.get("sessionid");

					// 登録成功
					mStatus = 0;

					int iRemainDay = 0;
					// プロダクトキーのチェック
					if ( sessionid.compareTo("0000") == 0 ) {
						// プロダクトキー認証エラー
						mStatus = -5;
						mProxy.registTraceLog(String.format("Invalid product key:%s",mProductKey));
						break;
					}

					// 有効日数のチェック
					iRemainDay = Integer.parseInt(remainday);
					// Formats with a fixed US locale to get ASCII digits, e.g. 30 becomes "0030".
					remainday = String.format(mLocaleRule, "%04d", iRemainDay);
					if ( iRemainDay <= 0 ) {
						// 有効期限切れ
						mStatus = -6;
						mProxy.registTraceLog(String.format("Product license has expired:%s",mProductKey));
						break;
					}

					// 永久ライセンス
					if ( iRemainDay == 9999 ) {
						token = makeToken(mProductKey, mStcId, serverid, remainday, sessionid);
					}

					mProxy.registTraceLog(String.format("Resisted license:%s token=%s]",mProductKey, token));
				}while(false);

				if (mStatus == -1 ) {
					mProxy.registTraceLog(String.format("Network error(license regist)"));
				}

				// ログ出力用のエラーコード
				int errcode = 0;
				// The log code maps -1 to -2 and -2 to -3, and every other status to 0.
				switch (mStatus) {
				case -1:
					errcode = -2;
					break;
				case -2:
					errcode = -3;
					break;
				default:
				}
				mProxy.registTraceLog(String.format(mLocaleRule,"License regist response(code=%d)",errcode));
				// The callback gets 1 never, because success is reset to 0; possible values are 0,
				// -1, -2, -5 and -6.
				mProxy.onReciveResponse(mStatus, token);
			}
		}

		/**
		 * サーバーアドレスを返す。すでにHTTPS以降の文字列を指定する。
		 * @param icnt 文字列を指定するindex
		 * @return URL
		 */
		private String getServerAddr(int icnt ) {

			String sRet="";
			// 1 selects the first host and any other value the second; the result is only the
			// authority, since the scheme and path come from the caller.
			if ( icnt == 1 ) {
				sRet = "auth1.example";
			} else {
				sRet = "auth2.example";
			}

			return sRet;
		}
	}
}
