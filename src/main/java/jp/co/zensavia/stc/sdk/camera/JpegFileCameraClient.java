/*
 * Plays prerecorded JPEG frames into an ExternalCameraProxy as though they came from a camera. The
 * constructor loads the numbered files frame1.jpg, frame2.jpg and so on into memory, stopping at
 * the first missing number. start launches a Timer that hands one frame per tick to the proxy,
 * wrapping back to the first frame. stop cancels that Timer.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class JpegFileCameraClient {
	/**
	 * A fixed locale keeps %d producing ASCII digits in the file path on any device locale.
	 */
	private static final Locale mLocaleRule = new Locale("en","US");
	private ExternalCameraProxy mProxy = null;
	private Context mContext = null;

	Timer mTimer = null;

	public JpegFileCameraClient( Context ctx, ExternalCameraProxy proxy ) {
		mProxy = proxy;
		mContext = ctx;
		mTimerProc = new JpegDebug(ctx);
	}

	public void start() {
		// Calling start again while running does nothing, so there is never more than one Timer.
		if( mTimer != null ) return;

		mTimer = new Timer();
		// No initial delay and a fixed 20 ms period, so about 50 frames are sent per second. A
		// task runs on one timer only, so each start schedules a new one that plays mTimerProc.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mTimerProc.run();
			}
		}, 0, 20);
	}

	public void stop() {
		if( mTimer == null ) return;

		mTimer.cancel();
		// A cancelled Timer cannot schedule again, so clearing it lets the next start build a
		// fresh one.
		mTimer = null;
	}

	JpegDebug mTimerProc;
	class JpegDebug extends TimerTask {
		ArrayList<byte[]> mData = new ArrayList<byte[]>();
		int mIdx = 0;
		public JpegDebug(Context ctx) {
			// Reading stops at the first absent index, so if frame3.jpg is missing then frame4.jpg
			// and later files are never loaded.
			for( int i = 1; ; ++i ){
				String base = String.format(mLocaleRule,"/storage/emulated/0/testframe/frame%d.jpg", i );
				byte []frame = readJpeg(base);
				if( frame == null ) return;
				mData.add(frame);
			}
		}
		private byte[] readJpeg(String pathName){
			byte []datas = null;
			File f = new File(pathName);
			// Returns null when the file does not exist.
			if( f.exists() ) {
				try {
					FileInputStream is = new FileInputStream(f);
					datas = new byte[(int)f.length()];
					is.read(datas);
					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return datas;
		}
		@Override
		public void run() {
			// With no frames loaded, each tick does nothing.
			if( mData.isEmpty() ) return;
			mProxy.onFrameData(mData.get(mIdx), 1);
			mIdx++;
			// Wraps the index: with three frames, successive ticks send indexes 0, 1, 2, 0, 1 and
			// so on.
			if( mIdx >= mData.size() ) mIdx = 0;
		}
	};
	
}
