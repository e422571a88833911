/*
 * Builds a scale matrix that stretches the drawn frame by the ratio of the stream size to the
 * video size, hands it to the drawer, and reports the factors back in a reused result object.
 */
package jp.co.zensavia.stc.sdk;

import android.opengl.Matrix;
import android.util.Log;
import android.util.Size;

public class CameraRenderer {

    /**
     * Holds the horizontal and vertical factors applied to the matrix, and the larger of the two
     * clamped to at least 1.
     */
    public class DrawResult {
        public float  mW = 0f;
        public float  mH = 0f;
        public double mScale = 0.0;
    }

    /**
     * Reused by every drawFrame call, so callers get the same object each time and a later call
     * overwrites values they may still hold.
     */
    DrawResult mResult = new DrawResult();

    /**
     * Example: stream 1920x1080 and video 1280x720 without ROI give sw = sh = 1.5 and scale 1.5;
     * with ROI the wider stream replaces the video size, so every ratio becomes 1.0.
     */
    public DrawResult drawFrame(DrawerBase pDrawer, float[] adjust, Size streamSize, Size videoSize, Size viewSize, boolean isROI) {
 		// Only widths are compared, so the width ratio never drops below 1 but the height ratio
 		// still can.
 		if(streamSize.getWidth() < videoSize.getWidth()){
            streamSize = videoSize;
        }
        if(isROI){
            if(streamSize.getWidth() > videoSize.getWidth()){
                videoSize = streamSize;
            }
        }

 		double sw = (double)streamSize.getWidth() / videoSize.getWidth();
 		double sh = (double)streamSize.getHeight() / videoSize.getHeight();

 		double scale = Math.max( sw, sh);
 		if( scale < 1.0) scale = 1.0 ;

 		double w = viewSize.getWidth() * sw;
 		double h = viewSize.getHeight() * sh;

        // adjust needs 16 floats from index 0; it is reset before scaling, so its prior contents
        // are discarded.
        Matrix.setIdentityM( adjust, 0);
        // SurfaceViewの矩形１に正規化
        float fw = (float)(w / viewSize.getWidth());
        float fh = (float)(h / viewSize.getHeight());
		Matrix.scaleM( adjust, 0, fw, fh, 1f);
		pDrawer.setMatrix( adjust, 0);

        // 描画比率の情報も返す
        mResult.mW = fw;
        mResult.mH = fh;
        mResult.mScale = scale;

        Log.i("stc", String.format("===== usb:drawFrame scale w=%f h=%f scale=%f stc=%s cam=%s view=%s", fw, fh, scale, videoSize.toString(), streamSize.toString(), viewSize));
 		return mResult;
    }
}
