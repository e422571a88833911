/*
 * Checks that encoded image bytes decode to a bitmap and records the bitmap's width and height.
 * setImageToCore then passes the original bytes, size and caller-given format to the native
 * library, or returns -1 when decoding failed.
 */
package jp.co.zensavia.stc.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageCapture {
    private boolean  mValid  = false;
    private int      mWidth  = 0;
    private int      mHeight = 0;
    private int      mFormat = 0;
    private byte[]   mData   = null;

    public ImageCapture( byte[] data, int format ) {
        if (data != null ) {
            // The decoded bitmap serves only to validate the bytes and read their size and is not
            // kept; null or undecodable data leaves the object invalid.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                mData = data;
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();
                mFormat = format;
                mValid = true;
            }
        }
    }

    public boolean isValidImage() {
        return mValid;
    }

    /**
     * 画像設定関数
     *
     * @return Native側の結果。無効な画像の場合は-1。
     */
    public int  setImageToCore() {

        if ( !isValidImage() ) {
            return -1;
        }

        // Native側にセット
        return setPhotoData(mData,
                mWidth,
                mHeight,
                mFormat);
    }

    /**
     * 画像データをNative側に設定します。
     */
    public native int setPhotoData(byte[] data,
                                   int width,
                                   int height,
                                   int format);

    static {
        System.loadLibrary("stccore");
    }
}
