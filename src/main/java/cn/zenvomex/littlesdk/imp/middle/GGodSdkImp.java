/*
 * Process-wide holder for the values that init reads: a lazily created singleton whose four fields
 * stay null until setup runs, and which each later setup overwrites all together.
 */
package cn.zenvomex.littlesdk.imp.middle;

/**
 * The 39 SDK's state: the game's keys and the device id, filled by LittleSDK.init.
 */
public class GGodSdkImp {

    private static GGodSdkImp sInstance;

    private String mAppKey;
    private String mAppPrivateKey;
    private String mAppChannel;
    private String mImei;

    /**
     * Synchronized so that two threads asking first cannot create two instances; the fields are
     * written and read without this lock.
     */
    public static synchronized GGodSdkImp instance() {
        if (sInstance == null) {
            sInstance = new GGodSdkImp();
        }
        return sInstance;
    }

    /**
     * All four are replaced at once, nulls included.
     */
    public void setup(String appKey, String appPrivateKey, String appChannel, String imei) {
        mAppKey = appKey;
        mAppPrivateKey = appPrivateKey;
        mAppChannel = appChannel;
        mImei = imei;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppPrivateKey() {
        return mAppPrivateKey;
    }

    public String getAppChannel() {
        return mAppChannel;
    }

    public String getImei() {
        return mImei;
    }
}
