/*
 * Keeps the stored ids (device id, advertising id, registration id) in the Settings singleton
 * under fixed keys. Hardware facts come from the application context, and installed packages are
 * checked through the PackageManager. Most members are static; the lazily created instance exists
 * only for setAID and isPackageInstalled. isFraudAppRunning relies on a "fraud_apps" set stored
 * elsewhere in the app, and finds no match when nothing is stored.
 */
package com.belmetor.money.make.cash.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.belmetor.money.make.cash.ApplicationState;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * What the app knows about the device: its ids, OS version, form factor and installed apps.
 * Ids are kept in Settings.
 */
public class DeviceUtils {

    private static final String DEVICE_ID_KEY = "device_id_token";
    private static final String AID_KEY = "google_aid";
    private static final String REGISTRATION_ID_KEY = "registration_id";
    private static final String FRAUD_APPS_KEY = "fraud_apps";

    /**
     * Created on first use by getInstance, with no locking.
     */
    private static DeviceUtils instance = null;

    /**
     * The apps the share code can target; None leaves the share open to any app.
     */
    public enum App {
        None(null),
        Facebook("com.facebook.katana"),
        Facebook_Messenger("com.facebook.orca"),
        Google_Plus("com.google.android.apps.plus"),
        WhatsApp("com.whatsapp"),
        Twitter("com.twitter.android");

        private final String packageName;

        App(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    public static DeviceUtils getInstance() {
        if (instance == null) { instance = new DeviceUtils(); }
        return instance;
    }

    public static String getDeviceID() {
        // Returns null until setDeviceId has stored a value.
        return (String) Settings.getInstance().getObjectPreference(DEVICE_ID_KEY, null);
    }

    public static void setDeviceId(String deviceId) {
        Settings.getInstance().setObjectPreference(DEVICE_ID_KEY, deviceId);
    }

    /**
     * The telephony device id (IMEI/MEID), or null when the device gives none or refuses it.
     * Callers hold READ_PHONE_STATE before asking.
     */
    public static String getHardwareDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) ApplicationState.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            LogUtil.e(e.getMessage());
            return null;
        }
    }

    /**
     * Makes the advertising id once; later calls keep the stored one.
     */
    public void setAID() {
        // The check is on presence, not value, so a stored id is never replaced here. A random
        // UUID string is 36 characters long.
        if (!Settings.getInstance().contains(AID_KEY)) {
            Settings.getInstance().setObjectPreference(AID_KEY, UUID.randomUUID().toString());
        }
    }

    public static String getGoogleAID() {
        // A sign-out clears the settings, so the id is made again when missing.
        getInstance().setAID();
        return (String) Settings.getInstance().getObjectPreference(AID_KEY, null);
    }

    public static void setRegistrationId(String registrationId) {
        Settings.getInstance().setObjectPreference(REGISTRATION_ID_KEY, registrationId);
    }

    public static String getOsVersion() {
        // Returns the release string shown to users, for example "7.1.1", which
        // convertStrOsVersionToDouble can turn into a number.
        return Build.VERSION.RELEASE;
    }

    /**
     * "x.y.z" becomes x.yz, so "4.4.2" gives 4.42, "4.4" gives 4.4 and "15" gives 15; "-1" stays -1.
     * Android's minor and patch numbers are single digits, so the order of versions is kept. A
     * version that is not numeric gives 0.
     */
    public static double convertStrOsVersionToDouble(String version) {
        // split takes a regex, so the dot is escaped, and trimming first keeps surrounding spaces
        // out of the parse. For example, "7.1.1" gives the parts 7, 1 and 1 and ends as 7.11,
        // while "8.0" ends as 8.0.
        String[] parts = version.trim().split("\\.");
        StringBuilder number = new StringBuilder(parts[0]);
        if (parts.length > 1) {
            number.append('.');
            for (int i = 1; i < parts.length; i++) {
                number.append(parts[i]);
            }
        }
        try {
            return Double.parseDouble(number.toString());
        } catch (NumberFormatException e) {
            // Also reached for text such as "P", which Double.parseDouble rejects.
            return 0;
        }
    }

    public static boolean isTablet() {
        // Masks out the screen-size bits and treats LARGE and above as a tablet, since the size
        // constants rise in that order.
        return (ApplicationState.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True for a build signed with test keys or when an su binary is present.
     */
    public static boolean isRooted() {
        // Build.TAGS can be null, hence the check before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] suPaths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/data/local/su"};
        for (String path : suPaths) {
            // A single existing path is enough, and the loop stops at the first hit.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the Google Play services app is installed on the device.
     */
    public static boolean isGooglePlayServicesAvailable() {
        // Only checks that the package is present, not which version it is.
        return isAppInstalledOnDevice(ApplicationState.getAppContext(), "com.google.android.gms");
    }

    public static boolean isAppInstalledOnDevice(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra details; all that matters is whether the lookup throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        // Instance form of isAppInstalledOnDevice for callers that hold the singleton.
        return isAppInstalledOnDevice(context, packageName);
    }

    /**
     * Whether any package of the stored "fraud_apps" blacklist is on the device.
     */
    public static boolean isFraudAppRunning(Context context) {
        // The stored value is cast to Set<String> without a check. When nothing is stored, the
        // empty default set makes the loop run zero times and the result false.
        Set<String> fraudApps = (Set<String>) Settings.getInstance().getObjectPreference(FRAUD_APPS_KEY,
                new HashSet<String>());
        for (String packageName : fraudApps) {
            // Returns at the first blacklisted package found and logs its name.
            if (isAppInstalledOnDevice(context, packageName)) {
                LogUtil.d("Fraud app found: " + packageName);
                return true;
            }
        }
        return false;
    }
}
