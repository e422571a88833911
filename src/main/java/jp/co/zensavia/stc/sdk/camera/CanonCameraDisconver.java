/*
 * Finds a networked camera over SSDP: it multicasts one M-SEARCH request on the Wi-Fi interface,
 * then listens for about three seconds for a reply whose SERVER header matches one fixed string,
 * taking the host and URL from that reply's LOCATION header. discoverDevices starts a fresh
 * instance on the thread pool. doInBackground does the socket work off the main thread and leaves
 * the results in fields, and onPostExecute passes the status and those fields to the listener
 * unless the task was cancelled. Status 0 means found, -1 means no Wi-Fi service or the wait ended
 * without a match, and -2 means a socket call failed, including a receive that timed out.
 */
package jp.co.zensavia.stc.sdk.camera;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

public class CanonCameraDisconver extends AsyncTask<String, Void, Integer>
{
    private static final String TAG = "StcDiscover";

    private Context         mCtx = null;
    private int             mLocalPort = 0;
    private ServerSocket    mServerSocket = null;
    /**
     * Holds the local address the socket binds to; it is refilled on each run of doInBackground.
     */
    private String          mWiFiIPAddr = "";

    private CanonCameraDisconverListener mClient = null;
    private static final Locale mLocaleRule = new Locale( "en", "US" );

    /**
     * Both stay empty until a matching reply is parsed, and onPostExecute reads them only when the
     * status is 0.
     */
    private String          mCamAddr = "";
    private String          mDevInfoURL = "";

    public interface CanonCameraDisconverListener
    {
        void onDiscoverReponse( int status, String camAddr, String devInfoURL );
    }

    public CanonCameraDisconver( Context appCtx, CanonCameraDisconverListener client )
    {
        mCtx = appCtx;
        mClient = client;
    }

    /**
     * Returns the first non-loopback IPv4 address, four address bytes, on any interface whose name
     * contains "wlan", or null when none exists or the interface list cannot be read.
     */
    private String getWifiApIpAddress()
    {
        try
        {
            for( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                if( intf.getName().contains( "wlan" ) )
                {
                    for( Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if( ( inetAddress.isLoopbackAddress() == false ) && ( inetAddress.getAddress().length == 4 ) )
                        {
                            Log.d( TAG, inetAddress.getHostAddress() );
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        }
        catch( SocketException ex )
        {
            Log.e( TAG, ex.toString() );
        }
        return null;
    }

    @Override
    protected Integer doInBackground( String... params )
    {
        mCtx.getApplicationContext();
        WifiManager wifi = (WifiManager)mCtx.getSystemService( Context.WIFI_SERVICE );

        int nRet = -1;
        if( wifi != null )
        {
            // Android drops incoming multicast on Wi-Fi unless a multicast lock is held, so it is
            // held for the whole send-and-receive exchange.
            WifiManager.MulticastLock lock = wifi.createMulticastLock( "The Lock" );
            lock.acquire();

            DatagramPacket hp;
            DatagramSocket hs = null;
            try
            {
                InetAddress multicastAddr = InetAddress.getByName( "239.255.255.250" );
                // Used both as the per-receive socket timeout and as the total time budget of the
                // receive loop.
                int nWaitTime = 3 * 1000;

                mWiFiIPAddr = getWifiApIpAddress();
                // Fallback when no wlan interface address was found: the connection's IP integer
                // is used instead.
                if( mWiFiIPAddr == null )
                {
                    WifiManager wm = (WifiManager)mCtx.getSystemService( Context.WIFI_SERVICE );
                    int ipAddr = wm.getConnectionInfo().getIpAddress();

                    // The integer stores the first octet in its lowest byte, so shifting by 0, 8,
                    // 16 and 24 and masking with 0xff yields the octets in dotted order.
                    mWiFiIPAddr = String.format( mLocaleRule, "%d.%d.%d.%d",
                                    ( ipAddr >> 0 ) & 0xff,
                                    ( ipAddr >> 8 ) & 0xff,
                                    ( ipAddr >> 16 ) & 0xff,
                                    ( ipAddr >> 24 ) & 0xff );
                    // An all-zero result means no address was assigned, so a fixed fallback
                    // address is bound instead.
                    if( mWiFiIPAddr.compareTo( "0.0.0.0" ) == 0 )
                    {
                        mWiFiIPAddr = "192.168.43.1";
                    }
                }

                InetAddress addr = InetAddress.getByName( mWiFiIPAddr );

                // Binding to the SSDP port on the Wi-Fi address sends the request out of that
                // interface and receives replies there.
                hs = new DatagramSocket( 1900, addr );
                hs.setReuseAddress( true );
                hs.setSoTimeout( nWaitTime );

                // SSDP discovery request (94 bytes)
                String strSearch = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: ssdp:all\r\n\r\n";
                // 94 is the exact byte length of the request above, whose characters are all
                // ASCII, so the whole request is sent and nothing more.
                hp = new DatagramPacket( strSearch.getBytes( "UTF-8" ), 94, multicastAddr, 1900 );
                hs.send( hp );

                long timeStart = System.currentTimeMillis();
                long timeNow = System.currentTimeMillis();
                byte data[] = new byte[1024];
                do
                {
                    // The elapsed-time check runs only between packets; a single receive can still
                    // block for up to the full timeout, so the total wait can exceed three
                    // seconds.
                    if( ( timeNow - timeStart ) >= nWaitTime )
                    {
                        break;
                    }
                    if( isCancelled() )
                    {
                        break;
                    }

                    hp = new DatagramPacket( data, data.length );
                    // On timeout this throws SocketTimeoutException, an IOException, so a silent
                    // network ends with status -2, not -1.
                    hs.receive( hp );

                    String str = new String( hp.getData(), 0, hp.getLength() );
                    String array[] = str.split( "\r\n" );

                    // Only successful M-SEARCH responses are examined; other traffic on the port,
                    // such as other devices' announcements, is skipped.
                    if( array[0].toUpperCase().equals( "HTTP/1.1 200 OK" ) )
                    {
                        boolean bFound = false;
                        String strTmp = "";

                        // Lines are scanned in order and the scan stops at the matching SERVER
                        // line, so the LOCATION kept is the last one seen before that line; a
                        // blank line clears it.
                        for( int i = 0; i < array.length; i++ )
                        {
                            if( array[i].toUpperCase().compareTo( "SERVER: CAMERA OS/1.0 UPNP/1.0 CANON DEVICE DISCOVERY/1.0" ) == 0 )
                            {
                                bFound = true;
                                break;

                            }
                            else if( array[i].toUpperCase().indexOf( "LOCATION:" ) == 0 )
                            {
                                strTmp = array[i];

                            }
                            else if( array[i].length() == 0 )
                            {
                                strTmp = "";
                            }
                        }
                        if( bFound )
                        {
                            int nHeadPos = strTmp.indexOf( "http://" );
                            if( nHeadPos > 0 )
                            {
                                int nDevAddrPos = nHeadPos + 7;

                                int nTailPos = strTmp.indexOf( ":", nDevAddrPos );
                                if( nTailPos > 0 )
                                {
                                    mDevInfoURL = strTmp.substring( nHeadPos );
                                    mCamAddr = strTmp.substring( nDevAddrPos, nTailPos );
                                    nRet = 0;
                                }
                            }
                        }
                    }

                    timeNow = System.currentTimeMillis();
                }
                while( nRet != 0 );

            }
            catch( UnknownHostException ex )
            {
                ex.printStackTrace();
                nRet = -2;

            }
            catch( IOException ex )
            {
                ex.printStackTrace();
                nRet = -2;

            }
            finally
            {
                if( hs != null )
                {
                    hs.close();
                }
            }

            // Runs after the socket is closed and after any caught failure, so the lock is also
            // released when the result is -2.
            lock.release();
        }

        return nRet;
    }

    @Override
    protected void onPostExecute( Integer nRet )
    {
        // A cancelled task reports nothing, so the listener gets no callback at all in that case.
        if( isCancelled() )
        {
            return;
        }

        // On failure the host and URL are passed as null, whatever the fields hold.
        if( nRet != 0 )
        {
            mClient.onDiscoverReponse( nRet, null, null );
        }
        else
        {
            mClient.onDiscoverReponse( 0, mCamAddr, mDevInfoURL );
        }
    }

    public static void discoverDevices( Context appCtx, CanonCameraDisconverListener client )
    {
        // Uses the thread pool executor, so this discovery can run at the same time as other
        // AsyncTasks rather than waiting on the serial executor.
        new CanonCameraDisconver( appCtx, client ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

}
