// Stand-in for TapPay's TPDSetup (obfuscated): keeps the app id, key and server type; the fraud id is made on the device.
package tech.cherri.tpdirect.api;

import android.content.Context;

import java.util.UUID;

public final class TPDSetup {
    private static TPDSetup instance;
    private static TPDServerType serverType;
    private static final String FRAUD_ID = UUID.randomUUID().toString();

    private final int appId;
    private final String appKey;

    private TPDSetup(int appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /** initInstance */
    public static synchronized TPDSetup a(Context context, int appId, String appKey, TPDServerType type) {
        instance = new TPDSetup(appId, appKey);
        serverType = type;
        return instance;
    }

    /** getInstance */
    public static synchronized TPDSetup a(Context context) {
        if (instance == null) {
            instance = new TPDSetup(0, null);
        }
        return instance;
    }

    /** SDK version */
    public static String a() {
        return "stand-in";
    }

    /** server type given to initInstance */
    public static TPDServerType e() {
        return serverType;
    }

    /** fraud (device) id: a random UUID kept for the process */
    public String b() {
        return FRAUD_ID;
    }
}
