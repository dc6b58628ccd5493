/*
 * Lazily created singleton with two helpers: an MD5 hex digest and a connectivity check. The check
 * needs setContext first, which LittleSDK.init does, since mContext is null until then.
 */
package cn.zenvomex.littlesdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    private static CommonUtils sInstance;

    private Context mContext;

    public static synchronized CommonUtils instance() {
        if (sInstance == null) {
            sInstance = new CommonUtils();
        }
        return sInstance;
    }

    /** LittleSDK.init hands the game's context in; isNetWorkActive reads it. */
    public void setContext(Context context) {
        // Keeps the application context rather than the activity passed in, so the singleton holds
        // nothing tied to one activity.
        mContext = context.getApplicationContext();
    }

    /** 32 lowercase hex digits of the MD5 of the UTF-8 text. */
    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            // Signum 1 makes the digest a positive number, and %032x pads with zeros, so a digest
            // that starts with zero bytes still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public boolean isNetWorkActive() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the call answers null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
