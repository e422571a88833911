/*
 * Probes the device once at construction, when an activity is given. It checks cameras through
 * both the legacy Camera API and Camera2, checks PCM recording sample rates, and looks for AVC and
 * HEVC encoders, then logs what it found. Each probed camera becomes a CameraDeviceInfo holding
 * its facing, capture sizes and frame-rate ranges, kept in one shared list tagged with the API
 * number that produced it. Query methods filter that list by API and facing to pick a camera, a
 * size index, a frame-rate index, a focus level or a recommended API. Queries made before probing
 * see empty lists and false flags.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DeviceCheckerBase {
    /**
     * Value returned by getIFrameInterval unless the constructor replaces it with 60000, which it
     * does when the board name is exactly Kirin970.
     */
    public static final int DEFAULT_IFRAME_INTERVAL = 10;
    /**
     * Focus level reported by getSupportFocus: Full needs both a continuous mode and an auto mode,
     * ManualOnly needs just the auto mode.
     */
    public enum DeviceCheckFocusSupport {
        None,
        Full,
        ManualOnly,
    }

    public enum DeviceSupportEncodeType {
        Auto,
        HEVC,
        AVC,
    }

    /**
     * Fixed English-US locale used to format camera ids and focus mode numbers, so %d produces the
     * same digits whatever the device locale is.
     */
    private static final Locale mLocaleRule = new Locale("en", "US");

    /**
     * Sum of probe results: it starts at 1, checkCameraAPI adds 1 and checkCamera2API adds 2 when
     * each finishes without an exception. Both succeeding gives 1+1+2 = 4, Camera2 alone gives 3,
     * and the legacy API alone gives 2.
     */
    protected int mCameraAPI = 1;
    /**
     * Cameras from both probes in probe order, legacy entries first; each entry's mCameraAPI tells
     * which API produced it.
     */
    protected ArrayList<CameraDeviceInfo> mDeviceList = new ArrayList<>();
    protected Activity mActivity = null;
    /**
     * One entry per tested sample rate, in the order 48000, 22050, 16000, 11025 and 8000 Hz,
     * filled by checkAudio.
     */
    protected ArrayList<AudioRecordDevInfo> mAudioDevList = new ArrayList<>();

    /**
     * Set by checkMediaCodec when any encoder lists the AVC or HEVC MIME type; they stay false if
     * the codec scan throws first.
     */
    protected boolean mbVideoEncAvc = false;
    protected boolean mbVideoEncHevc = false;
    protected DeviceLogger mLogger = null;

    protected DeviceSupportEncodeType mSelectedEncodeType = DeviceSupportEncodeType.AVC;
    private int mIFrameInt = DEFAULT_IFRAME_INTERVAL;

    public void setEncodeType(DeviceSupportEncodeType eType){
        mSelectedEncodeType = eType;
    }
    public DeviceSupportEncodeType getEncodeType(){
        return mSelectedEncodeType;
    }

    public int getIFrameInterval(){ return mIFrameInt;}

    /**
     * A null activity skips probing and tracing, leaving all lists empty and mCameraAPI at 1; the
     * board check runs either way.
     */
    public DeviceCheckerBase(Activity activity, DeviceLogger logger) {
        mActivity = activity;
        mLogger = logger;
        if( activity != null ){
            // Passing null keeps the activity just stored, which checkCamera2API needs to reach
            // the camera service.
            makeDevicdeInfo(null);
            traceAllInfo();
        }
        if( Build.BOARD.compareTo("Kirin970") == 0){
            mIFrameInt = 60000;
        }
    }

    /**
     * A non-null argument replaces the stored activity before the Camera2 probe uses it. The lists
     * are appended to without being cleared, so a second call adds another set of entries and
     * raises mCameraAPI again.
     */
    protected void makeDevicdeInfo(Activity activity) {
        if (activity != null) {
            mActivity = activity;
        }
        checkCameraAPI();
        checkCamera2API();

        checkAudio();
        checkMediaCodec();
    }


    private void putLog(String msg) {
        if (mLogger != null) {
            mLogger.putDeviceLog(msg);
        }
    }

    /**
     * Does nothing without a logger; otherwise it logs legacy cameras, then Camera2 cameras, then
     * the supported sample rates, between banner lines.
     */
    private void traceAllInfo() {
        if (mLogger == null) {
            return;
        }

        putLog("===== DeviceChcker:Device Infomation ====");
        putLog("Camera API >>>>");
        for (CameraDeviceInfo info : mDeviceList) {
            if (info.mCameraAPI == 1) {
                info.putInfoLog(mLogger);
            }
        }

        putLog("Camera2 API >>>>");
        for (CameraDeviceInfo info : mDeviceList) {
            if (info.mCameraAPI == 2) {
                info.putInfoLog(mLogger);
            }
        }
        putLog("Audio Recorder -");
        for (AudioRecordDevInfo info : mAudioDevList) {
            info.putInfoLog(mLogger);
        }
        putLog("========================================");
    }

    /**
     * Any exception ends the scan after printing its stack trace, keeping whatever flags were
     * already set.
     */
    private void checkMediaCodec() {
        try {
            MediaCodecList mlist = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] infos = mlist.getCodecInfos();
            for (MediaCodecInfo info : infos) {
                // Only encoders count; a decoder-only AVC entry sets no flag.
                if (info.isEncoder()) {
                    String[] types = info.getSupportedTypes();
                    for (String type : types) {
                        if (type.compareTo(MediaFormat.MIMETYPE_VIDEO_AVC) == 0) {
                            mbVideoEncAvc = true;
                        }
                        else if( type.compareTo(MediaFormat.MIMETYPE_VIDEO_HEVC) == 0 ){
                            mbVideoEncHevc = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner non-static class, so instances are created from a checker instance; its fields are
     * written directly by the probe methods and by subclasses.
     */
    public class CameraDeviceInfo {
        /**
         * CAMERA_FACE_OUT equals the default of mInOut, so an entry whose facing is never assigned
         * counts as Out.
         */
        public final static int CAMERA_FACE_OUT = 0x00;
        public final static int CAMERA_FACE_IN = 0x01;
        public final static int CAMERA_FACE_EXT = 0x02;
        public int mCameraAPI;
        public int mInOut = 0;
        public String mCameraId = "";
        public ArrayList<Size> mSizeList = new ArrayList<>();
        public ArrayList<FrameRates> mFPSList = new ArrayList<>();
        /**
         * Non-empty when the camera offers continuous autofocus, holding the mode name under
         * Camera or the mode number under Camera2; empty means not offered.
         */
        String mFocusAuto = "";
        /**
         * Non-empty only for back-facing cameras that offer the auto focus mode; getSupportFocus
         * reads it as manual focus support.
         */
        String mFocusMan = "";

        public void putInfoLog(DeviceLogger logger) {
            // Any facing other than Out, including external, is logged as In.
            logger.putDeviceLog(String.format("camera position: %s", (this.mInOut == CAMERA_FACE_OUT ? "Out" : "In")));
            logger.putDeviceLog("Capture Size:");
            for (Size size : this.mSizeList) {
                logger.putDeviceLog(String.format(" %d x %d", size.getWidth(), size.getHeight()));
            }
            logger.putDeviceLog("Frame Rate:");
            int idx=0;
            for (FrameRates frameRates : this.mFPSList) {
                logger.putDeviceLog(String.format(" %ffps - %ffps", frameRates.min(), frameRates.max()));
                Log.d("stc",String.format("******* api=%d fr[%d] = %f - %f", this.mCameraAPI, idx, frameRates.min(), frameRates.max()));
                idx++;
            }
            // Debug output to the system log under tag stc, showing the index chosen for each
            // requested rate from 30 down to 1 fps.
            Log.d("stc",String.format("******* fr 30 -> pos=%d", this.getSupportFrameRatePosition(30)));
            Log.d("stc",String.format("******* fr 25 -> pos=%d", this.getSupportFrameRatePosition(25)));
            Log.d("stc",String.format("******* fr 15 -> pos=%d", this.getSupportFrameRatePosition(15)));
            Log.d("stc",String.format("******* fr 10 -> pos=%d", this.getSupportFrameRatePosition(10)));
            Log.d("stc",String.format("******* fr 5 -> pos=%d", this.getSupportFrameRatePosition(5)));
            Log.d("stc",String.format("******* fr 4 -> pos=%d", this.getSupportFrameRatePosition(4)));
            Log.d("stc",String.format("******* fr 3 -> pos=%d", this.getSupportFrameRatePosition(3)));
            Log.d("stc",String.format("******* fr 2 -> pos=%d", this.getSupportFrameRatePosition(2)));
            Log.d("stc",String.format("******* fr 1 -> pos=%d", this.getSupportFrameRatePosition(1)));
        }

        /**
         * Highest upper bound among the ranges, or 0 for an empty list.
         */
        public double getFramerateMax(){
            double val = 0;
            for (FrameRates frameRates : this.mFPSList) {
                if( frameRates.mMaxRate > val ){
                    val = frameRates.mMaxRate;
                }
            }
            return val;
        }

        public double getFramerateMin(){
            // Starts at 30, so an empty list returns 30 and lower bounds above 30 are never
            // reported; ranges [60,60] alone give 30.
            double val = 30;
            for (FrameRates frameRates : this.mFPSList) {
                if( frameRates.mMinRate < val ){
                    val = frameRates.mMinRate;
                }
            }
            return val;
        }

        public Size[] getCaptureSize() {
            Size[] list = new Size[mSizeList.size()];
            mSizeList.toArray(list);
            return list;
        }

        public DeviceCheckFocusSupport getSupportFocus() {
            DeviceCheckFocusSupport ret = DeviceCheckFocusSupport.None;

            // Both modes present gives Full and only the manual mode gives ManualOnly; continuous
            // mode alone still gives None.
            if (!((this.mFocusAuto.isEmpty()) || (this.mFocusMan.isEmpty()))) {
                ret = DeviceCheckFocusSupport.Full;
            } else if (!this.mFocusMan.isEmpty()) {
                ret = DeviceCheckFocusSupport.ManualOnly;
            }
            return ret;
        }

        /**
         * Returns the index of an exact match if one exists. Otherwise it returns a candidate that
         * covers the request in both dimensions, else the widest landscape entry (the first one on
         * ties), else -1 when the list is empty or has no landscape size. Example: for sizes
         * 3840x2160, 1920x1080, 1600x900 and a request of 1280x720, index 0 becomes the base,
         * index 1 beats it with smaller excess both ways, index 2 beats that, and 2 is returned.
         */
        int getSupportSizePosition( int sizeW, int sizeH){
            boolean bFound = false;
            int targetWIdx = -1;
            int landscapeIdx = -1;
            Size maxLandscapeSize = new Size(0,0); //最大横長サイズ

            for( int idx=0; idx < this.mSizeList.size(); idx++){

                // Tracks the widest landscape size seen, used as the fallback when no candidate is
                // found.
                if(    (this.mSizeList.get(idx).getWidth() > this.mSizeList.get(idx).getHeight())
                        && ( this.mSizeList.get(idx).getWidth() > maxLandscapeSize.getWidth()) ){
                    maxLandscapeSize = this.mSizeList.get(idx);
                    landscapeIdx = idx;
                }

                if( (this.mSizeList.get(idx).getWidth() == sizeW) && (this.mSizeList.get(idx).getHeight() == sizeH)){
                    targetWIdx = idx;
                    bFound = true;
                    break;
                }
                else{
                    // The first non-matching entry becomes the comparison base but does not count
                    // as found on its own.
                    if( targetWIdx < 0 ){
                        targetWIdx = idx;
                    }
                    else{
                        // A later entry wins only if it covers the request in both dimensions and
                        // exceeds it by strictly less than the current candidate does, in both
                        // height and width.
                        if( (this.mSizeList.get(idx).getHeight() >= sizeH)
                                && ( this.mSizeList.get(idx).getHeight()-sizeH < this.mSizeList.get(targetWIdx).getHeight()-sizeH)
                                && (this.mSizeList.get(idx).getWidth() >= sizeW)
                                && ( this.mSizeList.get(idx).getWidth()-sizeW < this.mSizeList.get(targetWIdx).getWidth()-sizeW)){
                            targetWIdx = idx;
                            bFound = true;
                        }
                    }
                }
            }

            if( !bFound ){
                // landscape が優先。
                return landscapeIdx;
            }

            return targetWIdx;
        }

        /**
         * Returns the index of a fixed range equal to the request, else a range picked by the
         * lower-bound rules below, else the range with the highest positive lower bound; an empty
         * list gives -1. Example for 25 fps over [15,15], [24,30], [30,30]: index 1 is taken
         * because its lower bound is 1 below the request, and [30,30] does not replace it, so 1 is
         * returned.
         */
        int getSupportFrameRatePosition( double frameRate ){
            int targetIdx = -1;
            double maxRate = 0;
            int maxRateIdx = -1;

            for( int idx=0; idx < this.mFPSList.size(); idx++){
                // The strict comparison keeps the first range with the highest lower bound; ranges
                // with a lower bound of 0 are never recorded.
                if( maxRate < this.mFPSList.get(idx).min()){
                    maxRate = this.mFPSList.get(idx).min();
                    maxRateIdx = idx;
                }
                if( (this.mFPSList.get(idx).min() == frameRate) && (this.mFPSList.get(idx).max() == frameRate)){
                    targetIdx = idx;
                    break;
                }
                else{
                    if( targetIdx < 0 ){
                        double val = this.mFPSList.get(idx).min()-frameRate;
                        if(    ( this.mFPSList.get(idx).min() >= frameRate ) // 要求fpsを包含している場合優先
                                || (val == -1 ) ){                           // 下限が要求fpsより1小さい場合も許容とみなす。
                            targetIdx = idx;
                        }
                    }
                    else{
                        // Both differences are lower bound minus request; a candidate 1 below the
                        // request can be replaced only by another such range, never by one above
                        // the request.
                        double compbase = this.mFPSList.get(targetIdx).min()-frameRate;
                        double compar   = this.mFPSList.get(idx).min()-frameRate;
                        if(     ( (compar >= 0) && (compbase>compar) ) // 要求fps(固定)以下で対象のfps下限に近接している場合に優先。
                                || (compar == -1 ) ){                         // 下限が要求fpsより1小さい場合も許容とみなす。
                            targetIdx = idx;
                        }
                    }
                }
            }
            // No range qualified, so fall back to the one with the highest lower bound, for
            // example [30,30] for a request of 60.
            if( targetIdx < 0 ){
                targetIdx = maxRateIdx;
            }
            return targetIdx;
        }
    }

    /**
     * Frame-rate range in frames per second; the legacy probe stores integer-divided values, and
     * Camera2 stores its range bounds as given.
     */
    public class FrameRates {
        double mMinRate = 0;
        double mMaxRate = 0;

        public FrameRates(double minFr, double maxFr) {
            mMinRate = minFr;
            mMaxRate = maxFr;
        }

        /**
         * True for a fixed rate such as [30,30].
         */
        public boolean isFixedRate() {
            return (mMinRate == mMaxRate);
        }

        public double min() {
            return mMinRate;
        }

        public double max() {
            return mMaxRate;
        }
    }


    /**
     * Sample rate with a flag that checkAudio sets when the recorder accepts that rate for 16-bit
     * PCM on the default input channel.
     */
    public class AudioRecordDevInfo {
        public AudioRecordDevInfo(int sampleRate) {
            mSampleRate = sampleRate;
        }

        public int mSampleRate = 0;
        public boolean mSupport = false;

        public void putInfoLog(DeviceLogger logger) {
            // Unsupported rates are not logged.
            if (mSupport) {
                logger.putDeviceLog(String.format(" %dHz", mSampleRate));
            }
        }
    }

    /**
     * Returns the first entry for the given API in list order, or null when none was probed.
     */
    public CameraDeviceInfo getDeviceInfo(int api) {
        for (CameraDeviceInfo info : mDeviceList) {
            if (info.mCameraAPI == api) {
                return info;
            }
        }
        return null;
    }

    /**
     * Includes unsupported rates too; callers check mSupport on each entry.
     */
    public AudioRecordDevInfo[] getAudioSampleList() {
        AudioRecordDevInfo[] ary = new AudioRecordDevInfo[mAudioDevList.size()];
        mAudioDevList.toArray(ary);
        return ary;
    }

    private void checkAudio() {
        mAudioDevList.add(new AudioRecordDevInfo(48000));
        mAudioDevList.add(new AudioRecordDevInfo(22050));
        mAudioDevList.add(new AudioRecordDevInfo(16000));
        mAudioDevList.add(new AudioRecordDevInfo(11025));
        mAudioDevList.add(new AudioRecordDevInfo(8000));

        for (int idx = 0; idx < mAudioDevList.size(); idx++) {
            // A rate counts as supported whenever getMinBufferSize returns anything other than
            // ERROR_BAD_VALUE.
            if (AudioRecord.getMinBufferSize(mAudioDevList.get(idx).mSampleRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT) != AudioRecord.ERROR_BAD_VALUE) {
                mAudioDevList.get(idx).mSupport = true;
            }
        }
    }

    public DeviceLogger getLogger() {
        return mLogger;
    }

    /**
     * Any exception stops the probe and releases the camera being read. Cameras already added
     * stay listed and mCameraAPI is not incremented.
     */
    private void checkCameraAPI() {
        // Declared outside the try block so the catch can release a camera opened before the
        // failure.
        Camera camera = null;
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int camIdxMax = Camera.getNumberOfCameras();
            for (int camIdx = 0; camIdx < camIdxMax; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);

                CameraDeviceInfo info = new CameraDeviceInfo();
                info.mCameraAPI = 1;
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    info.mInOut = CameraDeviceInfo.CAMERA_FACE_OUT;
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    info.mInOut = CameraDeviceInfo.CAMERA_FACE_IN;
                } else {
                    info.mInOut = CameraDeviceInfo.CAMERA_FACE_EXT;
                }
                info.mCameraId = String.format(mLocaleRule, "%d", camIdx);

                // The camera is opened only to read its parameters and is released before the next
                // index, so at most one is held at a time.
                camera = Camera.open(camIdx);

                Camera.Parameters param = camera.getParameters();

                List<Camera.Size> list = param.getSupportedVideoSizes();
                // Without a separate video size list, video uses the preview sizes.
                if (list == null) {
                    list = param.getSupportedPreviewSizes();
                }
                for (int idx = 0; idx < list.size(); idx++) {
                    info.mSizeList.add(new Size(list.get(idx).width, list.get(idx).height));
                }

                List<int[]> rates = param.getSupportedPreviewFpsRange();
                for (int idx = 0; idx < rates.size(); idx++) {
                    // Legacy ranges are scaled by 1000, so integer division turns 30000 into 30
                    // and 7500 into 7.
                    info.mFPSList.add(new FrameRates(rates.get(idx)[0] / 1000, rates.get(idx)[1] / 1000));
                }

                List<String> mode = param.getSupportedFocusModes();
                for (int idx = 0; idx < mode.size(); idx++) {
                    if (mode.get(idx).compareTo(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) == 0) {
                        info.mFocusAuto = mode.get(idx);
                    }
                    // Auto focus counts as manual support only for back-facing cameras.
                    if ((info.mInOut == CameraDeviceInfo.CAMERA_FACE_OUT) && (mode.get(idx).compareTo(Camera.Parameters.FOCUS_MODE_AUTO) == 0)) {
                        info.mFocusMan = mode.get(idx);
                    }
                }

                camera.release();
                camera = null;
                mDeviceList.add(info);
            }
            // Reached only when every camera was read without an exception.
            mCameraAPI++;
        } catch (Exception ex) {
            if (camera != null) {
                camera.release();
            }
        }
    }


    private void checkCamera2API() {
        try {
            // The camera service comes from the stored activity; a null activity or any failure
            // below goes to the empty catch, keeping entries already added and leaving mCameraAPI
            // unchanged.
            CameraManager cameraManager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cameraManager.getCameraIdList()) {
                CameraDeviceInfo info = new CameraDeviceInfo();
                info.mCameraAPI = 2;
                info.mCameraId = id;

                CameraCharacteristics chara = cameraManager.getCameraCharacteristics(id);
                if (chara.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    info.mInOut = CameraDeviceInfo.CAMERA_FACE_OUT;
                } else if (chara.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    info.mInOut = CameraDeviceInfo.CAMERA_FACE_IN;
                } else if (chara.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                    info.mInOut = CameraDeviceInfo.CAMERA_FACE_EXT;
                }

                StreamConfigurationMap map = chara.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                int[] formats = map.getOutputFormats();

                // Only YUV_420_888 output sizes are recorded, and the loop stops once that format
                // is found.
                for (int formatIdx = 0; formatIdx < formats.length; formatIdx++) {
                    if (formats[formatIdx] == ImageFormat.YUV_420_888) {
                        Size[] sizes = map.getOutputSizes(formats[formatIdx]);
                        for (int sizeIdx = 0; sizeIdx < sizes.length; sizeIdx++) {
                            info.mSizeList.add(new Size(sizes[sizeIdx].getWidth(), sizes[sizeIdx].getHeight()));
                        }
                        break;
                    }
                }

                Range<Integer> range[] = chara.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                for( int idx = 0; idx < range.length; idx++ ){
                    // Camera2 ranges are already in frames per second and are stored without
                    // scaling.
                    info.mFPSList.add(new FrameRates(range[idx].getLower(), range[idx].getUpper()));
                }

                int mods[] = chara.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                for( int idx=0; idx< mods.length;idx++){
                    // The mode number is stored as text, and getSupportFocus only tests it for
                    // emptiness.
                    if( mods[idx] == CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE ){
                        info.mFocusAuto = String.format(mLocaleRule, "%d", mods[idx]);
                    }
                    if( (info.mInOut == CameraDeviceInfo.CAMERA_FACE_OUT)
                            && (mods[idx] == CameraCharacteristics.CONTROL_AF_MODE_AUTO )){
                        info.mFocusMan = String.format(mLocaleRule, "%d", mods[idx]);
                    }
                }
                mDeviceList.add(info);
            }
            mCameraAPI += 2;
        } catch (Exception ex) {

        }
    }

    /**
     * 要求解像度、fpsを含むカメラデバイス情報を返す、なければnull
     */
    public CameraDeviceInfo getSupportCameraDevice(int cameraApi, int position, int vWidth, int vHeight, double fps) {
        // Only the first entry with a matching API and facing is tested; if it fails on size or
        // rate, the search stops and null is returned even if later entries would match.
        for (CameraDeviceInfo info : mDeviceList) {
            if ((info.mCameraAPI == cameraApi) && (info.mInOut == position)) {
                // Both position lookups have fallbacks, so these fail only for an empty list, a
                // list with no landscape size, or ranges without a positive lower bound.
                boolean fpsSupported = info.getSupportFrameRatePosition(fps) >= 0;
                boolean sizeSupported = info.getSupportSizePosition(vWidth, vHeight) >= 0;

                if (sizeSupported && fpsSupported) {
                    return info;
                }
                break;
            }
        }
        return null;
    }

    /**
     * 対応可能API を返す
     */
    public int getCameraAPI() {
        // The value is the probe sum described at mCameraAPI, from 1 to 4 for one probe run,
        // rather than a single API number.
        return mCameraAPI;
    }

    /**
     * 推奨APIを返す
     *
     * Camera API優先、不可の場合Camera2 APIを返す。
     * ３０FPS、FullHD対応の場合対応。
     * ただし、SOT31 の場合はCAMERA1固定とする。
     *
     * @return 1: Camera API
     *         2: Camera2 API
     *         4: USB Camera API
     */
    public int getRecommendCameraAPI() {
        // A device whose model is SOT31 gets 1 without checks. Otherwise the answer is 1 when the
        // legacy API scores all four bits (15), 2 when only Camera2 does, and 1 again when neither
        // does. Example: legacy cameras missing 1920x1080 on the front score 7, so a Camera2 score
        // of 15 gives 2.
        int ret = 1;
        int cam2Sup = 0;
        int cam1Sup = 0;
        if (Build.MODEL.compareTo("SOT31") == 0) {
            ret = 1;
        } else {
            if (mCameraAPI >= 2) {
                cam2Sup = checkAPI(2);
            }
            // mCameraAPI never drops below its starting value of 1, so this branch runs on every
            // device except SOT31.
            if (mCameraAPI >= 1) {
                cam1Sup = checkAPI(1);
            }
            if (cam1Sup == 15) // Out / In [FullHD(FullHD in out) / 30FPS(fps in out)]
            {
                ret = 1;
            } else if (cam2Sup == 15) {
                ret = 2;
            }
        }
        return ret;
    }

    /**
     * True only when both a back and a front camera of this API offer a range whose lower bound is
     * at least 24 and below 30, such as [25,25]; an external camera counts as neither.
     */
    public boolean isPALSupport(int api){
        boolean bOutSup = false;
        boolean bInSup = false;
        for (CameraDeviceInfo info : mDeviceList) {
            if( info.mCameraAPI == api ){
                for( int idx=0; idx < info.mFPSList.size(); idx++ ){
                    // The last test stops setting flags once both are already true.
                    if( ((info.mFPSList.get(idx).min() >= 24) && (info.mFPSList.get(idx).min() < 30)) && ((bOutSup==false)||(bInSup==false))){
                        if( info.mInOut == CameraDeviceInfo.CAMERA_FACE_OUT ){
                            bOutSup = true;
                        }
                        if( info.mInOut == CameraDeviceInfo.CAMERA_FACE_IN ){
                            bInSup = true;
                        }
                    }
                }
            }
        }
        return ( bOutSup && bInSup );
    }

    /**
     * With several matching entries the last one wins, because the loop does not stop; no match
     * gives None.
     */
    public DeviceCheckFocusSupport getSupprtFocus(int api, int position) {
        DeviceCheckFocusSupport focus = DeviceCheckFocusSupport.None;
        for (CameraDeviceInfo info : mDeviceList) {
            if ((info.mCameraAPI == api) && (info.mInOut == position)) {
                focus = info.getSupportFocus();
            }
        }
        return focus;
    }

    /**
     * Mobile Switchに必要な Camera解像度、FPSの対応有無を返す。
     * @param api   1: Camera API
     *               2: Camera2 API
     *
     * @return  ビットの組み合わせ
     *          1: Out 30FPS
     *          2: In 30FPS
     *          4: Out FullHD
     *          8: In FullHD
     */
    private int checkAPI(int api) {
        int ret = 0;
        // Counts entries of this API, so only the first two are scored and a third camera of the
        // same API cannot add bits.
        int complete = 0;

        for (CameraDeviceInfo info : mDeviceList) {
            if (info.mCameraAPI == api) {
                for (int idxFPS = 0; idxFPS < info.mFPSList.size(); idxFPS++) {
                    // Only a lower bound of exactly 30 counts, so [15,30] does not set a 30 fps
                    // bit.
                    if (info.mFPSList.get(idxFPS).min() == 30) {
                        if (info.mInOut == CameraDeviceInfo.CAMERA_FACE_OUT) {
                            ret |= 1;
                        }
                        if (info.mInOut == CameraDeviceInfo.CAMERA_FACE_IN) {
                            ret |= 2;
                        }
                    }
                }
                for (int idSize = 0; idSize < info.mSizeList.size(); idSize++) {
                    Size size = info.mSizeList.get(idSize);
                    // Only exactly 1920x1080 counts; larger sizes do not set the FullHD bits.
                    if ((size.getWidth() == 1920) && (size.getHeight() == 1080)) {
                        if (info.mInOut == CameraDeviceInfo.CAMERA_FACE_OUT) {
                            ret |= 4;
                        }
                        if (info.mInOut == CameraDeviceInfo.CAMERA_FACE_IN) {
                            ret |= 8;
                        }
                    }
                }
                complete++;
            }
            if (complete >= 2) {
                break;
            }
        }
        return ret;
    }

    public boolean checkSupportEncodeType(DeviceSupportEncodeType eType){
        // Auto matches neither test, so it returns false.
        if(    ((eType == DeviceSupportEncodeType.HEVC) && mbVideoEncHevc)
            || ((eType == DeviceSupportEncodeType.AVC) && mbVideoEncAvc)){
            return true;
        }
        return false;
    }

}
