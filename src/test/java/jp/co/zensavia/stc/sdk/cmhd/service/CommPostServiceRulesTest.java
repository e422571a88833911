/*
 * Each test works on a service created without a start command. fix reaches the private location
 * listener by reflection and reads the sentences back from the log, and the address rule is read
 * through an AppSetting built on that service. The default time zone is saved and restored because
 * one test changes it.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationListener;
import android.util.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Rules the service's jobs rest on: the NMEA sentences made from a fix, when server addresses count as set, the
 * settings given before the file loads, and the available info as it is serialized.
 */
@RunWith(RobolectricTestRunner.class)
public class CommPostServiceRulesTest {
    private ServiceController<CommPostService> controller;
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        controller = Robolectric.buildService(CommPostService.class).create();
    }

    @After
    public void tearDown() {
        Idling.destroy(controller);
        TimeZone.setDefault(zone);
    }

    private List<String> fix(double lat, double lon, float accuracy) throws Exception {
        Location loc = new Location("fused");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(accuracy);
        loc.setAltitude(40.25);
        loc.setSpeed(3.5f);
        loc.setBearing(90f);
        loc.setTime(1709600523045L); // 2024-03-05 01:02:03.045 UTC
        // The listener is private, so it is fetched by reflection and called as the system would.
        Field f = CommPostService.class.getDeclaredField("mLocationListener");
        f.setAccessible(true);
        // Clearing first keeps earlier fixes' sentences out of the result; the $ filter keeps only
        // the NMEA lines.
        ShadowLog.clear();
        ((LocationListener) f.get(controller.get())).onLocationChanged(loc);
        return ShadowLog.getLogsForTag("ServiceLocation").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("$")).collect(Collectors.toList());
    }

    @Test
    public void fixBecomesGgaAndRmcInUtc() throws Exception {
        // Tokyo is nine hours ahead of UTC, so a local clock would print 100203; 010203.045 proves
        // the sentences use UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Worked values: 35.0855° is 35° and 5.13 minutes (3505.1300), and 139.7671° is 139° and
        // 46.026 minutes (13946.0260). 3.5 m/s is 6.803 knots, accuracy 12.5 appears as 12.500,
        // and the date reads 050324.
        assertEquals(List.of(
                "$GPGGA,010203.045,3505.1300,N,13946.0260,E,1,0,12.500,40.250,M,,M,,*",
                "$GPRMC,010203.045,V,3505.1300,N,13946.0260,E,6.803,90.000,050324,,,N*"),
                fix(35.0855, 139.7671, 12.5f));
    }

    @Test
    public void inaccurateOrZeroFixesAreNotSent() throws Exception {
        // Accuracy 401 is refused while 12.5 passes, and a fix at exactly 0,0 with good accuracy
        // is refused too.
        assertEquals(List.of(), fix(35.0855, 139.7671, 401f));
        assertEquals(List.of(), fix(0.0, 0.0, 10f));
    }

    @Test
    public void closedNetworkAddressGivenBeforeTheSettingsLoadIsTaken() {
        controller.get().setClosedNetFlg(1);
        // The address comes before any settings file has loaded and still becomes the primary
        // address, with the closed-network flag set first.
        controller.get().setCommPostAddr("127.0.0.1", 0, "", 0, 0, 0);
        assertEquals("127.0.0.1", controller.get().mZRMS.getPrimaryAddr().mAddr);
    }

    @Test
    public void availableInfoTravelsWithItsResolutions() throws Exception {
        DeviceAvailableInfo info = new DeviceAvailableInfo();
        info.mReso = new Size[] {new Size(1920, 1080)};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round trip through ObjectOutputStream and back; the resolution must come out equal.
        new ObjectOutputStream(bytes).writeObject(info);
        DeviceAvailableInfo copy = (DeviceAvailableInfo) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(new Size(1920, 1080), copy.mReso[0]);
    }

    private boolean valid(String stored) throws Exception {
        // AppSetting is an inner class, so it is built on this service instance.
        CommPostService.AppSetting setting = controller.get().new AppSetting();
        setting.mSetting = new JSONObject().put("CommPostAddr", stored);
        return setting.getCommPostAddr().hasValidData();
    }

    @Test
    public void oneCompleteServerGroupMakesTheAddressesValid() throws Exception {
        // Group 1 has an empty address, but group 2 has address, port and REST port, which is
        // enough.
        assertTrue(valid("{\"Addr1\":\"\",\"Addr2\":\"127.0.0.1\",\"Port2\":7000,\"RestPort2\":7443}"));
        // A REST port of 0, or a port that is not a number, leaves the group incomplete.
        assertFalse(valid("{\"Addr1\":\"127.0.0.1\",\"Port1\":7000,\"RestPort1\":0}"));
        assertFalse(valid("{\"Addr1\":\"127.0.0.1\",\"Port1\":\"x\",\"RestPort1\":7443}"));
    }
}
