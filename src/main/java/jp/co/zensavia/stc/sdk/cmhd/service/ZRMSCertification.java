/*
 * Registers or unregisters this device with a ZRMS license server over HTTPS in two chained
 * requests. attachDevice or detachDevice runs a GetSaltCmd that GETs a salt; its onSuccess then
 * starts an AttachCmd that sends a hash from the proxy's makeHash, using PUT to register or DELETE
 * to unregister. Each request runs in a ZRMSHttpConnection on the thread-pool executor and reports
 * to the command's onSuccess or onError on the main thread. Outcomes reach ExternalZRMSProxy
 * through onZRMSCertResponse or onZRMSCertError, and the shared mRunning flag blocks a new run
 * until one of these ends it.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZRMSCertification {

	/**
	 * Negative codes passed to onZRMSCertError: INTERNAL for unparsable or incomplete responses,
	 * NETWORK for failed or non-200/202 exchanges. Any other value is a server error code.
	 */
	public static final int ZRMS_ERR_INTERNAL = -9999;
	public static final int ZRMS_ERR_NETWORK = -9998;

	private static final String DEVICE_TYPE = "Zao-Android";

	private static final String EOL = "\r\n";

	/**
	 * A command supplies the HTTP method, path and body for ZRMSHttpConnection and receives the
	 * outcome; mProxy is kept so a follow-up command can be built with it.
	 */
	abstract class ZRMSCmdBase{
		protected ExternalZRMSProxy mProxy = null;
		protected ZRMSCmdBase(ExternalZRMSProxy proxy) {
			mProxy = proxy;
		}
		abstract String getMethod();
		abstract String getCmdUrl();
		abstract String getJsonData();
		abstract boolean existPostData();
		abstract void onSuccess(String result);
		abstract void onError(final int errorcode);
	};

	class GetSaltCmd extends ZRMSCmdBase{
		private String mProductKey = "";
		private String mSalt = "";
		private String mDeviceId = "";
		private String mHash = "";
		private boolean mRegist = false;
		public GetSaltCmd(ExternalZRMSProxy proxy, String productKey,
						  String deviceId, String hash, boolean regist) {
			super(proxy);
			mProductKey = productKey;
			mDeviceId = deviceId;
			mHash = hash;
			mRegist = regist;
		}
		@Override
		String getMethod() {
			return "GET";
		}
		@Override
		String getCmdUrl() {
			String cmdurl = "";
			cmdurl = String.format("/api/v1/authentication/%s/%s/salt", DEVICE_TYPE, mProductKey);
			return cmdurl;
		}
		@Override
		String getJsonData() {
			return "";
		}
		@Override
		boolean existPostData() {
			return false;
		}
		@Override
		public void onSuccess(String result) {
			try {
				mSalt = "";
				// requestHttp rejoined the body lines with CRLF, so they are stripped before JSON
				// parsing.
				result = result.replace(EOL, "");
				JSONObject json = new JSONObject(result);
				if(json.getString("result").compareTo("ok") == 0) {
					//取得成功
					if(json.has("data") && json.getJSONObject("data").has("salt")) {
						mSalt = json.getJSONObject("data").getString("salt");
					}
					// A missing data.salt or an empty salt counts as an internal error, not a
					// server error.
					if(mSalt.isEmpty()) {
						onZRMSError(ZRMSCertification.ZRMS_ERR_INTERNAL);
					}
					else {
						// The salt is handed to AttachCmd in its hash parameter, and the register
						// flag carries over so the second request picks PUT or DELETE.
						ZRMSHttpConnection connection = new ZRMSHttpConnection(new AttachCmd(mProxy, mProductKey, mDeviceId, mSalt, mRegist));
						connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				else {
					// A non-ok result must carry error.code; a missing one throws JSONException
					// and ends as ZRMS_ERR_INTERNAL.
					int errorCode = json.getJSONObject("error").getInt("code");
					onZRMSError(errorCode);
				}
			} catch (JSONException e) {
				onZRMSError(ZRMSCertification.ZRMS_ERR_INTERNAL);
			}
		}
		@Override
		public void onError(final int errorcode) {
			// The passed code is dropped; any failure of this request reports ZRMS_ERR_NETWORK.
			onZRMSError(ZRMSCertification.ZRMS_ERR_NETWORK);
		}
	};

	class AttachCmd extends ZRMSCmdBase{

		private String mProductKey = "";
		private String mDeviceId = "";
		private String mHash = "";
		private boolean mRegist = false;

		public AttachCmd(ExternalZRMSProxy proxy, String productKey, String deviceId, String hash, boolean regist) {
			super(proxy);
			mProductKey = productKey;
			mDeviceId = deviceId;
			mHash = hash;
			mRegist = regist;
		}
		@Override
		String getMethod() {
			if(mRegist) { return "PUT"; }
			return "DELETE";
		}
		@Override
		String getCmdUrl() {
			// Product key "ABC" gives /api/v1/transmitter/license/devices/ABC?type=Zao-Android,
			// the same path for PUT and DELETE.
			String cmdurl = "";
			//"type=Zao-Android"
			cmdurl = String.format("/api/v1/transmitter/license/devices/%s?type=%s", mProductKey, DEVICE_TYPE);
			return cmdurl;
		}
		@Override
		String getJsonData() {
			// The body is never empty, so requestHttp takes its body-sending branch for both PUT
			// and DELETE. makeHash receives the product key twice plus the salt held in mHash.
			String json = String.format("{\"hash\":\"%s\", \"device_id_stamp\":\"%s\"}", mProxy.makeHash(mProductKey, mProductKey, mHash), mDeviceId);
			return json;
		}
		@Override
		boolean existPostData() {
			return false;
		}
		@Override
		public void onSuccess(final String result) {
			//証明成功
			try {
				String resultStr = result;
				resultStr = resultStr.replace(EOL, "");
				JSONObject json = new JSONObject(resultStr);
				int resultcode = 0;
				if(json.getString("result").compareTo("ok") == 0) {
					//認証成功
					int remainday = 9999; // 制限なし
					if(json.has("data") && json.getJSONObject("data").has("remainday")) {
						remainday = json.getJSONObject("data").getInt("remainday");
					}
					// Reports 1 after registering and 2 after unregistering, with remainday, for
					// example 9999 when the server omits it. Clearing mRunning ends the run.
					mProxy.onZRMSCertResponse((mRegist ? 1 : 2), remainday);
					mRunning = false;
				}
				else {
					resultcode = json.getJSONObject("error").getInt("code");
					// Unregistering a device the server answers with code 6 is still reported as a
					// completed unregister, with remainday -1.
					if(!mRegist && resultcode == 6) {
						//すでに未登録
						mProxy.onZRMSCertResponse(2, -1);
						mRunning = false;
					}
					else {
						if(resultcode != 0) {
							//認証失敗
							onZRMSError(resultcode);
						}
					}
				}
			} catch (JSONException e) {
				onZRMSError(ZRMSCertification.ZRMS_ERR_INTERNAL);
			}
		}
		@Override
		public void onError(final int errorcode) {
			// 切断
			onZRMSError(ZRMSCertification.ZRMS_ERR_NETWORK);
		}
	};

	/**
	 * Runs one command's HTTP exchange off the main thread. doInBackground returns the HTTP
	 * status, or 0 when the exchange throws, and onPostExecute maps that to the command's
	 * callback.
	 */
	class ZRMSHttpConnection extends AsyncTask<String, Void, Integer> {

		ArrayList<byte[]> mData = new ArrayList<>();

		String mResult = "";

		ZRMSCmdBase mCmd;

		public ZRMSHttpConnection(ZRMSCmdBase cmd) {
			mCmd = cmd;
		}

		public byte[] popFrame() {
			if (mData.size() == 0) {
				return null;
			}

			byte[] frame = mData.get(0);
			mData.remove(0);
			return frame;
		}

		@Override
		protected Integer doInBackground(String... arg) {
			String strUrl = mCmd.getCmdUrl();
			// The URL is always HTTPS on ZRMS_HOST followed by the command's path and query.
			String httpUrl = String.format("https://%s%s", ZRMS_HOST, strUrl);
			String jsonData = mCmd.getJsonData();

			int ret = requestHttp(mCmd.getMethod(), httpUrl, jsonData);
			return ret;
		}

		// HTTPコネクションを行う
		private int requestHttp(String method, String url, String jsonstr) {
			HttpURLConnection conn = null;
			BufferedReader reader = null;
			int ret = 0;
			try {
				URL httpurl = new URL(url);
				conn = (HttpURLConnection) httpurl.openConnection();

				// Cookies collected by msCookieManager in earlier requests are sent as a
				// semicolon-joined Cookie header.
				if (msCookieManager.getCookieStore().getCookies().size() > 0) {
					conn.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
					mCookie = TextUtils.join(";", msCookieManager.getCookieStore().getCookies());
				}

				conn.setUseCaches(false);
				conn.setRequestMethod(method);

				// Any non-empty body selects the sending branch whatever the method, while
				// GetSaltCmd's empty body takes the plain connect branch. Both branches use 3 s
				// connect and 5 s read timeouts.
				boolean isPost = !jsonstr.isEmpty();

				conn.setInstanceFollowRedirects(false);

				if (!isPost) {
					conn.setConnectTimeout(3000); // 接続のタイムアウト
					conn.setReadTimeout(5000); // 取得のタイムアウト

					// 接続
					conn.connect();
				} else {
					// JSONデータを送る場合
					conn.setInstanceFollowRedirects(false);
					conn.setRequestProperty("Accept-Language", "jp");
					conn.setDoOutput(true);
					conn.setConnectTimeout(3000); // 接続のタイムアウト
					conn.setReadTimeout(5000); // 取得のタイムアウト
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("charset", "utf-8");
					conn.setRequestProperty("Content-Length", Integer.toString(jsonstr.length()));

					OutputStream os = null;
					String urlParameters = jsonstr;
					os = conn.getOutputStream();
					PrintStream ps = new PrintStream(os);
					ps.print(urlParameters);
					ps.close();
				}

				// Only a 200 response has its body read into mResult; for other statuses mResult
				// stays empty.
				int status = conn.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
					String cookie = conn.getHeaderField("Set-Cookie");
					mCookie = cookie;

					// _/ _ / _ / _
					//  レスポンス処理 BEGIN
					StringBuilder response = new StringBuilder();
					String tmpAddr;

					reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					while ((tmpAddr = reader.readLine()) != null) {
						response.append(String.format("%s%s", tmpAddr, EOL));
					}

					mResult = response.toString();

					conn.getInputStream().close();

					//  レスポンス処理 END
					// _ / _ / _ / _
				}
				// ret is assigned only after the exchange completes, so any exception leaves it at
				// 0.
				ret = status;

			} catch (MalformedURLException e) {

			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}

					if (conn != null) {
						conn.disconnect();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer errcode) {
			if(errcode == null) {
				return;
			}
			// 200 and 202 lead to onSuccess; 0 maps to -1 and any other status stays -2, and both
			// negatives go to onError. A 202 therefore hands onSuccess an empty string, which
			// fails JSON parsing and becomes ZRMS_ERR_INTERNAL.
			int result = -2;
			if (errcode != HttpURLConnection.HTTP_OK &&
					errcode != HttpURLConnection.HTTP_ACCEPTED) {
				if(errcode == 0) {
					result = -1;
				}
			} else {
				result = 1;
			}

			if(result == 1) {
				//接続成功、レスポンス受信
				mCmd.onSuccess(mResult);
			}
			else if(result < 0) {
				//接続失敗、
				mCmd.onError(result);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancelling releases mRunning without notifying the proxy.
			mRunning = false;
		}
	}

	/**
	 * Host name read from ZRMSClient.ZRMS_ADDR when this object is created.
	 */
	private final String ZRMS_HOST = ZRMSClient.ZRMS_ADDR;
	private boolean mRunning = false;
	private ExternalZRMSProxy mProxy = null;
	private String mCookie = "";
	private CookieManager msCookieManager = new CookieManager();
	private boolean mRegist = false;

	interface ExternalZRMSProxy {
		void onZRMSCertResponse(int result, int remainday);
		void onZRMSCertError(int eventid, int errorcode);
		String makeHash(String seed1, String seed2, String hash);
	};

	public ZRMSCertification(ExternalZRMSProxy proxy) {
		mProxy = proxy;
		// Installing the manager as the process-wide default CookieHandler makes HttpURLConnection
		// store every received cookie in it, so later requests can resend them.
		msCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(msCookieManager);
	}

	public void attachDevice(String productKey, String deviceId, String hash) {
		// While a run is in progress the call is silently ignored; mRunning is set only after the
		// task has been queued.
		if(mRunning) return;
		mCookie = "";
		mRegist = true;

		ZRMSHttpConnection connection = new ZRMSHttpConnection(new GetSaltCmd(mProxy, productKey, deviceId, hash, true));
		connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mRunning = true;
	}

	public void detachDevice(String productKey, String deviceId, String hash) {
		if(mRunning) return;
		mCookie = "";
		mRegist = false;

		ZRMSHttpConnection connection = new ZRMSHttpConnection(new GetSaltCmd(mProxy, productKey, deviceId, hash, false));
		connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		mRunning = true;
	}

	protected void onZRMSError(final int errorcode) {
		// Event id 1 marks a failed register and 2 a failed unregister, matching the result codes
		// of onZRMSCertResponse.
		mProxy.onZRMSCertError(mRegist ? 1 : 2, errorcode);
		mRunning = false;
	}
};
