/*
 * Static Wi-Fi helpers, each fetching a WifiManager or LocationManager anew with no shared state.
 * connectCamera joins a WPA/WPA2 network by SSID and password: it adds a saved configuration if
 * none matches, returns early if already connected, scans, and enables the network. Other helpers
 * remove a saved network, open the system tethering screen, and report GPS or Wi-Fi state. The
 * hotspot helpers reach setWifiApEnabled, setWifiApConfiguration and getWifiApState by reflection,
 * and return false when the method is missing or the call fails.
 */
package jp.co.zensavia.stc.ml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class WiFiContoroller
{

    /**
     * Returns the current network id when the SSID, without the quotes getSSID puts around it,
     * matches the literal, and -1 otherwise.
     */
    protected static int IsMM100Connected()
    {
        Context mainContext = MainActivity.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info.getSSID();
        if (ssid.replace("\"","").contentEquals( "MM100-WS" ) )
        {
            // This is the network id, not a list index; connectCamera adds 1 to it before
            // returning.
            return info.getNetworkId();
        }
        else
        {
            return ( -1 );
        }
    }

    /**
     * Returns -2 if Wi-Fi never turns on, -3 if addNetwork fails, and -4 if no scan result matches
     * or enabling fails five times. On success it returns the camera network's id plus 1. Calls
     * sleep and wait for the scan on the main thread, so they block the calling thread, which must
     * not be the main thread.
     */
    public static int connectCamera( String ssid, String password )
    {

        /* WIFIマネジャーを取得 */
        Context mainContext = MainActivity.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);

        if( !wifiManager.isWifiEnabled() )
        {
            wifiManager.setWifiEnabled(true);
        }
        // Up to 16 sleeps of 300 ms, about 4.8 s, wait for Wi-Fi to come on; the check after the
        // loop decides the -2 result.
        int waitcount = 0;
        while( !wifiManager.isWifiEnabled() && ( waitcount++ < 16 ) )
        {
            try
            {
                Thread.sleep(300);
            }
            catch(InterruptedException e)
            {

            }
        }
        if( !wifiManager.isWifiEnabled() )
        {
            return( -2 );
        }

        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        int newNetId = -1;

        // A saved network matches when its SSID equals ssid bare or wrapped in double quotes, e.g.
        // abc matches both abc and "abc"; the first match wins.
        for(int i = 0; i<configurations.size(); i++)
        {
            if( ( configurations.get(i).SSID.compareTo( ssid ) == 0 ) || ( configurations.get(i).SSID.compareTo("\"" + ssid + "\"" ) == 0 ) )
            {
                newNetId = configurations.get(i).networkId;
                break;
            }
        }

        // With no saved match, a WPA/WPA2 PSK configuration is built. SSID and key are wrapped in
        // double quotes, as WifiConfiguration expects for ASCII values.
        if( newNetId < 0 )
        {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + ssid + "\"";
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);//WPA2
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);//WPA

            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            conf.preSharedKey = "\""+ password +"\"";

            newNetId = wifiManager.addNetwork( conf );
            if(newNetId < 0)
            {
                return( -3 );
            }
            wifiManager.updateNetwork(conf);
        }

        // If the device is already on the target network, its id plus 1 is returned without scanning.
        int nowConnectNetId = IsMM100Connected();
        if( nowConnectNetId > -1)
        {
            return ( nowConnectNetId + 1 );
        }

        // Starts negative; only a successful enable below sets a non-negative result.
        int nErr = -1;
        try
        {
            // startScan does not wait: the results are read once the scan started here has
            // delivered them, or after 10 s.
            final CountDownLatch scanned = new CountDownLatch(1);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    scanned.countDown();
                }
            };
            // The receiver is registered before startScan so the results broadcast cannot arrive
            // before anything is listening.
            mainContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // If startScan returns false, there is no wait and the results already cached are read
            // at once.
            if( wifiManager.startScan() )
            {
                try
                {
                    scanned.await(10, TimeUnit.SECONDS);
                }
                catch(InterruptedException e)
                {

                }
            }
            // Unregistered before the results are read, so the receiver is never left registered
            // on this path.
            mainContext.unregisterReceiver(receiver);
            List<ScanResult> scanReslts = wifiManager.getScanResults();
            for( ScanResult result : scanReslts )
            {
                // Quotes are stripped from the scan result and compared exactly with ssid, so ssid
                // must be passed without quotes to match here.
                String staSSID = result.SSID.replace("\"","");
                if(staSSID.equals(ssid) )
                {
                    if( newNetId >= 0 )
                    {
                        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                        for( WifiConfiguration config : list )
                        {
                            // Each saved network is enabled without disabling the others; the
                            // enableNetwork call with true below then makes the target the only
                            // enabled one.
                            wifiManager.enableNetwork( config.networkId, false ); // 一旦ネットワークを無効に
                        }
                        int trial = 0;
                        // Up to five attempts, 500 ms apart: success on the third call leaves
                        // trial at 2 and returns newNetId + 1, while five failures leave trial at
                        // 5 and give -4.
                        while( ( trial < 5 ) && !wifiManager.enableNetwork( newNetId,  true ) ) {
                            try {
                                Thread.sleep( 500 );
                            } catch ( InterruptedException e ) {

                            }
                            trial++;
                        }
                        if( trial >= 5 )
                        {
                            nErr = -4;
                        }
                        else
                        {
                            nErr = newNetId + 1;
                        }
                        // Only the first scan result whose SSID matches is acted on.
                        break;
                    }
                }
            }
            if( nErr < 0 )
            {
                //no ssid exist
                nErr = -4;
            }
        }
        catch (NullPointerException e)
        {
        }
        return( nErr );
    }

    /**
     * The boolean from removeNetwork is not acted on, so the caller cannot tell whether removal
     * succeeded.
     */
    public static void removeConfig(int netId)
    {
        Context mainContext = MainActivity.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);
        if( !wifiManager.removeNetwork( netId ) )
        {

        }
    }

    /**
     * Opens the system tethering settings screen by explicit component in a new task, with request
     * code 1. Any exception, for example when that screen is absent, is swallowed and nothing
     * opens.
     */
    public static void callTetherSettings()
    {
        Intent tetherSettings = new Intent(Intent.ACTION_MAIN);
        tetherSettings.setClassName("com.android.settings",
                "com.android.settings.TetherSettings");
        try
        {
            MainActivity activity = MainActivity.getInstance();
            tetherSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(tetherSettings, 1);
        }
        catch( Exception e)
        {

        }
    }

    /**
     * Only the GPS provider's state is returned; any exception gives false.
     */
    public static boolean isGPSEnable(Context con)
    {
        try
        {
            LocationManager locationManager = (LocationManager)con.getSystemService( Context.LOCATION_SERVICE);
            boolean isGPSEnable = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER);
            locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER);
            return isGPSEnable;
        }
        catch(Exception e)
        {
            return false;
        }

    }

    public static boolean isWiFiEnable( Context con )
    {
        try
        {
            WifiManager wifiManager = (WifiManager)con.getSystemService( Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * Invokes the hidden setWifiApEnabled with a null configuration and true. It returns true only
     * when the returned object's string form is "true".
     */
    public static boolean setTetheringMode()
    {
        Context mainContext = MainActivity.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);
        Method method;
        try
        {
            // getMethod finds only public methods, so a missing or non-public method yields false.
            method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class );
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
        try
        {
            Object call = method.invoke( wifiManager, null, true );
            if( call.toString().compareTo( "true" ) == 0 )
            {
                return true;
            }
        }
        catch (IllegalAccessException e)
        {
            return false;
        }
        catch (InvocationTargetException e)
        {
            return false;
        }
        return false;
    }

    /**
     * Builds the same WPA/WPA2 PSK configuration as connectCamera from ssid and pass, and passes
     * it to the hidden setWifiApConfiguration. It succeeds only when the result prints as "true".
     */
    public static boolean setTetheringConfig(String ssid, String pass)
    {
        Context mainContext = MainActivity.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);
        Method method;
        try
        {
            method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class );
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
        try
        {
            WifiConfiguration conf = new WifiConfiguration();

            conf.SSID = "\"" + ssid + "\"";
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);//WPA2
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);//WPA

            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            conf.preSharedKey = "\""+ pass +"\"";

            Object call = method.invoke( wifiManager, conf );
            if( call.toString().compareTo( "true" ) == 0 )
            {
                return true;
            }
        }
        catch (IllegalAccessException e)
        {
            return false;
        }
        catch (InvocationTargetException e)
        {
            return false;
        }
        return false;
    }


    public static boolean isTetheringMode()
    {
        Context mainContext = MainActivity.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);
        try
        {
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            Object apState = method.invoke( wifiManager );
            // The state object is compared by its string form with "13" or "3"; any other value,
            // or any exception, gives false.
            if( apState.toString().compareTo("13") == 0 || apState.toString().compareTo("3") == 0  ){
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
