/*
 * Fetches communication-server settings for a product key from a relay host over HTTPS, and
 * uploads captured frames as JPEG multipart POSTs to the servers it learned. startClient launches
 * HttpAsync. Its background loop tries the host up to three times per pass and parses the JSON
 * reply into mCommHeadMode and the two CommPostInfo entries. Its onPostExecute then turns the
 * outcome into mStatus and calls the listener. pushCaptureImage launches CaptureImageSendAsync,
 * which builds its upload URL from those same entries and mProductKey, trying primary then
 * secondary. These fields are written on pool threads and read on the main thread, and
 * mClientStatus keeps startClient from starting a second lookup while one is running.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ZRMSClient {
    /**
     * Every request loop uses the 3000 ms pair for all but its last try and the 5000 ms pair for
     * the last one; with HTTP_REQUEST_RETRY at 3, tries 0 and 1 wait 3000 ms and try 2 waits 5000
     * ms.
     */
    private static final int HTTP_CONNECTION_TIMEOUT1 = 3000;
    private static final int HTTP_SO_TIMEOUT1 =         3000;
    private static final int HTTP_CONNECTION_TIMEOUT2 = 5000;
    private static final int HTTP_SO_TIMEOUT2 =         5000;
    private static final int HTTP_REQUEST_RETRY = 3;
    /**
     * Fixed locale for building the upload authority, so %d always prints ASCII digits whatever
     * the device locale is.
     */
    private static final Locale mLocaleRule = new Locale("en", "US");

    /**
     * Host used for the configuration lookup; it is static, so every instance shares it.
     */
    public static String ZRMS_ADDR = "rms.relay.example";
    /**
     * When true, requestHttp installs a socket factory from a default-initialized SSLContext and
     * the default hostname verifier on each connection; when false the connection keeps its own
     * defaults.
     */
    public boolean isAICcloudview_ = false;

    private String mProductKey = "";
    /**
     * Index 0 is the primary server and index 1 the secondary. Entries are filled by
     * setCommPostAddr or a config reply and read by the upload loops and the getters. Error
     * replies replace the whole array with fresh objects.
     */
    private CommPostInfo[] mCommPost = new CommPostInfo[]{new CommPostInfo(), new CommPostInfo()};
    /**
     * Set from client_mode_code on success, to 1 for standalone keys, to -2 for error code 6 and
     * to -1 for other errors; onPostExecute turns negative values into failure statuses.
     */
    private int mCommHeadMode = -1;

    private ZRMSClientListener mListener = null;

    // http async
    public class HttpAsync extends AsyncTask<String, Void, Integer> {

        /**
         * Runs on a pool thread with the product key as its only parameter and hands the last HTTP
         * status from requestHttp to onPostExecute.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int res = requestHttp(params[0]);
            return new Integer(res);
        }

        private String getServerAddr(int serverType){
            // Returns ZRMS_ADDR for any serverType, so both passes of requestHttp use the same
            // host.
            return ZRMS_ADDR;
        }

        // private method
        private int requestHttp(String productKey) {
            // ret is 0 when no answer arrived (I/O failure or bad URL), otherwise the last HTTP
            // status; both loops stop as soon as it is 200, so at most 2 passes × 3 tries = 6
            // requests are made.
            int ret = 0;

            for(int i=0;i<2&&ret != HttpURLConnection.HTTP_OK;i++){
                // create URI
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https");

                SSLContext sc = null;
                HostnameVerifier hostnameVerifier = null;
                if(isAICcloudview_){
                    //for AICcloudview, the platform's certificate and host checks.
                    try {
                        sc = SSLContext.getInstance("SSL");
                        sc.init(null, null, null);
                    } catch (NoSuchAlgorithmException e) {
                        // Returns the current ret: 0 on the first pass, which onPostExecute
                        // reports as -1.
                        return new Integer(ret);
                    } catch (KeyManagementException e) {
                        return new Integer(ret);
                    }

                    hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                }

                if (i == 0 ) {
                    builder.authority(getServerAddr(1));
                }
                else{   //secondary
                    builder.authority(getServerAddr(2));
                }
                // Uri.Builder percent-encodes '?' and '=' inside a path, and the Uri.decode call
                // below turns them back, so the server receives type=Zao-Android as a query
                // string.
                builder.path(String.format("api/v1/transmitter/configuration/%s?type=Zao-Android", productKey));

                // request
                for (int j = 0; j < HTTP_REQUEST_RETRY; j++) {
                    URL url = null;
                    HttpsURLConnection conn = null;
                    BufferedReader reader = null;
                    JSONObject json = null;
                    JSONObject data = null;
                    JSONObject comm_post = null;
                    
                    try {
                        // create URL
                        url = new URL(Uri.decode(builder.build().toString()));
                        conn = (HttpsURLConnection)url.openConnection();
                        if (j < HTTP_REQUEST_RETRY-1) {
                            conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT1);
                            conn.setReadTimeout(HTTP_SO_TIMEOUT1);
                        }
                        else{
                            conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT2);
                            conn.setReadTimeout(HTTP_SO_TIMEOUT2);
                        }
                        // sc and hostnameVerifier are non-null only when this same flag was true
                        // above, so both checks must stay in step.
                        if(isAICcloudview_){
                            conn.setSSLSocketFactory(sc.getSocketFactory());
                            conn.setHostnameVerifier(hostnameVerifier);
                        }
                        // request settings
                        conn.setUseCaches(false);
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Connection", "Keep-Alive");

                        // execute
                        int res = conn.getResponseCode();

                        // get response message
                        // success 200
                        if (res == HttpURLConnection.HTTP_OK) {
                            StringBuilder sb = new StringBuilder();
                            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                            String line;
                            while((line = reader.readLine()) != null) {
                                // Each line is re-terminated with CRLF; the text is only parsed as
                                // JSON, so the line endings do not change the result.
                                sb.append(String.format("%s%s", line, EOL));
                            }

                            String json_str = sb.toString();
                            try{
                                json  = new JSONObject(json_str);
                                String r = json.getString("result");
                                if(r.compareTo("ok")==0) {
                                    // The check uses mProductKey, which startClient sets to the
                                    // same key passed here. Standalone keys skip the "data" object
                                    // and get mode 1 with fixed address "1" and port 1 on both
                                    // entries.
                                    if(isStandaloneLicense(mProductKey)) {
                                        mCommHeadMode = 1;
                                        mCommPost[0].mAddr = "1";
                                        mCommPost[0].mPort = 1;
                                        mCommPost[1].mAddr = "1";
                                        mCommPost[1].mPort = 1;
                                    }
                                    else {
                                        // org.json getJSONObject, getInt and getString throw
                                        // JSONException for a missing or mistyped key instead of
                                        // returning null. Parsing then jumps to the catch below,
                                        // keeping fields already written, and ret still becomes
                                        // 200.
                                        data = json.getJSONObject("data");
                                        if (data != null) {
                                            mCommHeadMode = data.getInt("client_mode_code");
                                            comm_post = data.getJSONObject("comm_post");
                                            if (null != comm_post) {
                                                if (null == mCommPost[0]) {
                                                    mCommPost[0] = new CommPostInfo();
                                                }
                                                if (null == mCommPost[1]) {
                                                    mCommPost[1] = new CommPostInfo();
                                                }
                                                // no address set yet: stop retrying without taking this response
                                                if (mCommPost[0].mAddr == null || mCommPost[1].mAddr == null) {
                                                    break;
                                                }
                                                // parse primary
                                                JSONObject cp_primary = comm_post.getJSONObject("primary");
                                                // Both addresses are cleared before parsing, so a
                                                // section without ip_address leaves "" rather than
                                                // the earlier value. Ports and REST API ports keep
                                                // their old values when absent.
                                                mCommPost[0].mAddr = "";
                                                mCommPost[1].mAddr = "";
                                                if (cp_primary != null) {
                                                    if (cp_primary.has("ip_address")) {
                                                        mCommPost[0].mAddr = cp_primary.getString("ip_address");
                                                    }
                                                    if (cp_primary.has("port")) {
                                                        // port and rest_api_port are stored separately; the
                                                        // upload code builds its authority from mRestApiPort
                                                        // only.
                                                        mCommPost[0].mPort = cp_primary.getInt("port");
                                                    }
                                                    if (cp_primary.has("rest_api_port")) {
                                                        mCommPost[0].mRestApiPort = cp_primary.getInt("rest_api_port");
                                                    }
                                                    if (mCommPost[0].mAddr == null) {
                                                        mCommPost[0].mAddr = "";
                                                    }
                                                }
                                                // parse secondary
                                                JSONObject comm_post_secondary = comm_post.getJSONObject("secondary");
                                                if (comm_post_secondary != null) {
                                                    if (comm_post_secondary.has("ip_address")) {
                                                        mCommPost[1].mAddr = comm_post_secondary.getString("ip_address");
                                                    }
                                                    if (comm_post_secondary.has("port")) {
                                                        mCommPost[1].mPort = comm_post_secondary.getInt("port");
                                                    }
                                                    if (comm_post_secondary.has("rest_api_port")) {
                                                        mCommPost[1].mRestApiPort = comm_post_secondary.getInt("rest_api_port");
                                                    }
                                                    if (mCommPost[1].mAddr == null) {
                                                        mCommPost[1].mAddr = "";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                else{
                                    // Any result other than "ok" reads the "error" object instead.
                                    data = json.getJSONObject("error");
                                    if(data!=null){
                                        int code = data.getInt("code");
                                        // Code 6 gives mode -2, which onPostExecute reports as -4;
                                        // any other code gives -1, reported as -3. Both replace
                                        // the array, so CommPostInfo objects handed out earlier by
                                        // getPrimaryAddr or getSecondaryAddr stop receiving
                                        // updates.
                                        if(code==6) {
                                            mCommHeadMode = -2;
                                            mCommPost = new CommPostInfo[]{new CommPostInfo(), new CommPostInfo()};
                                        }
                                        else{
                                            mCommHeadMode = -1;
                                            mCommPost = new CommPostInfo[]{new CommPostInfo(), new CommPostInfo()};
                                        }
                                    }
                                }
                            } catch (JSONException je) {
                                // a broken response body still counts as answered
                            } catch (RuntimeException re) {
                                re.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            conn.getInputStream().close();
                        }
                        // Any status is recorded, not only 200; for example, a 500 is retried on
                        // both passes and onPostExecute reports it as -2.
                        ret = res;
                    }catch (MalformedURLException e){
                        // MalformedURLException is a subclass of IOException, so it must be caught
                        // first; both set ret to 0, reported as -1.
                        ret = 0;
                    } catch (IOException e) {
                        ret = 0;
                    } finally {
                        // disconnect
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

                    if (ret == HttpURLConnection.HTTP_OK) {
                        break;
                    }
                }

                if (ret == HttpURLConnection.HTTP_OK) {
                    break;
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result != null) {
                int status;
                if (result == HttpURLConnection.HTTP_OK) {
                    if(mCommHeadMode == -2) {
                        status = -4;
                    }
                    else if(mCommHeadMode < 0) {
                        status = -3;
                    }
                    else {
                        status = 0;
                    }
                }
                else if (result == 0) {
                    status = -1;
                }
                else {
                    status = -2;
                }
                mStatus = status;
                if (mListener != null) {
                    mListener.onZRMSResponse(mStatus);
                }
            }
            // Back to idle even when result is null, so startClient can be called again.
            mClientStatus = CLIENT_STATUS_IDOL;
        }

        @Override
        protected void onCancelled(Integer result) {
            // After stopClient cancels the task, this runs instead of onPostExecute: mStatus is
            // left unchanged and the listener is not called.
            mClientStatus = CLIENT_STATUS_IDOL;
        }
    }

    //status
    private final static int CLIENT_STATUS_IDOL = 0;
    private final static int CLIENT_STATUS_CONNECT = 1;

    private Timer mTimer = null;

    /**
     * startClient sets this to CONNECT, and only the HttpAsync callbacks return it to IDLE.
     */
    private int mClientStatus = CLIENT_STATUS_IDOL;
    /**
     * pushCaptureImage starts an upload only while this is true;
     * CaptureImageSendAsync.onPostExecute sets it back to true.
     */
    public boolean jpegSendComplete = true;
    private int mRemainday = -1;

    public HashMap<String, String> mHttpResMap = new HashMap<String, String>();

    // public member
    public int mStatus = 0;

    /**
     * The most recent lookup task; stopClient cancels this one.
     */
    private HttpAsync mHttp = null;
    private CaptureImageSendAsync mImageSender = null;

    // const
    private static final String EOL = "\r\n";

    // construct
    public ZRMSClient(ZRMSClientListener listener) {
        // listener may be null; onPostExecute checks it before calling onZRMSResponse.
        mListener = listener;
        mTimer = new Timer();
        mCommPost[0]=new CommPostInfo();
        mCommPost[1]=new CommPostInfo();
    }

    public void setCommPostAddr(String productKey,String pAddr,int pPort,String sAddr,int sPort, int pRestApi, int sRestApi) {
        // Writes into the existing CommPostInfo objects. A null pAddr or sAddr ends the upload
        // loops at that entry, and it also makes a later config reply stop before taking
        // comm_post.
        mProductKey = productKey;
        mCommPost[0].mAddr = pAddr;
        mCommPost[0].mPort = pPort;
        mCommPost[0].mRestApiPort = pRestApi;
        mCommPost[1].mAddr = sAddr;
        mCommPost[1].mPort = sPort;
        mCommPost[1].mRestApiPort = sRestApi;
    }

    public void setRemainday(int remainday) {
        mRemainday = remainday;
    }

    public int getRemainday() {
        return mRemainday;
    }

    // zrms client properties method
    public CommPostInfo getPrimaryAddr() {
        return mCommPost[0];
    }

    public CommPostInfo getSecondaryAddr() {
        return mCommPost[1];
    }

    public int getCommHeadMode() {
        return mCommHeadMode;
    }

    public void setCommHeadMode(int mode) { mCommHeadMode = mode; }

    // zrms client method
    public boolean startClient(String productKey) {
        // Returns false while a lookup is running; the outcome of an accepted call arrives later
        // through the listener's onZRMSResponse.
        if (mClientStatus != CLIENT_STATUS_IDOL) {
            return false;
        }
        mClientStatus = CLIENT_STATUS_CONNECT;
        mProductKey = productKey;
        registStart(productKey);

        return true;
    }

    public void stopClient() {
        if (mHttp != null) {
            // cancel(true) may interrupt the pool thread; the task then ends through onCancelled.
            mHttp.cancel(true);
        }
    }

    /**
     * Returns -1 while the previous upload task is still running, otherwise 0, including when
     * nothing was started because image is null or jpegSendComplete is false.
     */
    public int pushCaptureImage(Bitmap image) {
        if (mImageSender != null && mImageSender.getStatus() == AsyncTask.Status.RUNNING){
            //busy, please wait for next transmission.
            return -1;
        }
        if(jpegSendComplete==true&&image != null){
            mImageSender = new CaptureImageSendAsync();
            mImageSender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
        }
        return 0;
    }

    public int registStart(String productKey) {
        // Unlike startClient, this neither checks nor sets mClientStatus. Dropping the old mHttp
        // reference does not cancel a task that is still running.
        mStatus = 0;
        // create AsyncTask
        if (mHttp != null) {
            mHttp = null;
        }
        mHttp = new HttpAsync();
        mHttp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,productKey);

        return 0;
    }

    //capture image async
    public class CaptureImageSendAsync extends AsyncTask<Bitmap, Void, Integer> {

        @Override
        protected void onPostExecute(Integer result) {
            // Sets jpegSendComplete whatever status doInBackground returned; the status itself is
            // not passed on.
            super.onPostExecute(result);
            jpegSendComplete = true;
        }

        @Override
        protected Integer doInBackground(Bitmap... bitmap) {
            // Returns 0 when one server answered 200. It returns -5 when some URL could not be
            // built and no server succeeded, and -1 in every other case, including when the
            // SSLContext cannot be set up.
            Bitmap image = bitmap[0];

            // create URI
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https");

            //the platform's certificate and host checks
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("SSL");
                sc.init(null, null, null);
            } catch (NoSuchAlgorithmException e) {
                return -1;
            } catch (KeyManagementException e) {
                return -1;
            }

            final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            //last http response code
            int res = -1;
            //result: 0 on success, -5 on a bad URL, -1 otherwise
            int status = -1;

            //request to primary, then secondary server
            for (int i=0;i < mCommPost.length && res!=HttpURLConnection.HTTP_OK && mCommPost[i] != null && mCommPost[i].mAddr!=null && mProductKey!=null;i++) {
                //create address
                builder.encodedAuthority(String.format(mLocaleRule, "%s:%d", mCommPost[i].mAddr, mCommPost[i].mRestApiPort));
                // The authority set just above is the address plus REST API port in the en-US
                // locale; for example, address A and port 8443 give "A:8443". The loop stops at
                // the first null entry, null address or null product key, so a null primary also
                // skips the secondary.
                builder.path(String.format("transmitter/%s/preview", mProductKey));
                URL url = null;
                try {
                    // MalformedURLException is an IOException, so a bad address records -5 and
                    // moves on to the next server without any request.
                    url = new URL(Uri.decode(builder.build().toString()));
                } catch (IOException e) {
                    status = -5;
                    continue;
                }

                for (int j=0;j<HTTP_REQUEST_RETRY;j++) {

                    HttpsURLConnection conn = null;
                    DataOutputStream dos = null;

                    try{
                        conn = (HttpsURLConnection) url.openConnection();
                        if (j < HTTP_REQUEST_RETRY-1) {
                            conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT1);
                            conn.setReadTimeout(HTTP_SO_TIMEOUT1);
                        }
                        else{
                            conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT2);
                            conn.setReadTimeout(HTTP_SO_TIMEOUT2);
                        }
                        conn.setSSLSocketFactory(sc.getSocketFactory());
                        conn.setHostnameVerifier(hostnameVerifier);
                        // A new random boundary is made for each try, so it cannot appear by
                        // chance in the image bytes of that body.
                        String boundary = "*****" + UUID.randomUUID().toString() + "*****";

                        // request settings
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        conn.setRequestMethod("POST");

                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        conn.setRequestProperty("Connection", "Keep-Alive");

                        // multipart/form-data
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        // Opening the output stream starts the request. The body is one "file"
                        // part named capture.jpg, followed by the closing boundary. writeBytes
                        // keeps only the low byte of each char, which is enough for these ASCII
                        // headers.
                        dos = new DataOutputStream(conn.getOutputStream());
                        // Upload POST Data
                        // Headerを書き込む
                        dos.writeBytes("--" + boundary + EOL);
                        dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"capture.jpg\"" + EOL);
                        dos.writeBytes("Content-Type: image/jpeg" + EOL);
                        dos.writeBytes("Content-Transfer-Encoding: binary" + EOL);
                        dos.writeBytes(EOL);

                        // bitmapを書き込む
                        image.compress(Bitmap.CompressFormat.JPEG, 80, dos);
                        dos.writeBytes(EOL);
                        dos.writeBytes("--" + boundary + "--" + EOL);
                        dos.close();

                        // Reading the status code completes the exchange. A 200 sets status 0 and
                        // exits the retry loop, and res then stops the server loop before the
                        // secondary is tried.
                        res = conn.getResponseCode();
                        if (res == HttpURLConnection.HTTP_OK) {
                            status = 0;
                            break;
                        }

                    } catch(IOException | IllegalStateException | IllegalArgumentException e){
                        //do nothing
                    } catch(RuntimeException e){
                        // Any exception ends this try only; the next try opens a new connection.
                        e.printStackTrace();
                    }
                }
            }

            return status;
        }
    }

    //capture image send with common post API
    private int JpegSendCommPostAPI(final Bitmap... bitmap){
        // Same server loop, retries and body layout as CaptureImageSendAsync.doInBackground, but
        // it runs on the caller's thread, so it must not be called from the main thread, where
        // Android forbids network I/O.
        Bitmap image = bitmap[0];

        // create URI
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");

        //the platform's certificate and host checks
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            return -1;
        } catch (KeyManagementException e) {
            return -1;
        }

        final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        //last http response code
        int res = -1;
        //result: 0 on success, -5 on a bad URL, -1 otherwise
        int status = -1;

        //request to primary, then secondary server
        for (int i=0;i < mCommPost.length && res!=HttpURLConnection.HTTP_OK && mCommPost[i] != null && mCommPost[i].mAddr!=null && mProductKey!=null;i++) {
            //create address
            builder.encodedAuthority(String.format(mLocaleRule, "%s:%d", mCommPost[i].mAddr, mCommPost[i].mRestApiPort));
            builder.path(String.format("transmitter/%s/preview", mProductKey));
            URL url = null;
            try {
                url = new URL(Uri.decode(builder.build().toString()));
            } catch (IOException e) {
                status = -5;
                continue;
            }

            for (int j=0;j<HTTP_REQUEST_RETRY;j++) {

                HttpsURLConnection conn = null;
                DataOutputStream dos = null;

                try{
                    conn = (HttpsURLConnection) url.openConnection();
                    if (j < HTTP_REQUEST_RETRY-1) {
                        conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT1);
                        conn.setReadTimeout(HTTP_SO_TIMEOUT1);
                    }
                    else{
                        conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT2);
                        conn.setReadTimeout(HTTP_SO_TIMEOUT2);
                    }
                    conn.setSSLSocketFactory(sc.getSocketFactory());
                    conn.setHostnameVerifier(hostnameVerifier);
                    String boundary = "*****" + UUID.randomUUID().toString() + "*****";

                    // request settings
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    conn.setRequestProperty("Connection", "Keep-Alive");

                    // multipart/form-data
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    dos = new DataOutputStream(conn.getOutputStream());
                    // Upload POST Data
                    // Headerを書き込む
                    dos.writeBytes("--" + boundary + EOL);
                    dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"capture.jpg\"" + EOL);
                    dos.writeBytes("Content-Type: image/jpeg" + EOL);
                    dos.writeBytes("Content-Transfer-Encoding: binary" + EOL);
                    dos.writeBytes(EOL);

                    // bitmapを書き込む
                    image.compress(Bitmap.CompressFormat.JPEG, 100, dos);
                    dos.writeBytes(EOL);
                    dos.writeBytes("--" + boundary + "--" + EOL);
                    dos.close();

                    res = conn.getResponseCode();
                    if (res == HttpURLConnection.HTTP_OK) {
                        status = 0;
                        break;
                    }

                } catch(IOException | IllegalStateException | IllegalArgumentException e){
                    //do nothing
                } catch(RuntimeException e){
                    e.printStackTrace();
                }
            }
        }

        return status;

    }

    /**
     * key must not be null. An empty key gives false, and any other key must have at least 12
     * characters, or substring throws StringIndexOutOfBoundsException. For example, a key whose
     * character at index 11 is '2' gives true.
     */
    public static boolean isStandaloneLicense(String key){

        boolean standalone = false;

        // the 12th character of the key tells the license type
        if ( !key.isEmpty() ) {
            String keyCode = key.substring(11,12);
            standalone = ( keyCode.compareTo("2") == 0 );
        }

        return standalone;
    }

}
