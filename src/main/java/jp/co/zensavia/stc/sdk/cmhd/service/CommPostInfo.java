/*
 * Connection endpoint of a receiver (address, port, REST API port), with helpers to compare two
 * endpoints and test for emptiness.
 */
package jp.co.zensavia.stc.sdk.cmhd.service;

///////////////////////////////////////////////////////////////////////////////
///
///　受信機接続状態
public class CommPostInfo {

    public String mAddr = "";    //  IPアドレス/デバイスタイプ
    public int    mPort = 0;     //  Port番号
    public int    mRestApiPort = 0;  //  REST API用port番号

    /**
     * Matches only port and address; mRestApiPort is not compared.
     */
    public boolean compare(CommPostInfo tagInfo) {
        if (tagInfo.mPort != this.mPort) {
            return false;
        } else {
            return (tagInfo.mAddr.compareTo(this.mAddr) == 0);
        }
    }

    /**
     * True only when the port is 0 and the address is empty at the same time; port 0 with an
     * address counts as set.
     */
    public boolean isEmpty() {
        return (mPort == 0 && mAddr.isEmpty());
    }
}
