/*
 * Drives a camera's HTTP control interface on Android to pull a live MJPEG view and to read or
 * change its network settings. start() runs device discovery. The discovery callback stores the
 * camera address and posts a live-view size request. An exact empty-object reply to that request
 * launches a streaming GET, which splits the body into JPEG frames and hands each to the proxy.
 * Every request is a command object: a CameraHttpConnection task runs its URL, method and body on
 * the thread pool and delivers the outcome to its callbacks on the main thread. The shared
 * mRunning flag gates each step of that chain, and mHttp holds the streaming task so stop() can
 * cancel it.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Receives discovery results through the listener interface; camera outcomes are reported to a
 * proxy, on the main thread.
 */
public class CanonCameraClient implements CanonCameraDisconver.CanonCameraDisconverListener{

    public static final boolean mSimulateMode = false;

    private static final boolean IS_MM100VER100 = true;

    private ExternalCameraProxy mProxy = null;
    private Context mContext = null;
    /**
     * Main-looper handler, used to delay a reconnect attempt by one second.
     */
    private Handler mHandler;

    /**
     * Camera host, set by discovery or by parsing a device description; relative command URLs are
     * resolved against it on port 8080.
     */
    private String mCamIp = "";
    /**
     * Returned by getUUID(); replaced with 16 characters of the UDN when a device description is
     * parsed.
     */
    private String mDefUUID = "00000000-0000-0000-0000-000000000000";
    private String mDefSSID = "xxxxxxx";
    private String mDefPass = "xxxxxx";
    /**
     * Both come from getPTSUs(): the start is taken when a live-view or stop command is built, the
     * end once the streaming request returns HTTP 200.
     */
    private long mReqStartTime = 0;
    private long mReqEndTime = 0;

    /**
     * The streaming task, or its reconnect, that stop() cancels; a reconnect after a stream error
     * happens only while this is non-null.
     */
    private CameraHttpConnection mHttp = null;
    /**
     * Parallel lists paired by index for writeCapLog().
     */
    private ArrayList<Long> mCapTimes = new ArrayList<>();
    private ArrayList<Long> mCapSzies = new ArrayList<>();

    /**
     * Set by start() and cleared by stop() or a failed discovery; the callbacks in the command
     * chain check it so that work already in flight does not continue after a stop.
     */
    private boolean mRunning = false;

    private static final String EOL = "\r\n";

    /**
     * Lower bound applied by getPTSUs().
     */
    private long prevOutputPTSUs = 0;

    public CanonCameraClient(Context context, ExternalCameraProxy proxy){
        mProxy = proxy;
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Writes one line per recorded capture, pairing the i-th time with the i-th size, then empties
     * both lists. The lists are cleared only after every line is written; if opening or writing
     * throws, the trace is printed and the entries are kept.
     */
    public void writeCapLog(String file){
        File f = new File(file);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            for ( int i = 0; i < mCapSzies.size(); i++ ) {
                String msg = String.format("CapFrame: time=%d size=%d%n", mCapTimes.get(i),mCapSzies.get(i));
                fos.write(msg.getBytes("UTf-8"));
            }
            fos.close();
            mCapSzies.clear();
            mCapTimes.clear();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if ( fos != null ) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public String getUUID(){
        return mDefUUID;
    }

    /**
     * On any non-zero error, reports -1 and drops the running state. On success the address is
     * stored even when stopped, but the live-view chain, starting with the size request, begins
     * only while running.
     */
    public void onDiscoverReponse(int error, String ipAddr, String urlAccess) {
        if (error != 0) {
            mProxy.onError(-1);//CALL UNKNOWN ERROR
            mRunning = false;
        } else {

            mCamIp = ipAddr;
            if(mRunning == false) return;
            new CameraHttpConnection(new SetCaptureSizeCmd(mProxy)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A second call while running does nothing; discovery answers through onDiscoverReponse, which
     * continues the start sequence.
     */
    public void start() {
        //discover device
        if(mRunning == true) return;

        mRunning = true;
        CanonCameraDisconver.discoverDevices(mContext, this);
    }

    /**
     * mRunning is cleared before anything else so callbacks already queued stop at their running
     * check. The live-view DELETE goes out as its own task, and then the stream task is cancelled
     * and dropped.
     */
    public void stop(){
        if(mRunning == false) return;
        mRunning = false;

        new CameraHttpConnection(new CaptureStopCmd(mProxy)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if ( mHttp != null ) {
            mHttp.cancel(true);
            mHttp = null;
        }
    }

    public boolean isRunning(){
        return mRunning;
    }

    public long getLiveRequestStartTime(){
        return mReqStartTime;
    }

    public long getLiveRequestEndTime(){
        return mReqEndTime;
    }

    /**
     * Wall-clock milliseconds, never below prevOutputPTSUs: when the clock reads less, (prev -
     * now) + now yields prev, e.g. prev 1000 and now 900 give 100 + 900 = 1000.
     */
    public long getPTSUs() {
        long result = System.currentTimeMillis();
        if (result < prevOutputPTSUs)
            result = (prevOutputPTSUs - result) + result;
        return result;
    }

    /**
     * Pushes access-point settings with a PUT; the outcome reaches the proxy held by this client.
     */
    public void setWiFiAPConfig(String uuid, String ssid, String pswd, ExternalCameraProxy proxy){
        new CameraHttpConnection(new SetWiFiAPConfigCmd(mProxy,uuid,ssid,pswd)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches a device description from a full URL, so no host or port is added; results go to the
     * proxy passed here.
     */
    public void getDeviceInfoXml(String url, ExternalCameraProxy proxy) {
        new CameraHttpConnection(new GetDeviceXML(proxy,url)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the camera to drop its Wi-Fi connection; the JSON body is sent because requestHttp
     * writes any non-empty body.
     */
    public void wifiDisconnect(){
        new CameraHttpConnection(new WiFiDisconnectCmd(mProxy)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs one command on a background thread: builds the URL, performs the request, and maps the
     * HTTP status to the command's success or error callback on the main thread. Non-streaming
     * response text collects in mResult; streamed frames go straight to the proxy.
     */
    class CameraHttpConnection extends AsyncTask<String, Void, Integer> {

        CameraCmdBase mCmd;
        String mResult = "";
        ArrayList<byte[]> mData = new ArrayList<>();

        public CameraHttpConnection(CameraCmdBase cmd){
            mCmd = cmd;
        }

        /**
         * Removes and returns the oldest queued frame, or null when the queue is empty.
         */
        public byte[] popFrame(){
            if(mData.size() == 0) return null;
            return mData.remove(0);
        }

        protected Integer doInBackground(String... param) {

            // A path from a command is resolved to the camera host on port 8080; a full
            // description URL containing "http" is used as given.
            String cmdAll = mCmd.getCmdUrl();
            if ( cmdAll.indexOf("http") < 0 ) {
                // Relative URI
                cmdAll = String.format("http://%s:8080%s", mCamIp, cmdAll);
            }
            return requestHttp(mCmd.getMethod(),cmdAll, mCmd.getJsonData(), mCmd.isChunked());
        }

        /**
         * Returns the HTTP status, or 0 when the URL is malformed or any exception occurs, which
         * onPostExecute turns into error -1. Redirects are not followed, so a 3xx status reaches
         * the command as an error. On 200 the body is either read as text into mResult or, for
         * chunked commands, consumed as an MJPEG stream until the camera closes it, the buffer
         * fills, or the task is cancelled.
         */
        private int requestHttp(String method, String url, String json, boolean chunked) {

            HttpURLConnection httpConn = null;
            BufferedReader reader = null;
            int errorCode = 0;


            try {
                URL targetUrl = new URL(url);
                httpConn = (HttpURLConnection) targetUrl.openConnection();
                httpConn.setUseCaches(false); //not cache
                httpConn.setRequestMethod(method);

                // Whether a body is written depends only on json, not on existPostData(); e.g.
                // WiFiDisconnectCmd posts its action although its existPostData() is false.
                boolean postdata = !json.isEmpty();
                httpConn.setInstanceFollowRedirects(false);
                if (!postdata) {
                    //just connect(no data)
                    httpConn.setConnectTimeout(3000); //接続時のタイムアウトは3秒に設定
                    httpConn.setReadTimeout(5000); //接続後タイムアウトは5秒に設定
                    httpConn.connect();
                } else {
                    //send JSON data
                    httpConn.setInstanceFollowRedirects(false);//自動リダイレクト禁止
                    httpConn.setRequestProperty("Accept-Language", "jp");

                    //make postdata
                    httpConn.setDoOutput(true);
                    httpConn.setConnectTimeout(3000); //接続時のタイムアウトは3秒に設定
                    httpConn.setReadTimeout(5000); //接続後タイムアウトは5秒に設定
                    httpConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                    // Passing 0 asks for the default chunk length.
                    if (chunked)
                        httpConn.setChunkedStreamingMode(0);

                    OutputStream os = httpConn.getOutputStream();
                    PrintStream ps = new PrintStream(os);
                    ps.print(json);
                    // Closing the print stream also closes the connection's output, which
                    // completes the request body before the response code is read.
                    ps.close();
                }

                //Check Response
                errorCode = httpConn.getResponseCode();
                if (errorCode == HttpURLConnection.HTTP_OK) {
                    if (chunked) {
                        // Marks the moment the live-view request was answered.
                        mReqEndTime = getPTSUs();

                        // Frames accumulate in one 2,000,000-byte buffer; if it fills without an
                        // end marker the loop stops and the request ends as a success.
                        int bufLen = 2000000;
                        InputStream is = httpConn.getInputStream();
                        byte[] buf = new byte[bufLen];
                        byte[] frm;
                        int pos = 0, offsetPos = 0;
                        int size = 0;
                        // soiPos and eoiPos stay -1 until the start and end markers of the current
                        // frame are found; offsetPos is where scanning resumes, so bytes already
                        // checked are not rescanned after a short read.
                        int soiPos = -1, eoiPos = -1;
                        // split the MJPEG stream into frames by SOI (FFD8) / EOI (FFD9) markers
                        while ( size >= 0 && pos < (bufLen-1) ) {
                            if (isCancelled())
                                break;
                            // Reads into the free tail of the buffer; -1 means the camera closed
                            // the stream.
                            size = is.read(buf, pos, bufLen - pos);
                            if ( size < 0 )
                                break;

                            // A zero-length read leaves nothing new to scan, so wait briefly and
                            // read again.
                            if ( size == 0 ) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException ie) {
                                }
                                continue;
                            }

                            pos += size;
                            // The scan stops one byte short of pos because each check also reads
                            // buf[offsetPos + 1]. After a start marker, the post-increment plus
                            // the loop step move past both marker bytes, e.g. a start marker at 10
                            // resumes the end search at 12.
                            for ( ; offsetPos < (pos-1) && eoiPos < 0; offsetPos++ ) {
                                if ( soiPos < 0 ) {
                                    if (((buf[offsetPos] & 0xff) == 0xff) && ((buf[offsetPos + 1] & 0xff) == 0xd8)) {
                                        soiPos = offsetPos++;
                                        continue;
                                    }
                                } else {
                                    if (((buf[offsetPos] & 0xff) == 0xff) && ((buf[offsetPos + 1] & 0xff) == 0xd9)) {
                                        eoiPos = offsetPos;
                                        break;
                                    }
                                }
                            }
                            // No end marker yet: keep reading, with offsetPos already past the
                            // scanned bytes.
                            if ( eoiPos < 0 )
                                continue;

                            // The frame handed on runs from the buffer's first byte through both
                            // end-marker bytes, so its length is eoiPos + 2.
                            frm = new byte[eoiPos+2];
                            System.arraycopy(buf,0,frm,0,frm.length);
                            mProxy.onFrameData(frm, 1);
                            // Bytes after the end marker belong to the next frame. E.g. pos 5000
                            // and eoiPos 3998 give a 4000-byte frame and 1000 leftover bytes moved
                            // to the front, so pos becomes 1000 and scanning restarts at 0 after
                            // the next read.
                            if((eoiPos+2) < pos) {
                                // move the remaining bytes to the start of the buffer
                                offsetPos = pos - (eoiPos + 2);
                                System.arraycopy(buf, eoiPos + 2, buf, 0, offsetPos);
                            } else {
                                offsetPos = 0;
                            }
                            pos = offsetPos;
                            offsetPos = 0;
                            soiPos = -1;
                            eoiPos = -1;
                        }
                        is.close();
                    } else {
                        // Each line is stored with CRLF appended, so a one-line "{}" body becomes
                        // "{}\r\n", the exact text SetCaptureSizeCmd compares against.
                        StringBuilder result = new StringBuilder();
                        reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
                        String currentLine;
                        while ((currentLine = reader.readLine()) != null) {
                            result.append(String.format("%s%s", currentLine, EOL));
                        }
                        mResult = result.toString();
                        InputStream ins = httpConn.getInputStream();
                        ins.close();
                    }
                }

            } catch (MalformedURLException e) {
                errorCode = 0;
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = 0;
            } catch (Exception e) {
                errorCode = 0;
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return errorCode;
        }

        /**
         * Runs on the main thread, and not at all for a cancelled task. Statuses 200 and 202 pass
         * mResult to onRemoteCameraSuccess; it stays empty for streams and for 202, since only a
         * 200 body is read. Status 0 (no connection or an exception) becomes error -1 and any
         * other status -2.
         */
        protected void onPostExecute(Integer result) {
            if(result != null) {
                int errorCode = 0;

                if (result != HttpURLConnection.HTTP_OK && result != HttpURLConnection.HTTP_ACCEPTED) {
                    if(result ==0) errorCode = -1; //server not found
                    else errorCode = -2;
                } else {
                    errorCode = 1;
                }

                if ( errorCode == 1 )
                    mCmd.onRemoteCameraSuccess(mResult);
                else if ( errorCode < 0 )
                    mCmd.onRemoteCameraError(errorCode);
            }
        }
    }

    /**
     * Reads device information as JSON and keeps four of its fields; a missing field, a non-JSON
     * reply or a failed request reports -1 to the proxy.
     */
    class GetDeviceInfoCmd extends CameraCmdBase {
        String mGUID;
        String mUUID;
        String mMACAddr;
        String mVer;

        public GetDeviceInfoCmd(ExternalCameraProxy proxy) {
            super(proxy);
        }

        @Override
        boolean existPostData() {
            return false;
        }

        @Override
        String getCmdUrl() {
            return "/ccapi/ver101/deviceinformation";
        }

        @Override
        String getJsonData() {
            return "";
        }

        @Override
        String getMethod() {
            return "GET";
        }

        @Override
        public void onRemoteCameraSuccess(String response){
            try {
                JSONObject jo = new JSONObject(response);
                mGUID = jo.getString("guid");
                mUUID = jo.getString("serialnumber");
                mMACAddr = jo.getString("macaddress");
                mVer = jo.getString("firmwareversion");

            } catch (JSONException ex){
                mProxy.onError(-1);//CALL UNKNOWN ERROR
            }
        }

        @Override
        public void onRemoteCameraError(int error){
            mProxy.onError(-1);//CALL UNKNOWN ERROR
        }
    }

    /**
     * Downloads a device description XML from a full URL and scans it with a pull parser for the
     * UDN and X_accessURL elements, updating this client's UUID and camera host.
     */
    class GetDeviceXML extends CameraCmdBase {
        String mXML = "";
        String mURL = "";
        public GetDeviceXML(ExternalCameraProxy proxy, String url){
            super(proxy);
            mURL = url;
        }

        @Override
        boolean existPostData() {
            return false;
        }

        @Override
        String getCmdUrl() {
            return mURL;
        }

        @Override
        String getJsonData() {
            return "";
        }

        @Override
        String getMethod() {
            return "GET";
        }

        @Override
        public void onRemoteCameraSuccess(String response){
            XmlPullParser xrp;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xrp = factory.newPullParser();
                xrp.setInput(new StringReader(response));
                int next = xrp.getEventType();
                // stat records which element just opened: 1 for UDN, 2 for X_accessURL, 0
                // otherwise. It is reset after the next text event, so only that element's direct
                // text is used.
                int stat = 0;

                while (next != XmlPullParser.END_DOCUMENT) {
                    switch (next) {
                        case XmlPullParser.START_TAG:
                            if (xrp.getName().compareTo("UDN") == 0) {
                                stat = 1;
                            } else if (xrp.getName().compareTo("X_accessURL") == 0) {
                                stat = 2;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            if (stat == 1) {
                                String uuid = xrp.getText();
                                // After the hyphens are removed, the "uuid:" prefix still fills
                                // positions 0 to 4, so substring(5, 21) keeps the 16 characters
                                // that follow it.
                                if (uuid.substring(0, 5).compareTo("uuid:") == 0) {
                                    uuid.substring(5);
                                    uuid = uuid.replaceAll("-", "");
                                    mDefUUID = uuid.substring(5, 20 + 1);
                                }
                            } else if (stat == 2) {
                                String access_url = xrp.getText();
                                if (access_url.substring(0, 4).compareTo("http") == 0) {
                                    // Searching for ":" from start_addr + 1 skips the colon of
                                    // "://" itself, so with a port the host ends at the port's
                                    // colon.
                                    int start_addr = access_url.indexOf("://");
                                    int end_addr = access_url.indexOf(":", start_addr + 1);
                                    // Without a port the host ends at the path, or at the end.
                                    if (end_addr < 0) end_addr = access_url.indexOf("/", start_addr + 3);
                                    if (end_addr < 0) end_addr = access_url.length();
                                    mCamIp = access_url.substring(start_addr + 3, end_addr);
                                }
                            }
                            stat = 0;
                            break;
                        default:
                            break;
                    }
                    next = xrp.next();
                }
                // Success is reported once the document ends, whether or not either element was
                // found.
                mProxy.onStatusChange(ExternalCameraProxy.ExternalCameraStatus.success);

            } catch (XmlPullParserException | IOException ex) {
                    mProxy.onError(-1);//CALL UNKNOWN ERROR
            }
        }

        @Override
        public void onRemoteCameraError(int error){
            mProxy.onError(-1);//CALL UNKNOWN ERROR
        }
    }

    /**
     * Sends a full access-point configuration with PUT, in which only the uuid, SSID and password
     * vary. The camera's reply is kept in mWiFi and the proxy is told the Wi-Fi settings changed.
     */
    class SetWiFiAPConfigCmd extends CameraCmdBase {
        String mWiFi = "";
        String mUUID = "";
        String mSSID = "";
        String mPSWD = "";
        public SetWiFiAPConfigCmd(ExternalCameraProxy proxy, String uuid, String ssid, String pswd){
            super(proxy);
            mUUID = uuid;
            mSSID = ssid;
            mPSWD = pswd;
        }

        @Override
        boolean existPostData() {
            return true;
        }

        @Override
        String getCmdUrl() {
            return "/ccapi/ver101/functions/wifisetting";
        }

        @Override
        String getJsonData() {
            // The ssid and password slots have no quotes in the template because JSONObject.quote
            // adds them and escapes the text; the uuid goes between literal quotes as given.
            String data = "{\"ssiddisplay\":\"%s\",\"addressing\":\"%s\",\"ipaddress\":\"%s\",\"method\":\"%s\",\"leasestartaddress\":\"%s\",\"channel\":\"%s\",\"uuid\":\"%s\",\"ssid\":%s,\"password\":%s,\"alternatedns\":\"\",\"encryption\":\"tkipaes\",\"dnssetting\":\"auto\",\"preferreddns\":\"\",\"keyindex\":\"1\",\"subnetmask\":\"255.255.255.0\",\"gateway\":\"\",\"authentication\":\"wpawpa2psk\"}";

            // The nine arguments fill the %s slots in order; the last three are the caller's uuid,
            // ssid and password, the last two quoted as JSON strings.
            return String.format(data, "display", "auto", "192.168.0.1", "infrastructure", "192.168.0.2", "auto", mUUID, JSONObject.quote(mSSID), JSONObject.quote(mPSWD));
        }

        @Override
        String getMethod() {
            return "PUT";
        }

        @Override
        public void onRemoteCameraSuccess(String response){
            mWiFi = response;
            mProxy.onStatusChange(ExternalCameraProxy.ExternalCameraStatus.wifichanged);
        }

        @Override
        public void onRemoteCameraError(int error){
            mProxy.onError(-1);//CALL UNKNOWN ERROR
        }
    }

    /**
     * Opens the live-view stream as a chunked GET. Building it while running records the request
     * start time and reports started, both before the request is sent; building it while stopped
     * does neither.
     */
    class CaptureStartCmd extends CameraCmdBase {
        int err = -1;
        public CaptureStartCmd(ExternalCameraProxy proxy){
            super(proxy);

            if(mRunning == false) return;

            //call start
            mReqStartTime = getPTSUs();
            mProxy.onStatusChange(ExternalCameraProxy.ExternalCameraStatus.started);
        }

        @Override
        boolean existPostData() {
            return false;
        }

        @Override
        String getCmdUrl() {
            return "/ccapi/ver101/shooting/liveview/scroll";
        }

        @Override
        String getJsonData() {
            return "";
        }

        @Override
        String getMethod() {
            return "GET";
        }

        @Override
        boolean isChunked() {
            return true;
        }

        @Override
        public void onRemoteCameraSuccess(String response){
            if(mRunning == false) return;
            // The stream ended while running (the camera closed it or the buffer filled): report
            // it and reconnect as after an error.
            onRemoteCameraError(-1);
        }

        /**
         * Reports err (-1) rather than the given code. Then, only while running and while mHttp is
         * set, it immediately restarts the chain at the size request and stores the new task in
         * mHttp.
         */
        @Override
        public void onRemoteCameraError(int error){
            mProxy.onError(err);//CALL UNKNOWN ERROR

            if(mRunning == false) return;

            if ( mHttp != null ) {
                Log.i("CanonCam", "capture reconnect...");
                mHttp = new CameraHttpConnection(new SetCaptureSizeCmd(mProxy));
                mHttp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Ends the live view with a DELETE. Its constructor overwrites mReqStartTime and reports
     * stopping at once, and the reply is ignored either way. With an empty body nothing is
     * written, and a 200 reply is read through the stream path because isChunked() is true.
     */
    class CaptureStopCmd extends CameraCmdBase {
        int err = -1;
        public CaptureStopCmd(ExternalCameraProxy proxy){
            super(proxy);

            //call stop & delete
            mReqStartTime = getPTSUs();
            mProxy.onStatusChange(ExternalCameraProxy.ExternalCameraStatus.stopping);
        }

        @Override
        boolean existPostData() {
            return true;
        }

        @Override
        String getCmdUrl() {
            return "/ccapi/ver101/shooting/liveview/scroll";
        }

        @Override
        String getJsonData() {
            return "";
        }

        @Override
        String getMethod() {
            return "DELETE";
        }

        @Override
        boolean isChunked() {
            return true;
        }

        @Override
        public void onRemoteCameraSuccess(String response){
            //nothing
        }

        @Override
        public void onRemoteCameraError(int error){
            //nothing
        }
    };

    /**
     * Posts the large live-view size. Only a reply that parses as JSON and is exactly "{}\r\n"
     * starts the stream, and the new CaptureStartCmd task becomes mHttp so stop() can cancel it.
     * Any other reply, non-JSON text or a failed request reports -1.
     */
    class SetCaptureSizeCmd extends CameraCmdBase {
        int err = -1;
        public SetCaptureSizeCmd(ExternalCameraProxy proxy){
            super(proxy);
        }

        @Override
        boolean existPostData() {
            return true;
        }

        @Override
        String getCmdUrl() {
            return "/ccapi/ver101/shooting/liveview";
        }

        @Override
        String getJsonData() {
            return "{\"liveviewsize\":\"large\"}";
        }

        @Override
        String getMethod() {
            return "POST";
        }

        @Override
        public void onRemoteCameraSuccess(String response){
            if(mRunning == false) return;
            try {
                // validate the response as JSON
                new JSONObject(response);
                if(response.compareTo("{}\r\n") == 0){
                    mHttp = new CameraHttpConnection(new CaptureStartCmd(mProxy));
                    mHttp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else {
                    mProxy.onError(err);//CALL UNKNOWN ERROR
                }
            } catch (JSONException ex){
                mProxy.onError(err);//CALL UNKNOWN ERROR
            }
        }

        @Override
        public void onRemoteCameraError(int error){
            mProxy.onError(err);//CALL UNKNOWN ERROR
        }
    };

    /**
     * Starts the shooting mode with a POST. While running, a reply beginning with "{}" moves on to
     * the size request; any other reply reports -1.
     */
    class SetRemoteModeCmd extends CameraCmdBase {
        int err = -1;
        public SetRemoteModeCmd(ExternalCameraProxy proxy){
            super(proxy);
        }

        @Override
        boolean existPostData() {
            return true;
        }

        @Override
        String getCmdUrl() {
            return "/ta/ver0/shooting/control/shootingmode";
        }

        @Override
        String getJsonData() {
            return "{\"status\":\"start\"}";
        }

        @Override
        String getMethod() {
            return "POST";
        }

        @Override
        public void onRemoteCameraSuccess(String response){
            if(mRunning == false) return;
            if(response.substring(0,2).compareTo("{}") == 0) {
                //success -> next
                new CameraHttpConnection(new SetCaptureSizeCmd(mProxy)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
                mProxy.onError(err);
        }

        @Override
        public void onRemoteCameraError(int error){
            mProxy.onError(err);//CALL UNKNOWN ERROR
        }
    }

    /**
     * Ends the live view with a POST; a reply beginning with "{}" reports stopped, otherwise -1,
     * without checking mRunning.
     */
    class ResetRemoteModeCmd extends CameraCmdBase {

        int ok = 0;
        int err = -1;

        public ResetRemoteModeCmd(ExternalCameraProxy proxy){
            super(proxy);
        }

        @Override
        boolean existPostData() {
            return true;
        }

        @Override
        String getCmdUrl() {
            return "/ccapi/ver101/shooting/control/liveview";
        }

        @Override
        String getJsonData() {
            return "{\"status\":\"end\"}";
        }

        @Override
        String getMethod() {
            return "POST";
        }

        @Override
        public void onRemoteCameraSuccess(String response){
            if(response.substring(0,2).compareTo("{}") == 0)
                mProxy.onStatusChange(ExternalCameraProxy.ExternalCameraStatus.stopped);
            else
                mProxy.onError(err);
        }

        @Override
        public void onRemoteCameraError(int error){
            mProxy.onError(err);//CALL UNKNOWN ERROR
        }
    }

    /**
     * Reads the live-view settings with a GET, and construction while running reports starting. A
     * JSON reply while running leads on to the size request.
     */
    class CheckRemoteModeCmd extends CameraCmdBase {
        public CheckRemoteModeCmd(ExternalCameraProxy proxy){
            super(proxy);
            if(mRunning == false) return;
            mProxy.onStatusChange(ExternalCameraProxy.ExternalCameraStatus.starting);
        }

        @Override
        boolean existPostData() {
            return false;
        }

        @Override
        String getCmdUrl() {
            return "/ccapi/ver101/shooting/liveview";
        }

        @Override
        String getJsonData() {
            return "";
        }

        @Override
        String getMethod() {
            return "GET";
        }

        @Override
        public void onRemoteCameraSuccess(String response){
            try {
                if(mRunning == false) return;
                new JSONObject(response);

                new CameraHttpConnection(new SetCaptureSizeCmd(mProxy)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (JSONException ex){
                mProxy.onError(-1);//CALL UNKNOWN ERROR
            }
        }

        /**
         * Passes the real error code on, then, while running, retries the size request after 1000
         * ms on the main handler and stores that task in mHttp.
         */
        @Override
        public void onRemoteCameraError(int error){
            mProxy.onError(error);
            if(mRunning == false) return;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("CanonCam", "capture reconnect...");
                    mHttp = new CameraHttpConnection(new SetCaptureSizeCmd(mProxy));
                    mHttp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, 1000);
        }
    }

    /**
     * Posts a disconnect action; an empty reply body reports wifidisconnect, while any other reply
     * or a failure reports -1.
     */
    class WiFiDisconnectCmd extends CameraCmdBase {

        public WiFiDisconnectCmd(ExternalCameraProxy proxy) {
            super(proxy);
        }

        @Override
        boolean existPostData() {
            return false;
        }

        @Override
        String getCmdUrl() {
            return "/ccapi/ver101/functions/wificonnection";
        }

        @Override
        String getJsonData() {
            return "{\"action\":\"disconnect\"}";
        }

        @Override
        String getMethod() {
            return "POST";
        }

        @Override
        public void onRemoteCameraSuccess(String response) {
            if(response.isEmpty())
                mProxy.onStatusChange(ExternalCameraProxy.ExternalCameraStatus.wifidisconnect);
            else
                mProxy.onError(-1);
        }

        @Override
        public void onRemoteCameraError(int errorCode) {
            mProxy.onError(-1);
        }
    }

    /**
     * Subclasses supply the URL (a path on the camera or a full URL), the HTTP method and the JSON
     * body, and receive the outcome on the main thread through the two callbacks. Only
     * CaptureStartCmd and CaptureStopCmd return true from isChunked(), which selects chunked
     * request bodies and frame parsing of a 200 reply.
     */
    abstract class CameraCmdBase {
        protected ExternalCameraProxy mProxy = null;

        protected CameraCmdBase(ExternalCameraProxy proxy){
            mProxy = proxy;
        }

        abstract boolean existPostData();

        abstract String getCmdUrl();

        abstract String getJsonData();

        abstract String getMethod();

        boolean isChunked() {
            return false;
        }

        abstract void onRemoteCameraSuccess(String response);

        abstract void onRemoteCameraError(int error);
    }
}
