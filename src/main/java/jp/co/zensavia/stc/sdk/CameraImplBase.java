/*
 * Drives a MediaCodec surface encoder (AVC, or HEVC when mEncodeType is ENCODE_TYPE_HEVC) that
 * takes frames drawn with OpenGL ES from a camera texture and hands each encoded buffer to native
 * code through the recording stream's encode proxy. prepareEncoder configures the codec and marks
 * the stream as recording, then startEncoder runs encodeCameraToMpeg on a worker thread. That loop
 * creates the input surface and EGL context, starts the codec, then alternates draining output
 * with drawing one paced frame. Each drawn frame queues a timestamp in mTimestampList, which the
 * drain step pops for the matching output buffer. stopEncoder sets the state to idle, joins the
 * worker and stops the codec, and releaseEncoder frees the codec, GL and muxer objects.
 */
package jp.co.zensavia.stc.sdk;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * CameraImplBase<BR>
 */
public abstract class CameraImplBase extends CameraBase {
    protected static final boolean VERBOSE = false;
    private static final String TAG = "CameraImplement";

    /**
     * Values for mEncodeType: only ENCODE_TYPE_AVC selects mEncoderSet[0], and only
     * ENCODE_TYPE_HEVC switches the MIME type, so any other value encodes AVC but with the second
     * config.
     */
    public final static int ENCODE_TYPE_HEVC = 2;
    public final static int ENCODE_TYPE_AVC = 3;

    public enum CameraRotation {
        ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
    }

    /**
     * Per-codec tuning: mBrLockInt is the minimum ms between applied bitrate changes, and
     * mBrKeyInt is the ms since the last key frame after which a bitrate change also requests a
     * sync frame. With mKeyAuto 0, drainEncoder forces a key frame once more than mKeyInt seconds
     * have passed.
     */
    public class EncoderConfig {
        public int mBrLockInt = DEF_BR_BLOCK_INT;
        public int mBrKeyInt = DEF_PUT_IFRAME_INT;
        public int mKeyAuto;
        public int mKeyInt;

        public EncoderConfig() {
            mKeyInt = DEFAULT_IFRAME_INTERVAL;
            mKeyAuto = 0;
        }
    }

    protected int mEncodeType = 0;
    /**
     * Volatile because stopEncoder writes it on the caller's thread while the encode loop and
     * drainEncoder poll it on the worker thread.
     */
    protected volatile int mStreamState = STREAM_STATE_IDLE;
    protected static final int STREAM_STATE_IDLE = 0;
    protected static final int STREAM_STATE_RECORDING = 2;
    private static final int TBR_RESET_FRAME_CNT = 300;
    private static final int DEFAULT_IFRAME_INTERVAL = 10;
    private static final int DEF_BR_BLOCK_INT = 1000;
    private static final int DEF_MANUAL_IFRAME_INT = 10000;
    private static final int DEF_PUT_IFRAME_INT = 7000;

    private MediaFileWriter muxer = null;
    /**
     * Reusable copy of the current output buffer; it only grows, so a 40 000-byte frame after a 60
     * 000-byte one reuses the array.
     */
    private byte[] VideoData = null;
    protected long mDeffTime = 0;
    protected DrawerBase mDrawer = null;
    protected EGLContext mEGLContext = null;
    protected CameraRotation mCameraRotation = CameraRotation.ROTATION_0;
    private int mTrackIndex;
    protected boolean mEncRotation = false;

    /**
     * Held while a frame is paced, drawn and swapped, and while an output buffer is released back
     * to the codec.
     */
    public Object mLockEncode = new Object();
    private MediaCodec mEncoder = null;
    private MediaCodec.BufferInfo mBufferInfo = null;
    protected boolean mMuxerStarted = false;
    /**
     * Seconds, as written to KEY_I_FRAME_INTERVAL at the next prepareEncoder.
     */
    private int mIFrameInt = DEFAULT_IFRAME_INTERVAL;
    private long mLastFrameTime = 0;
    protected int encBitRate = 3000000;
    protected int TargetBitrate = 0;
    protected int mEncBitRate = 0;
    protected double mFrameRate = 30.0;
    protected final float[] mStMatrix = new float[16];
    protected final float[] mMvpMatrix = new float[16];
    protected float[] mMatrix = new float[32];
    protected int mFrameCnt = 0;
    protected Object mLock = new Object();
    protected boolean mIsRecordable = true;
    protected Surface mSurface;
    protected EGLBase mEgl = null;
    protected EGLBase.EglSurface mInputSurface = null;
    private final int mFrameSyncCnt = TBR_RESET_FRAME_CNT;

    private Thread mRecordingThread = null;
    /**
     * FIFO of capture times: one entry is added per drawn frame and the head is taken per
     * non-config output buffer, so the pairing holds only while the codec emits one output per
     * input, in order.
     */
    private ArrayList<Long> mTimestampList = new ArrayList<>();
    private int mTimestampOffset = 0;
    protected CameraStreamBase mRecordingStream = null;
    protected int mTextureID;
    /**
     * Column-major matrix mapping texture y to 1 - y and leaving x alone, so (0.3, 0.2) becomes
     * (0.3, 0.8).
     */
    private float[] mOutMatrix = {   //上下反転
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f
    };
    /**
     * Wall-clock ms of the last bitrate change that passed the mBrLockInt throttle.
     */
    protected long preTBRsetTime;
    /**
     * Last requested kbps, reapplied with force by drainEncoder to obtain periodic key frames.
     */
    protected int setTBRorg;
    /**
     * Sample count and kbps sum for getBitrateAvg, fed by prepareEncoder and setTargetBitrateCore
     * and cleared by startEncoder and getBitrateAvg.
     */
    private int mBRLogCnt = 0;
    private int mBRLogBR = 0;
    private int mDefTBR = 3000000;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private CameraRenderer mDrawRender = new CameraRenderer();
    /**
     * Slot 0 serves AVC (mode 1 in setEncoderConfig), slot 1 every other type.
     */
    EncoderConfig mEncoderSet[] = new EncoderConfig[2];
    protected boolean mZoomFitMode = false;
    /**
     * Signed ms left over from the previous pacing step, added to the next wait.
     */
    long preSleeptime = 0;
    int encodeframeCounter = 0;
    /**
     * elapsedRealtime of the last key frame; 0 means none since the encode loop began, which makes
     * the first elapsed check true.
     */
    long preKeyFrameTime = 0;
    long farstKeyframeTime = 0;
    /**
     * Armed by the first codec-config buffer; 3.5 s later drainEncoder requests one extra key
     * frame and clears it.
     */
    boolean isSecondKeyframeSend = false;

    /**
     * Values of 10 or less fall back to getIFrameInterval: 60 s when mKeyAuto is 0, otherwise
     * mKeyInt of the active config. mIFrameInt keeps seconds, as the codec's interval key counts.
     */
    public void setIFrameInterval(int ms) {
        // Integer division: 2500 gives 2 and 11 to 999 give 0.
        if (ms <= DEFAULT_IFRAME_INTERVAL) {
            mIFrameInt = getIFrameInterval();
        } else {
            mIFrameInt = ms / 1000;
        }
    }

    /**
     * Result is in seconds, taken from the config slot that matches mEncodeType.
     */
    protected int getIFrameInterval(){
        if ( mEncodeType == ENCODE_TYPE_AVC ){
            if ( mEncoderSet[ 0 ].mKeyAuto == 0 ){
                return 60;
            }
            return mEncoderSet[ 0 ].mKeyInt;
        } else {
            if ( mEncoderSet[ 1 ].mKeyAuto == 0 ){
                return 60;
            }
            return mEncoderSet[ 1 ].mKeyInt;
        }

    }
    public void setEncodeType( int et ){
        mEncodeType = et;
        // The running codec keeps its MIME type until the next prepareEncoder.
        if ( mRecordingStream != null ){
            mRecordingStream.setEncodeType( mEncodeType );
        }
    }

    /**
     * Both config slots start with mKeyInt 10, mKeyAuto 0, mBrLockInt 1000 and mBrKeyInt 7000.
     */
    public CameraImplBase(int encType, boolean zoomfitmode) {
        mEncodeType = encType;
        mBackgroundThread = new HandlerThread("BackgroundThread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        mEncoderSet[ 0 ] = new EncoderConfig();
        mEncoderSet[ 1 ] = new EncoderConfig();
        mZoomFitMode = zoomfitmode;
    }

    /**
     * Blocks until the encode loop ends, then rethrows anything that escaped it.
     */
    public void encodeCameraToMp4() throws Throwable {
        CameraToMpegWrapper.runTest(this);
    }

    /**
     * Expects prepareEncoder to have configured mEncoder; the thread runs until mStreamState
     * leaves recording. A live thread makes a second call a no-op. Clearing the log afterwards
     * drops the sample prepareEncoder added, so getBitrateAvg counts only later bitrate changes.
     */
    protected void startEncoder() {
        if (mRecordingThread != null) {
            if (mRecordingThread.isAlive()) {
                return;
            }
        }
        mRecordingThread = new Thread() {
            @Override
            public void run() {
                try {
                    encodeCameraToMp4();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
        mRecordingThread.start();
        mBRLogBR = 0;
        mBRLogCnt = 0;
    }

    protected void stopEncoder() {
        Log.i(  "stc", String.format( "=== stopEncoder! (satus=%d)", mStreamState ));

        // Setting idle before the join lets the loop and drainEncoder exit. Joining the outer
        // thread also waits for the inner one, because encodeCameraToMp4 joins it, so the codec is
        // not stopped while the loop still uses it.
        if (mStreamState == STREAM_STATE_RECORDING) {
            mStreamState = STREAM_STATE_IDLE;
            if (mRecordingThread != null) {
                try {
                    mRecordingThread.join();
                    mRecordingThread = null;
                } catch (InterruptedException e) {
                }
            }
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * bitrate is in bps, as passed to KEY_BIT_RATE. The codec frame rate comes from mSTCFramerate
     * cast to int (29.97 gives 29), while fr only sets the first frame's delay in the encode loop.
     */
    protected void prepareEncoder(int width, int height, int bitrate, double fr) {
        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        int col_fmt = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        Log.i(  "stc",
                String.format(  "=== prepareEncoder:width=%d height=%d bitrate=%d fr=%f mIFrameInt=%d",
                        width, height, bitrate, fr, mIFrameInt ) );

        // Tears down any previous session so that only one codec, surface and EGL context exist at
        // a time.
        stopEncoder();
        releaseEncoder();

        mBufferInfo = new MediaCodec.BufferInfo();
        mFrameRate = fr;
        if ( mEncodeType == ENCODE_TYPE_HEVC ){
            mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
        }
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger( MediaFormat.KEY_COLOR_FORMAT, col_fmt );
        format.setInteger( MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger( MediaFormat.KEY_FRAME_RATE, (int) mSTCFramerate );
        format.setInteger( MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInt );

        try {
            mEncoder = MediaCodec.createEncoderByType( mimeType );
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // On IOException the state stays idle from stopEncoder and mEncoder is left null, so
            // startEncoder's loop fails at once.
            mStreamState = STREAM_STATE_RECORDING;
        } catch (IOException e) {
            releaseEncoder();
            e.printStackTrace();
        }
        mTrackIndex = -1;
        mMuxerStarted = false;

        mBRLogCnt++;
        // Logged in kbps: 2,097,152 bps adds 2048.
        mBRLogBR += bitrate / 1024;
    }

    /**
     * The drawer and window surface are released before the EGL base that created them, and the
     * muxer is stopped last.
     */
    protected void releaseEncoder() {
        Log.i( "stc", String.format( "=== releaseEncoder" ));
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mDrawer != null) {
            mDrawer.release();
            mDrawer = null;
        }
        if (mEgl != null) {
            mEgl.release();
            mEgl = null;
        }
        if (muxer != null) {
            muxer.stop();
            muxer = null;
        }
    }

    /**
     * Mean kbps since the last call, then the log is cleared; samples 2000 and 3000 give 2500, and
     * no samples give 0.
     */
    public int getBitrateAvg(){
        double bravg = 0;
        if ( mBRLogCnt > 0 ){
            bravg = (double)mBRLogBR / mBRLogCnt;
        }
        mBRLogCnt = 0;
        mBRLogBR = 0;
        return (int)bravg;
    }

    /**
     * brk is kbps, scaled by 1024: 2048 becomes 2,097,152 bps.
     */
    public void setTargetBitrate(int brk) {
        setTargetBitrateCore(brk, false);
    }
    /**
     * The fields and the log are updated even when the codec is not touched, so a throttled value
     * is still reported and reused by the next forced call.
     */
    private void setTargetBitrateCore(int brk, boolean force) {
        mBRLogCnt++;
        mBRLogBR += brk;
        int bitrate = brk * 1024;
        TargetBitrate = bitrate;
        this.mEncBitRate = bitrate;
        encBitRate = this.mEncBitRate;
        setTBRorg = brk;
        if (mStreamState == STREAM_STATE_RECORDING)  //起動中
        {
            int brLockInt = 0;
            int brKeyInt = 0;
            if ( mEncodeType == ENCODE_TYPE_AVC ) {
                brLockInt = mEncoderSet[ 0 ].mBrLockInt;
                brKeyInt = mEncoderSet[ 0 ].mBrKeyInt;
            } else {
                brLockInt = mEncoderSet[ 1 ].mBrLockInt;
                brKeyInt = mEncoderSet[ 1 ].mBrKeyInt;
            }
            if ( brLockInt > 0 ) {
                // With mBrLockInt 1000 and the last change 400 ms ago, the call returns and the
                // codec keeps its old bitrate; this throttle also applies to forced calls.
                if ( (System.currentTimeMillis() - preTBRsetTime) < brLockInt )  //再設定不可
                {
                    return;
                }
            }

            // Updated even when mEncoder is null, which restarts the throttle window.
            preTBRsetTime = System.currentTimeMillis();

            if ( mEncoder != null){

                Bundle videoParamBundle = new Bundle();
                if (( brKeyInt > 0 ) || force ){
                    // With the default 7000 ms, a change 8 s after the last key frame also
                    // requests a sync frame, while one after 3 s only changes the bitrate. Because
                    // preKeyFrameTime is 0 at loop start, the first change after start always
                    // qualifies.
                    if (( SystemClock.elapsedRealtime() - preKeyFrameTime ) > brKeyInt) {
                        videoParamBundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    }
                }
                videoParamBundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, TargetBitrate );
                mEncoder.setParameters(videoParamBundle);
            }
        }
    }

    /**
     * Budget per frame is int(1000 / mSTCFramerate), 33 ms at 30 fps. Waits of 11 ms or less are
     * not slept but carried into the next frame: elapsed 25 carries 8, then elapsed 20 gives 33 -
     * 20 + 8 = 21, which is slept, and the carry resets. Overruns carry a negative value that
     * shortens the next wait.
     */
    private void waitTillNextFrameTime(){

        int sleepPerFrame = (int) (1000 / mSTCFramerate);  //fps
        long elapsed = SystemClock.elapsedRealtime() - mLastFrameTime;
        long waitTime = ( (long) sleepPerFrame - elapsed ) + preSleeptime;
        if ( waitTime > 11){
            preSleeptime = 0;
            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
            }
        } else if ( waitTime > 0 ){
            preSleeptime = waitTime;
        } else
        {
            preSleeptime = waitTime;
        }
        // Taken after the sleep, so the next elapsed time excludes it.
        mLastFrameTime = SystemClock.elapsedRealtime();
    }

    private void encodeCameraToMpeg() {
        try {
            mFrameCnt = 0;
            mTimestampList.clear();
            preKeyFrameTime = 0;
            // MediaCodec requires the input surface to be created after configure and before
            // start; the EGL surface wraps it and is made current before makeDrawer so the
            // drawer's GL objects are made on it.
            mSurface = mEncoder.createInputSurface();
            mEgl = new EGLBase(mEGLContext, false, mIsRecordable);
            mInputSurface = mEgl.createFromSurface(mSurface);
            mEncoder.start();
            mInputSurface.makeCurrent();
            mDrawer = makeDrawer();
            updateCameraRotation();

            Matrix.setIdentityM(mMvpMatrix, 0);
            mDrawRender.drawFrame( mDrawer,mMvpMatrix, mCameraSize, mSTCSize, mCameraSize,mZoomFitMode );
            // Placed one frame in the future, so the first wait is about two frame budgets: at fr
            // 30, elapsed starts near -33 and waitTime near 66 ms.
            mLastFrameTime = SystemClock.elapsedRealtime() + (int) (1000 / mFrameRate);

            mDrawer.setMatrix(mMvpMatrix, 0);
            float outMatrix[] = new float[16];
            // With mEncRotation, flip, 180° turn about z and the -1,-1 shift combine to map (x, y)
            // to (1 - x, y), a horizontal mirror; (0.25, 0.8) becomes (0.75, 0.8). Without the
            // shift, x would land in [-1, 0].
            if ( mEncRotation ){
                System.arraycopy(mOutMatrix, 0, outMatrix, 0, 16);
                Matrix.rotateM(outMatrix, 0, 180, 0, 0, 1);
                Matrix.translateM(outMatrix,0,-1,-1,0);  //必要
            } else {
                System.arraycopy(mOutMatrix, 0, outMatrix, 0, 16);
            }

            while (mStreamState == STREAM_STATE_RECORDING) {
                // Draining before each draw keeps output from backing up; only -1 ends the loop,
                // while 0 (null buffer or index error) lets it continue.
                if (drainEncoder(false) < 0) {
                    Log.w(  "stc", String.format("===== encode error.(state=%d)",mStreamState));
                    return;
                }
                // drainEncoder can take up to the dequeue timeout, during which stopEncoder may
                // have switched the state.
                if (mStreamState != STREAM_STATE_RECORDING) {
                    return;
                }
                mInputSurface.makeCurrent();
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f); // Set the back
                                                             // frame color to
                                                             // black
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); // Clear the color
                                                            // buffer set above.
                synchronized (mLockEncode) {

                    // Pacing comes before the timestamp, so each entry records when the frame is
                    // actually drawn.
                    waitTillNextFrameTime();

                    mDrawer.draw(mTextureID, outMatrix ,null );
                    synchronized( mTimestampList ) {
                        // Added before swap submits the frame, so the entry already exists when
                        // the codec emits that frame's output.
                        mTimestampList.add( getPTSUs() + mTimestampOffset);
                    }
                    mInputSurface.swap();
                }
                mFrameCnt--;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 after a normal pass, 0 on a null output buffer or IndexOutOfBoundsException, and
     * -1 on any other exception. Without endOfStream it leaves on the first empty dequeue, so each
     * call handles only the output ready now.
     */
    private int drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        try {
            while (true && (mStreamState != STREAM_STATE_IDLE)) {
                // Timeout in microseconds: waits at most 10 ms.
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
                if ( encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break; // out of while
                    }
                } else if ( encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // output buffers are fetched by index below
                } else if ( encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added and the muxer started only when a muxer exists; otherwise
                    // output goes only to native code.
                    if (muxer != null) {
                        MediaFormat newFormat = mEncoder.getOutputFormat();
                        mTrackIndex = muxer.addTrack(newFormat);
                        muxer.start();
                    }
                } else if ( encoderStatus < 0) {
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer encodedData = mEncoder.getOutputBuffer(encoderStatus);
                    if (encodedData == null) {
                        return 0;
                    }
                    if ( muxer != null) {
                        muxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    }

                    if (( VideoData == null) || ( VideoData.length < mBufferInfo.size ) ){
                        VideoData = new byte[ mBufferInfo.size ];
                    }
                    encodedData.get(VideoData, 0, mBufferInfo.size);

                    // Released only after the bytes are copied into VideoData and the muxer has
                    // written them.
                    synchronized (mLockEncode) {
                        mEncoder.releaseOutputBuffer(encoderStatus, false);
                    }

                    long pt = 0;
                    // When no timestamp is queued, the current clock plus offset is used instead.
                    if ( mTimestampList.size() == 0 ){
                        pt = getPTSUs() + mTimestampOffset;
                    } else {
                        pt = mTimestampList.get( 0 );
                    }
                    // Codec-config data is sent with type 3 and keeps the queued timestamp, since
                    // it matches no drawn frame.
                    if (( mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG ) > 0 ){
                        Log.i(  "stc", String.format(   "===== doMediaCodecEncoding config frame(mBufferInfo.flags=%d size=%d,%d)!!!",
                                mBufferInfo.flags, mSTCSize.getWidth(), mSTCSize.getHeight()));
                        mRecordingStream.getEncodeProxy().SetVideoDataBuffer(VideoData, mBufferInfo.size,
                                mSTCSize.getWidth(), mSTCSize.getHeight(), 5, true, pt, 3);
                        // Arms the one-shot extra key frame only when no key frame has been seen
                        // since loop start.
                        if ( preKeyFrameTime == 0 ) {
                            farstKeyframeTime = SystemClock.elapsedRealtime();
                            isSecondKeyframeSend = true;
                        }
                    } else {
                        // Pops this frame's timestamp; on an empty list this throws
                        // IndexOutOfBoundsException and the call returns 0.
                        mTimestampList.remove( 0 );
                        int frametype = 0;
                        if (( mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0 ){
                            // Type 1 for key frames and 2 for others, as sent to native code.
                            frametype = 1;
                        } else {
                            frametype = 2;
                        }
                        mRecordingStream.getEncodeProxy().SetVideoDataBuffer(VideoData, mBufferInfo.size,
                                mSTCSize.getWidth(), mSTCSize.getHeight(), 5, true, pt, frametype );
                    }
                    if (( mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0 ){
                        preKeyFrameTime = SystemClock.elapsedRealtime();
                    }
                    if (( isSecondKeyframeSend )&& (( SystemClock.elapsedRealtime() - farstKeyframeTime ) > 3500)){
                        requestkeyFrame( false );
                        isSecondKeyframeSend = false;
                    }

                    // With mKeyAuto 0 and more than mKeyInt seconds since the last key frame, the
                    // last bitrate is reapplied with force to request a sync frame. That request
                    // still passes the mBrLockInt throttle and the mBrKeyInt check: with mKeyInt 5
                    // and mBrKeyInt 7000, no sync frame is requested until 7 s have passed, and
                    // each buffer retries until then.
                    if ((( SystemClock.elapsedRealtime() - preKeyFrameTime ) > ( mEncoderSet[ mEncodeType == ENCODE_TYPE_AVC ? 0 : 1 ].mKeyInt *1000) )
                            && ( mEncoderSet[ mEncodeType == ENCODE_TYPE_AVC ? 0 : 1 ].mKeyAuto == 0 ))
                    {
                        setTargetBitrateCore( setTBRorg, true );
                        encodeframeCounter = 0;
                    } else
                    {
                        encodeframeCounter++;
                    }

                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.w(TAG, "reached end of stream unexpectedly");
                        }
                        break; // out of while
                    }
                }
            }
            return 1;
        } catch (IndexOutOfBoundsException ex){
            Log.w( "stc", String.format(   "=== encode error:%s",ex.getMessage()));
            return 0;
        } catch (Exception ex) {
            Log.w( "stc", String.format(   "=== encode error:%s",ex.getMessage()));
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * The offset is applied when a timestamp is queued, so entries already queued keep the old
     * value.
     */
    public void setTimeOffset(int offset_time) {
        Log.i( "CanonCam", String.format(   "offset time=%d", offset_time ));
        mTimestampOffset = offset_time;
    }

    /**
     * Runs the encode loop on its own thread, lets the caller join it and rethrows the caught
     * throwable on the caller's thread. encodeCameraToMpeg catches Exception itself, so only
     * Errors reach mThrowable.
     */
    private static class CameraToMpegWrapper implements Runnable {
        private Throwable mThrowable;
        private CameraImplBase mEncodeStream;

        private CameraToMpegWrapper(CameraImplBase sv) {
            mEncodeStream = sv;
        }

        @Override
        public void run() {
            try {
                mEncodeStream.encodeCameraToMpeg();
            } catch (Throwable throwable) {
                mThrowable = throwable;
            }
        }

        public static void runTest(CameraImplBase sv) throws Throwable {
            CameraToMpegWrapper wrapper = new CameraToMpegWrapper(sv);
            Thread th = new Thread(wrapper, "codec test");
            th.start();
            th.join();
            if (wrapper.mThrowable != null) {
                throw wrapper.mThrowable;
            }
        }
    }

    private long prevOutputPTSUs = 0;

    /**
     * Wall-clock ms, raised to prevOutputPTSUs whenever the clock reads lower.
     */
    protected long getPTSUs() {
        long result = System.currentTimeMillis();
        if (result < prevOutputPTSUs) result = (prevOutputPTSUs - result) + result;
        return result;
    }

    /**
     * Only while recording. restart=true rebuilds the stream through the subclass's RecStop and
     * RecStart; otherwise a sync frame is requested at once, without the bitrate throttle.
     */
    public void requestkeyFrame(boolean restart) {
        if (mStreamState == STREAM_STATE_RECORDING) {
                if (restart) {
                    RecStop();
                    RecStart();
                } else {
                    if (mEncoder != null) {

                        Bundle videoParamBundle = new Bundle();
                        videoParamBundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        mEncoder.setParameters(videoParamBundle);
                    }

                }
            }

        }

        /**
         * Mode 1 maps to the AVC slot and any other mode to slot 1. The object is stored by
         * reference, so later edits to ec affect the encoder directly. Throttle and auto-key
         * fields apply at once, and mKeyInt reaches the codec interval only through
         * setIFrameInterval and the next prepareEncoder.
         */
        public void setEncoderConfig(int mode, EncoderConfig ec) {
            if ( mode == 1 ){
                mEncoderSet[ 0 ] = ec;
            } else {
                mEncoderSet[ 1 ] = ec;
            }
        }
        public EncoderConfig getEncoderConfig(int mode ){
            if (mode == 1 ){
                return mEncoderSet[ 0 ];
            } else
            {
                return mEncoderSet[ 1 ];
            }
        }

        protected void frameWaitRelease() {

        }

        public  abstract void RecStart();
        public abstract void RecStop();
        /**
         * Subclasses must return a drawer, because the encode loop calls setMatrix and draw on it.
         */
        public DrawerBase makeDrawer(){ return null;}
        public void updateCameraRotation(){}


    /**
     * Wraps MediaMuxer with start counting: the muxer starts only when the start count reaches
     * mEncoderCount (1), is stopped and released when it falls to 0, and drops samples until
     * started.
     */
    class MediaFileWriter {
        private String mOutputPath;
        private MediaMuxer mMediaMuxer;
        private final String ext = ".mp4";
        private final String DIR_NAME = "StcVideo";
        private final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss", Locale.US);
        private boolean mStarted = false;
        private int mEncoderCount;
        private int mStatredCount;

        public MediaFileWriter() throws IOException {
            try {
                // Writes into a StcVideo folder under the public Movies directory, named by the
                // current date and time. getCaptureFile returns null when the folder is not
                // writable, and the resulting NullPointerException becomes the RuntimeException.
                final File outputFile = getCaptureFile(Environment.DIRECTORY_MOVIES, ext);
                mOutputPath = outputFile.toString();
            }
            catch (NullPointerException e){
                throw new RuntimeException("This app has no permission of writing external storage");
            }

            mMediaMuxer = new MediaMuxer( mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            mEncoderCount = 1;
            mStatredCount = 0;

        }

        public File getCaptureFile(final String type, final String _ext) {

            final File dir = new File(Environment.getExternalStoragePublicDirectory( type ), DIR_NAME);

            Log.d(TAG, "path="+ dir.toString());

            // The mkdirs result is ignored; canWrite decides whether a file is returned.
            dir.mkdirs();

            if ( dir.canWrite())
                return new File(dir, getDateTimeString() + _ext);


            return null;
        }

        private String getDateTimeString() {

            final GregorianCalendar now = new GregorianCalendar();

            return mDateTimeFormat.format(now.getTime());

        }

        public synchronized void start() {

            mStatredCount++;

            // With mEncoderCount 1 the first call starts the muxer, and a second call only raises
            // the count to 2.
            if ((mEncoderCount > 0) && (mStatredCount == mEncoderCount)) {
                mMediaMuxer.start();

                mStarted = true;
            }

        }

        public synchronized void stop() {

            mStatredCount--;

            // Stop and release failures, such as stopping a muxer that never started, are
            // swallowed.
            if ((mEncoderCount > 0) && (mStatredCount <= 0)) {

                try {
                    mMediaMuxer.stop();
                    mMediaMuxer.release();
                } catch (Exception e) {

                }

                mStarted = false;
            }

        }

        public synchronized int addTrack(final MediaFormat format) {

            return mMediaMuxer.addTrack(format);

        }

        public synchronized void writeSampleData( final int trackIndex, final ByteBuffer buffer, final MediaCodec.BufferInfo info) {

            // Samples written before start are dropped.
            if (mStatredCount > 0)

                mMediaMuxer.writeSampleData(trackIndex, buffer, info);

        }
    }

}
