/*
 * Builds real JPEG files in the app's files directory, writes EXIF tags into one, and checks the
 * XML that FileTransfer produces from the file's path and a comment. Only the extension decides
 * whether any XML is made, so a real JPEG named .jpeg gets an empty string.
 */
package jp.co.zensavia.stc.sdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The metadata a file is registered with: by its extension, from the photo's EXIF. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * Compresses a blank 16x16 bitmap at quality 90, so the file is a JPEG that ExifInterface can
     * read and rewrite.
     */
    private static File jpeg(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void photoWithGpsGivesItsXml() throws Exception {
        File file = jpeg("harbour.jpg");
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:20:30");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,45/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "40/1");
        exif.setAttribute(ExifInterface.TAG_GPS_SPEED, "12/1");
        exif.setAttribute(ExifInterface.TAG_ISO, "200");
        exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, "2024:05:01");
        exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, "01:20:30");
        // saveAttributes writes the tags into the file; without it, FileTransfer would read a JPEG
        // with no EXIF.
        exif.saveAttributes();

        // Coordinates are degrees plus minutes over 60, so 35 + 30/60 gives 35.500000 and 139 +
        // 45/60 gives 139.750000. Altitude and speed keep their rational text, and the GPS date
        // and time are joined by a space. In the comment, & comes out as &amp; and the double
        // quote as &quot;.
        assertEquals("<Title>harbour.jpg</Title>\n<RecordingTime>0</RecordingTime>\n"
                + "<DateOfEvent>2024:05:01 10:20:30</DateOfEvent>\n<Location><marker format=\"GeoLocation\" "
                + "lat=\"35.500000\" sn=\"N\" lon=\"139.750000\" ew=\"E\" alt=\"40/1\" speed=\"12/1\" time=\"2024:05:01 01:20:30\" />"
                + "</Location>\n<Comment>Pier &amp; &quot;boats&quot;</Comment>\n"
                + "<TheOriginalFileName>harbour.jpg</TheOriginalFileName>\n",
                new FileTransfer(file.getPath(), "Pier & \"boats\"").getXmlString());
    }

    @Test
    public void unknownExtensionGivesNoXml() throws Exception {
        // a real JPEG, but only jpg/bmp/png and mp4/3gp are known
        assertEquals("", new FileTransfer(jpeg("harbour.jpeg").getPath(), "Pier").getXmlString());
    }
}
