/*
 * Builds signed video URLs and decrypts Base64 URL payloads by handing the work to native methods
 * from the url_encryption library. The two-argument getVideoUrl splits a URL into host and path,
 * then adds an expiry timestamp and a random value. It passes these with the key to
 * getEncryptionUrl. The one-argument form decodes the payload and decrypts it with the fixed IV.
 */
package com.selnofen.videourlencryption;

import android.net.Uri;
import android.util.Base64;

public class VideoUrlEncryption {
    static{
        // Runs when the class is first used. If the native library is missing, class
        // initialization fails and no method can be used.
        System.loadLibrary("url_encryption");
    }

    //默认静态向量
    private static byte[] iv = {
            0x12, 0x34, 0x56, 0x78,
            (byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF
    };

    private static VideoUrlEncryption mInstance = null;

    /**
     * The instance is created on the first call and returned again on every later call.
     */
    public static VideoUrlEncryption getInstance(){
        if(mInstance == null){
            mInstance = new VideoUrlEncryption();
        }
        return mInstance;
    }

    public  String getVideoUrl(String key) {
        byte[] encryptionUrl = Base64.decode(key, Base64.DEFAULT);
        byte[] decryptionUrl = getDecryptionUrl(encryptionUrl, iv);
        return new String(decryptionUrl);
    }

    public  String getVideoUrl(String url, String key) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String filePath = uri.getPath();
        // Expiry is three hours ahead, in epoch seconds, then written as hex. For example, 1000
        // seconds becomes 11800, which is 2e18.
        String timestamp = (System.currentTimeMillis() / 1000 + 3 * 60 * 60 + "");
        timestamp = Long.toHexString(Long.parseLong(timestamp));
        // Always a six-digit number from 100000 to 999999, because the factor before scaling lies
        // in [1, 10).
        long random = (long) ((Math.random() * 9 + 1) * 100000);
        return getVideoUrl(host, filePath, timestamp, key, random+"");
    }

    private  String getVideoUrl(String host, String filePath, String timestamp, String key, String random){
        return getEncryptionUrl(host, filePath, timestamp, key, random);
    }

    public static native String getEncryptionUrl(String host, String filePath, String timestamp,  String key, String  random);

    public static native byte[] getDecryptionUrl(byte[] encryptionUrl, byte[] iv);
}
