/*
 * Sorts a file into image, video or unknown by its extension, then for images and videos reads
 * EXIF date and GPS data into an XML metadata fragment. The constructor picks the type and calls a
 * parse method. The parse method uses splitPath, makeLocate and escapeXml, then CreateXMLData
 * fills mXmlStr. registTransferFile later passes the stored path and mXmlStr to the native
 * library, and does this successfully at most once per object.
 */
package jp.co.zensavia.stc.sdk;

import android.media.ExifInterface;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.util.Locale;

public class FileTransfer {

    public static final int FILE_TYPE_UNKNOWN = 0;
    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_VIDEO = 2;

    /**
     * Fixed US English locale, so numbers formatted with it keep a period as the decimal mark on
     * any device, e.g. a latitude prints as 35.681236 rather than 35,681236.
     */
    private static final Locale mLocaleRule = new Locale("en", "US");
    private int mFileType = FILE_TYPE_UNKNOWN;
    private String mFilePath = "";
    /**
     * Holds the XML built by CreateXMLData; it stays empty for unknown file types or when the EXIF
     * read fails before any XML is built.
     */
    private String mXmlStr = "";
    /**
     * Set after a successful native registration, so the same object is not registered twice.
     */
    private boolean mRegist = false;

    /**
     * 送信ファイルの情報を取得します。
     * 
     * @param sourcePath 送信するファイルのパス。
     * @param targetTitle Commentとして記録される文字列。
     */
    public FileTransfer(String sourcePath, String targetTitle) {
        // Only the extension decides the type, compared without case, so "JPG" counts as an image;
        // any other extension leaves the type unknown and skips metadata parsing.
        String ext = MimeTypeMap.getFileExtensionFromUrl(sourcePath);
        if (ext.equalsIgnoreCase("jpg")) {
            mFileType = FILE_TYPE_IMAGE;
        }
        else if (ext.equalsIgnoreCase("bmp")) {
            mFileType = FILE_TYPE_IMAGE;
        }
        else if (ext.equalsIgnoreCase("png")) {
            mFileType = FILE_TYPE_IMAGE;
        }
        else if (ext.equalsIgnoreCase("mp4")) {
            mFileType = FILE_TYPE_VIDEO;
        }
        else if (ext.equalsIgnoreCase("3gp")) {
            mFileType = FILE_TYPE_VIDEO;
        }
        else {
            mFileType = FILE_TYPE_UNKNOWN;
        }

        if ( mFileType == FILE_TYPE_IMAGE ) {
            parseImageFile(sourcePath, targetTitle);
        } else if ( mFileType == FILE_TYPE_VIDEO ) {
            parseImageVideo(sourcePath, targetTitle);
        }

        // Stored after parsing; registTransferFile sends this path together with mXmlStr.
        mFilePath = sourcePath;
    }
    
    /**
     * そのほかの詳細情報のXMLデータを作ります。
     * 
     * @param title タイトル
     * @param dateOfEvent 撮影日時
     * @param comment コメント(概要)
     * @param fileName ファイル名
     * @param recordingTime 音声録音時間(音声のみ)（Seconds）
     * @param location 位置情報
     */
    public void CreateXMLData(String title, String dateOfEvent, String comment, String fileName, int recordingTime, String location) {
        // Each call replaces any XML built earlier rather than appending to it.
        mXmlStr = new String();

        // Ampersands are escaped first so the & inside entities added by later steps is not
        // escaped again; comment is the only text argument checked for null here.
        String tmp = fileName.replaceAll("&", "&amp;");
        tmp = tmp.replaceAll("<", "&lt;");
        tmp = tmp.replaceAll( ">", "&gt;");
        tmp = tmp.replaceAll("\\\"", "&quot;");
        tmp = tmp.replaceAll("\\'", "&apos;");
        fileName = tmp; 
        
        String titleBuf = title.replaceAll("&", "&amp;");
        titleBuf = titleBuf.replaceAll("<", "&lt;");
        titleBuf = titleBuf.replaceAll( ">", "&gt;");
        titleBuf = titleBuf.replaceAll("\\\"", "&quot;");
        titleBuf = titleBuf.replaceAll("\\'", "&apos;");

        String commentBuf = comment;
        if (commentBuf != null) {
            commentBuf = commentBuf.replaceAll("&", "&amp;");
            commentBuf = commentBuf.replaceAll("<", "&lt;");
            commentBuf = commentBuf.replaceAll( ">", "&gt;");
            commentBuf = commentBuf.replaceAll("\\\"", "&quot;");
            commentBuf = commentBuf.replaceAll("\\'", "&apos;");
        }
        
        mXmlStr += String.format("%s%s%s\n", "<Title>", titleBuf, "</Title>");
        // Formatted with the US locale so the seconds use ASCII digits, e.g. 0 yields
        // <RecordingTime>0</RecordingTime>.
        mXmlStr += String.format(mLocaleRule, "%s%d%s\n","<RecordingTime>", recordingTime, "</RecordingTime>");
        mXmlStr += String.format("%s%s%s\n", "<DateOfEvent>", escapeXml(dateOfEvent), "</DateOfEvent>");
        // location is inserted as given, since makeLocate already produces markup whose attribute
        // values are escaped.
        mXmlStr += String.format("%s%s%s\n", "<Location>", location, "</Location>");
        mXmlStr += String.format("%s%s%s\n", "<Comment>", commentBuf, "</Comment>");
        mXmlStr += String.format("%s%s%s\n", "<TheOriginalFileName>", fileName, "</TheOriginalFileName>");
    }

    /**
     * Locationデータを作ります。
     * @param ei EXIF情報
     * @return Locationデータ
     */
    private String makeLocate(ExifInterface ei) {
        StringBuilder builder = new StringBuilder();
        // A marker is written only when the latitude reference tag exists; otherwise the result is
        // an empty string and the Location element stays empty.
        if ( ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null ) {
            float[] latlong = new float[2];
            // getLatLong places latitude in index 0 and longitude in index 1.
            ei.getLatLong(latlong);
            builder.append("<marker ");
            builder.append(String.format("format=\"%s\" ", "GeoLocation"));
            builder.append(String.format(mLocaleRule, "lat=\"%f\" ", latlong[0]));
            builder.append(String.format("sn=\"%s\" ", escapeXml(ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))));
            builder.append(String.format(mLocaleRule, "lon=\"%f\" ", latlong[1]));
            builder.append(String.format("ew=\"%s\" ", escapeXml(ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))));
            if ( ei.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null ) {
                builder.append(String.format("alt=\"%s\" ", escapeXml(ei.getAttribute(ExifInterface.TAG_GPS_ALTITUDE))));
            }
            if ( ei.getAttribute(ExifInterface.TAG_GPS_SPEED) != null ) {
                builder.append(String.format("speed=\"%s\" ", escapeXml(ei.getAttribute(ExifInterface.TAG_GPS_SPEED))));
            }
            if (ei.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null ) {
                // Joins the GPS date stamp and time stamp into one attribute, separated by a
                // space.
                builder.append(String.format("time=\"%s %s\" ", escapeXml(ei.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)), escapeXml(ei.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP))));
            }
            builder.append("/>");
        }
        
        return builder.toString();
    }

    /**
     * XMLの特殊文字をエスケープします。
     * @param s 文字列
     * @return エスケープ後の文字列。nullの場合はnull。
     */
    private static String escapeXml(String s) {
        // Uses literal replace, unlike the regex replaceAll in CreateXMLData; & is replaced first
        // for the same double-escaping reason.
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Video情報を取得します。
     * @param sourcePath 送信するファイルのパス。
     * @param targetTitle Commentとして記録される文字列。
     * @return 常にfalse。
     */
    private boolean parseImageVideo(String sourcePath, String targetTitle){
        // Keeps only name plus extension, e.g. /sdcard/DCIM/a.mp4 splits into "", "/sdcard/DCIM/",
        // "a", ".mp4" and gives a.mp4, used as both title and original file name.
        String[] path = splitPath(sourcePath);
        String target = path[path.length-2] + path[path.length-1];
        try {
            ExifInterface ei = new ExifInterface(sourcePath);
            String dateTime = ei.getAttribute(ExifInterface.TAG_DATETIME);
            dateTime = ei.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);

            String locate = makeLocate(ei);

            // Recording time is passed as 0, and the caller's targetTitle becomes the Comment
            // element.
            CreateXMLData(target, dateTime, targetTitle, target, 0, locate);
            
        } catch (IOException e) {
            // On a read failure mXmlStr keeps its previous value.
            return false;

        }
        
        return false;
    }

    /**
     * 画像情報を取得します。
     * @param sourcePath 送信するファイルのパス。
     * @param targetTitle Commentとして記録される文字列。
     * @return EXIF情報の読み出しに成功した場合はtrue、失敗した場合はfalse。
     */
    private boolean parseImageFile(String sourcePath, String targetTitle){
        // Same flow as parseImageVideo, but returns true once the XML has been built.
        String[] path = splitPath(sourcePath);
        String target = path[path.length-2] + path[path.length-1];
        try {
            ExifInterface ei = new ExifInterface(sourcePath);
            String dateTime = ei.getAttribute(ExifInterface.TAG_DATETIME);
            dateTime = ei.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);

            String locate = makeLocate(ei);

            CreateXMLData(target, dateTime, targetTitle, target, 0, locate);
            
        } catch (IOException e) {
            return false;

        }

        return true;
    }
    
    /**
     * メディア情報から作ったXMLデータ。
     * @return ：メディア情報XMLデータの文字列。
     */
    public String getXmlString(){
        return mXmlStr;
    }

    /**
     * Splits full paths into it's parts.
     *
     *     examples:
     *     "C:\WINNT\FTYPES.SYS" would become "C:", "\WINNT\", "FTYPES", ".SYS"
     *     "/usr/local/lib/"   becomes "", "/usr/local/lib/", "", ""
     *
     * @param path to split.
     * @return [0] :The original string up to and including the first colon, or empty if there is none.
     * [1] :The remaining string up to and including the last slash ('\' or '/').
     * [2] :The file name without the extension.
     * [3] :The extension including the period ('.'), or empty if there is none.
     */
    public static String[] splitPath(String path) {

        int drivePos = path.indexOf(':');
        String drive;
        if (drivePos != -1) {
            drive = path.substring(0, drivePos + 1);
            path = path.substring(drivePos + 1);
        } else {
            drive = "";
        }
        
        // Uses whichever separator occurs last, so paths mixing \ and / still split at the final
        // separator.
        int sep = Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/'));
        String dirname;
        if (sep != -1) {
            dirname = path.substring(0, sep + 1);
            path = path.substring(sep + 1);
        } else {
            dirname = "";
        }
        
        String ext;
        // Only the last period starts the extension; a.tar.gz yields the name a.tar and the
        // extension .gz.
        int extSep = path.lastIndexOf('.');
        if (extSep != -1) {
            ext = path.substring(extSep);
            path = path.substring(0, extSep);
        } else {
            ext = "";
        }
        
        return new String[] { drive, dirname, path, ext };
    }

    /**
     * 送信ファイルの登録を行います。
     * @return 登録結果。0の場合は成功。登録済みの場合は-1。
     */
    public int registTransferFile(){
        // Returns -1 without calling native code once a registration has succeeded; a non-zero
        // native result leaves mRegist false, so the call can be repeated.
        if(mRegist) return -1;
        int ret = tranferFileRegist(mFilePath , mXmlStr);
        if(ret == 0) mRegist = true;
        return ret;
    }

    /**
     *  ファイル転送の登録を行います。
     * 
     * @param filePath :転送するファイルパス
     * @param xmlStr :metaファイルに保存する文字列
     * @return 登録結果。0の場合は成功。
     */
    public native int tranferFileRegist(String filePath, String xmlStr);

    static {
        // Loads the native library when the class is initialized, before any native method can
        // run.
        System.loadLibrary("stccore");
    }
}
