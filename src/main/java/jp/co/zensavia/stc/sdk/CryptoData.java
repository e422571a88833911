/*
 * Encrypts and decrypts short strings with a key kept in the Android keystore under one alias,
 * exchanging ciphertext as lowercase hex text. On construction it probes whether AES-CBC works on
 * the device and picks AES (mChiper 1) or RSA-OAEP (mChiper 2), then creates or reuses the key for
 * the alias. If an existing key is judged unusable under the chosen scheme, mReqConvert is raised.
 * Callers then check isNeedKeyUpdate and pass stored values through convertNewString, which
 * recreates the key and re-encrypts. mChiper, mReqConvert, mValidRSA and mAlias are shared state
 * set during construction and changed by convertNewString.
 */
package jp.co.zensavia.stc.sdk;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

public class CryptoData {
	/**
	 * Single shared instance; only the alias passed on the first getInstance call is used, and
	 * later arguments are ignored.
	 */
	private static CryptoData mThis = null;
	/**
	 * A fixed locale keeps the hex output in ASCII digits whatever the device locale is.
	 */
	private static final Locale mLocaleRule = new Locale("en", "US");

    private static final String KEY_PROVIDER       = "AndroidKeyStore";
    private static final String ALGORITHM          = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String IVKEY              = "stc.cryptostring";

    private KeyStore mKeyStore  = null;
    private String   mAlias     = "";

    /**
     * Set when an existing key must be replaced and stored values re-encrypted.
     */
    private boolean  mReqConvert = false;
    /**
     * Lets convertNewString recover old values with the RSA key before that key is deleted.
     */
    private boolean  mValidRSA   = false;
    /**
     * 0 until checkChiper runs, then 1 for AES or 2 for RSA.
     */
    private int      mChiper     = 0;

    private CryptoData(String arg) {
        mAlias = arg;
        prepareKeyStore();
    }

    // インスタンスを取得
    public static synchronized CryptoData getInstance(String arg) {
        if (mThis == null) {
            mThis = new CryptoData(arg);
        }
        return mThis;
    }

    // keyStoreの準備
    private void prepareKeyStore() {
		try {
			mKeyStore = KeyStore.getInstance(KEY_PROVIDER);
			mKeyStore.load(null);
            // The probe must run first, because createNewKey reads mChiper to choose the key type.
            checkChiper(mAlias + ".test");

            // Existence is captured before createNewKey, because that call creates the alias when
            // it is missing.
            boolean flag = mKeyStore.containsAlias(mAlias);
            createNewKey( mAlias);
			if( flag) {
                try {
                    // An existing key that round-trips under the current scheme needs no
                    // conversion; any exception counts as a failure and leaves flag set.
                    String str = decryptString( encryptString( "test"));
                    if( str.compareTo("test") == 0) flag = false;
                } catch (Exception e) { }

                if( flag) mReqConvert = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    // 使用可能な暗号アルゴリズムのチェック
    private void checkChiper(String test_alias) {
        // Removes a leftover probe key so that generation starts fresh.
        try {  // テスト用の鍵が残っていれば削除
            if (mKeyStore.containsAlias(test_alias)) {
                mKeyStore.deleteEntry(test_alias);
            }
        } catch (KeyStoreException ex) {
        }

        boolean flag = false;
        String olds_alias = mAlias;
        // mAlias is switched to the probe alias during the tests and restored at the end.
        mAlias = test_alias;

        try{ //RSAをテスト
            createRSAKey(test_alias);
            // The RSA round trip runs, but its outcome never sets flag; only the AES probe below
            // decides.
            String str = rsaDecryptString( rsaEncryptString("test", test_alias), test_alias);
            if( str.compareTo( "test") == 0) flag = false;
            flag = false; // テスト中止
        }catch(Exception e){
        }

        try {
            if (mKeyStore.containsAlias(test_alias)) {
                mKeyStore.deleteEntry(test_alias);
            }
        } catch (KeyStoreException ex) {
        }

        try{ //AESテスト
            createAESKey(test_alias);
            String str = aesDecryptString( aesEncryptString("test", test_alias), test_alias);
            // Only a successful AES round trip sets flag; an unsupported algorithm or parameter,
            // or any other exception, leaves it false.
            if( str.compareTo( "test") == 0) flag = true;
        }catch(InvalidAlgorithmParameterException | NoSuchAlgorithmException ex){
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            if (mKeyStore.containsAlias(test_alias)) {
                mKeyStore.deleteEntry(test_alias);
            }
        } catch (KeyStoreException ex) {
        }

        mAlias = olds_alias;
        // Example: if AES key generation fails on a device, flag stays false and mChiper becomes
        // 2, so later keys are RSA.
        if( flag) mChiper = 1;
        else mChiper = 2;
    }

    // KeyPair(RSA)の作成
    private void createRSAKey(String alias)throws  NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
		KeyPairGenerator kpGenerator = null;
		kpGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_PROVIDER);

		// The key pair may only decrypt, with OAEP padding; encryption uses the certificate's
		// public key instead. With the default 2048-bit size, ciphertext is 256 bytes, or 512 hex
		// characters.
		KeyGenParameterSpec ksp = new KeyGenParameterSpec.Builder( alias, KeyProperties.PURPOSE_DECRYPT)
				.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
				.build();
		kpGenerator.initialize(ksp);
		kpGenerator.generateKeyPair();
    }

    // AESKeyの作成
    private void createAESKey(String alias)throws  InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
        // Turning off randomized encryption lets the AES helpers supply their own fixed IV, so the
        // same plaintext always gives the same ciphertext under one key.
        KeyGenParameterSpec ksp = new KeyGenParameterSpec.Builder( alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setCertificateSubject(new X500Principal("CN=" + alias))
            .setCertificateSerialNumber(BigInteger.valueOf(1))
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setRandomizedEncryptionRequired(false)
            .build();
        keyGenerator.init(ksp);
        keyGenerator.generateKey();
    }

    // KeyPairの作成
    private void createNewKey(String alias) throws KeyStoreException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
    	// 事前にキーペアーが存在するかを確認する
    	if( mKeyStore.containsAlias( alias)) {
			// 鍵があると判断
			if( mKeyStore.getCertificate(alias) != null) {
                if(mChiper != 2){
                    mReqConvert = true;
                    try{ //RSAテスト
                        String str = rsaDecryptString(rsaEncryptString("testest", alias), alias);
                        // mValidRSA is set only when the round trip completes yet returns a
                        // different string; an exception leaves it unchanged.
                        if (str.compareTo("testest") != 0) mValidRSA = true;
                    }catch(Exception e){
                    }
                }
			}
		} else {
            // Any value other than 1 creates an RSA key pair; after checkChiper has run, this
            // means mChiper is 2.
            if(mChiper != 1){
                // 鍵が存在しない
                createRSAKey( alias);
            }else{
                createAESKey( alias);
            }
		}
    }

    // 戻り値の文字の更新
    public String convertNewString(String arg) {
    	// Returns the value re-encrypted under the current key, or null when decryption throws or
    	// no old value is recovered.
    	try {
			String org = null;
			// In conversion mode the old value comes only from the RSA key, and only when
			// mValidRSA is set. Otherwise org stays null and null is returned, though the key is
			// still recreated.
			if( mReqConvert ) {
			    if(mValidRSA){
				    org = rsaDecryptString(arg, this.mAlias);// 古い暗号ライブラリによる復元
                }
                try {
					if( mKeyStore.containsAlias(this.mAlias)) mKeyStore.deleteEntry(this.mAlias);
				} catch (KeyStoreException ex) { }

				// The alias was just deleted, so this creates a fresh key of the current scheme;
				// clearing mReqConvert sends later calls down the plain decrypt-and-re-encrypt
				// path.
				createNewKey(this.mAlias); // 新規に作成してみる
				mReqConvert = false; // 変換をしない
			} else {
				// Outside conversion the value is decrypted and re-encrypted with the same key;
				// under AES the fixed IV reproduces the same hex, while RSA OAEP output differs on
				// each call.
				org = decryptString(arg);// 復号
			}
			if( org != null) {
				// 現在の暗号方式で再暗号化
                arg = encryptString(org);
				return arg;
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	return null;
    }

    // 途中で暗号が切り替わったかチェック
    public boolean isNeedKeyUpdate() {
    	return mReqConvert;
    }

    // String(仮名)を暗号化
    public String encryptString(String arg) throws Exception {
    	if( mChiper == 2) return rsaEncryptString( arg, this.mAlias);
    	else return aesEncryptString( arg, this.mAlias);
    }

    private String	aesEncryptString(String arg ,String alias) throws  Exception {
        SecretKey sk = (SecretKey) mKeyStore.getKey(alias, null);
        Cipher c = Cipher.getInstance( "AES/CBC/PKCS7Padding");
        // The constant's bytes serve as the CBC IV, which must be 16 bytes long.
        c.init( Cipher.ENCRYPT_MODE, sk, new IvParameterSpec( IVKEY.getBytes()));

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream( outputStream, c);
        cipherOutputStream.write( arg.getBytes( "UTF-8"));
        // Closing the stream runs the final cipher step, which writes the last padded block.
        cipherOutputStream.close();

        StringBuffer buf = new StringBuffer();
        // Example: "test" is 4 UTF-8 bytes, PKCS7 pads it to one 16-byte block, and the result is
        // 32 hex characters.
        byte[] d = outputStream.toByteArray();
        for (int i = 0; i != d.length; i++)
        {
            // %02x prints a negative byte as its unsigned value, so byte -1 becomes ff.
            buf.append(String.format(mLocaleRule,"%02x", d[i]));
        }
        return buf.toString();
    }

    private String rsaEncryptString(String arg, String alias) throws Exception {
		// Requires a certificate under the alias, which an AES entry does not have.
		PublicKey key = mKeyStore.getCertificate(alias).getPublicKey();
		Cipher c = Cipher.getInstance(ALGORITHM);
		c.init(Cipher.ENCRYPT_MODE, key);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		CipherOutputStream cipherOutputStream = new CipherOutputStream( outputStream, c);
		cipherOutputStream.write( arg.getBytes( "UTF-8")); // フォーマットに注意
		cipherOutputStream.close();

		// 16進数へ変換
		StringBuffer buf = new StringBuffer();
		byte[] d = outputStream.toByteArray();
		for (int i = 0; i != d.length; i++)
		buf.append(String.format(mLocaleRule,"%02x", d[i]));
		return buf.toString();
    }

    // 暗号化された16進数Stringを復号
    public  String decryptString(String arg) throws Exception {
    	if( mChiper == 2) return rsaDecryptString( arg, this.mAlias);
    	else return aesDecryptString( arg, this.mAlias);
    }

    private String aesDecryptString( String arg, String alias) throws Exception {
        // Null or empty input returns null instead of throwing.
        if( arg == null || arg.length() == 0) return null;

        SecretKey sk = (SecretKey) mKeyStore.getKey(alias, null);
        Cipher c = Cipher.getInstance( "AES/CBC/PKCS7Padding");
        c.init( Cipher.DECRYPT_MODE, sk, new IvParameterSpec( IVKEY.getBytes()));

        // Hex is read two characters at a time and a trailing odd character is dropped; "ff"
        // parses to 255, which the cast turns into byte -1.
        byte[] bytes = new byte[ arg.length()/2];
        for( int i=0 ; i<bytes.length ; i++) {
            bytes[i] = (byte)Integer.parseInt( arg.substring( i*2, (i+1)*2), 0x10);
        }

        CipherInputStream cipherInputStream = new CipherInputStream( new ByteArrayInputStream( bytes), c);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        int nextByte;
        // Reading until -1 lets the stream finish the cipher and strip the padding.
        while ((nextByte = cipherInputStream.read()) != -1) {
            output.write(nextByte);
        }
        output.close();

        return output.toString("UTF-8");
    }

    private String rsaDecryptString( String arg, String alias) throws Exception {
    	if( arg == null || arg.length() == 0) return null;

		// The private key stays inside the keystore; the OAEP SHA-256 transformation matches a
		// digest allowed when the key was created.
		PrivateKey key = (PrivateKey)mKeyStore.getKey(alias, null);
		Cipher c = Cipher.getInstance(ALGORITHM);
		c.init(Cipher.DECRYPT_MODE, key);

		// Same hex decoding as the AES path: two characters per byte, with a trailing odd
		// character ignored.
		byte[] bytes = new byte[arg.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(arg.substring(i * 2, (i + 1) * 2), 0x10);
		}

		CipherInputStream cipherInputStream = new CipherInputStream( new ByteArrayInputStream(bytes), c);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int nextByte;
		while ((nextByte = cipherInputStream.read()) != -1) {
			output.write(nextByte);
		}
		output.close();

		return output.toString("UTF-8");
    }
}
