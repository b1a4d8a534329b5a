package com.dortaro.moca.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dortaro.moca.MOCA;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Various system-level information, such as current time, device and system information, etc.
 */
public class SystemInfo {
    /**
     * Get current timestamp in UTC timezone.
     *
     * @return Current timestamp in UTC timezone.
     */
    public static long getTimestampNow() {
        return System.currentTimeMillis();
    }

    /**
     * Get current timestamp in local device timezone.
     *
     * @return Current timestamp in local device timezone.
     */
    public static long getLocalTimestampNow() {
        TimeZone tz = TimeZone.getDefault();
        long now = SystemInfo.getTimestampNow();
        // Adds the zone offset in effect at that instant, DST included, so the result is
        // wall-clock time encoded as epoch millis. For example, at UTC+2 a UTC value of 1000
        // becomes 7201000. It is no longer a true UTC instant and must not be fed back into time
        // zone conversions.
        now += tz.getOffset(now);
        return now;
    }

    /**
     * Get device name.
     *
     * @return The name of the device
     */
    public static String getDeviceName() {
        return SystemInfo.getLocalBluetoothName();
    }

    /**
     * Returns whatever the Bluetooth service reports as local device name. Depending on settings on
     * Android devices, the name can be customized.
     *
     * @return The name of the local device as reported by the Bluetooth service.
     */
    public static String getLocalBluetoothName() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Devices without Bluetooth have no default adapter; report no name rather than fail.
            if (bluetoothAdapter == null) return null;
            return bluetoothAdapter.getName();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the carrier name, or "unknown" if it is not known. For Android, we use {@link
     * TelephonyManager#getSimOperatorName()} to obtain that value.
     *
     * @return The name of the current carrier, or "unknown" if it is missing or empty
     * @see TelephonyManager#getSimOperatorName()
     */
    public static String getCarrierName() {
        String carrierName = null;

        Context context = MOCA.getApplication();

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                carrierName = tm.getSimOperatorName();
            }
        } catch (Throwable t) {
            carrierName = null;
        }

        // An empty operator name, such as when no SIM is present, is treated the same as a missing
        // one.
        if (carrierName == null || carrierName.length() == 0) {
            carrierName = "unknown";
        }

        return carrierName;
    }

    /**
     * Returns the current carrier country code, or "unknown" if it is not known.
     *
     * @return The carrier country code
     * @see TelephonyManager#getSimCountryIso()
     */
    public static String getCarrierCountry() {
        String result = "unknown";
        Context context = MOCA.getApplication();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Unlike getCarrierName, an empty or null ISO code from the telephony service is
            // returned as is; "unknown" covers only a missing service or a thrown error.
            if (tm != null) result = tm.getSimCountryIso();
        } catch (Throwable t) {
            result = "unknown";
        }

        return result;
    }

    /**
     * Returns the current mobile network name, or "unknown" if it is not known. Note that in some
     * cases, this value may be different that the one returned by {@link
     * SystemInfo#getCarrierName()}, when, for example, the user is roaming.
     *
     * @return The mobile network name
     * @see com.dortaro.moca.utils.SystemInfo#getCarrierName()
     */
    public static String getCurrentNetworkName() {
        String result = "unknown";
        Context context = MOCA.getApplication();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // An empty or null name is passed through unchanged; only a missing service or an
            // exception gives "unknown".
            if (tm != null) result = tm.getNetworkOperatorName();
        } catch (Throwable t) {
            result = "unknown";
        }
        return result;
    }

    /**
     * Returns the current mobile network location country ISO code, or "unknown" if it is not known.
     * Note that in some cases, this value may be different that the one returned by {@link
     * SystemInfo#getCarrierCountry()}, when, for example, the user is roaming.
     *
     * @return The network country ISO code
     * @see SystemInfo#getCarrierCountry()
     */
    public static String getCurrentNetworkCountry() {
        String result = "unknown";
        Context context = MOCA.getApplication();
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) result = tm.getNetworkCountryIso();
        } catch (Throwable t) {
            result = "unknown";
        }
        return result;
    }

    /**
     * Returns the current location status, based on the caller's location permissions. Possible
     * return values are: *
     * enabledAlways - Coarse or fine location permission is granted. *
     * denied - Neither coarse nor fine location permission is granted.
     *
     * @return The location status
     */
    public static String getLocationStatus() {
        Context context = MOCA.getApplication();
        PackageManager pm = context.getPackageManager();
        // Outside a binder transaction this is the app's own uid, so the check normally concerns
        // this app's own permissions.
        int callerPerm = Binder.getCallingUid();
        String pkgName = pm.getNameForUid(callerPerm);

        int coarsePermissionCheck = context.getPackageManager().checkPermission( Manifest.permission.ACCESS_COARSE_LOCATION, pkgName);
        int finePermissionCheck = context.getPackageManager().checkPermission( Manifest.permission.ACCESS_FINE_LOCATION, pkgName);

        // Either permission is enough. Whether location services are actually switched on is not
        // checked, so "enabledAlways" only reflects granted permissions.
        if ((coarsePermissionCheck == PackageManager.PERMISSION_GRANTED) || (finePermissionCheck == PackageManager.PERMISSION_GRANTED) )
            return getLocationStatusEnabled();
        else
            return "denied";
    }

    /**
     * @return Always "enabledAlways", the status reported when location permission is granted.
     * @see SystemInfo#getLocationStatus()
     */
    public static String getLocationStatusEnabled() {
        return "enabledAlways";
    }

    /**
     * @return Always "unknown".
     */
    public static String getPushStatus() {
        String result = "unknown";
        return result;
    }

    /**
     * Returns the current connected Wifi SSID, or null otherwise.
     *
     * @return The current connected Wifi SSID
     */
    public static String getCurrentWifiName() {
        String result = null;
        Context context = MOCA.getApplication();
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each lookup below returns null early, so callers get null both for "no Wi-Fi" and
            // for "could not tell".
            if (connManager == null) return null;
            NetworkInfo ni = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // The SSID is read only when the Wi-Fi network reports connected; otherwise a stale or
            // placeholder SSID could be returned.
            if ((ni == null) || (!ni.isConnected())) return null;
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr == null) return null;
            WifiInfo wi = wifiMgr.getConnectionInfo();
            if (wi == null) return null;
            // Android may report the SSID wrapped in double quotes; it is returned unmodified.
            result = wi.getSSID();
        } catch (Throwable t) {
            result = null;
        }
        return result;
    }

    /**
     * Returns the connectivity type, as seen by Android. The value is a generalization, as the
     * specific type and subtype offered by ConnectivityManager can't be reported. See documentation
     * for Android's {@link ConnectivityManager}.
     *
     * @return The connectivity type as a String
     */
    public static String getCurrentConnectivity() {
        String result = null;
        Context context = MOCA.getApplication();
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service gives null, which differs from the "Disconnected" returned when
            // there is no active connected network.
            if (connManager == null) return null;
            NetworkInfo ni = connManager.getActiveNetworkInfo();
            if ((ni == null) || (!ni.isConnected())) return "Disconnected";

            int type = ni.getType();

            if (type == ConnectivityManager.TYPE_WIFI) {
                result = "Wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                // The numeric subtype is appended raw, for example "Mobile 13", so consumers must
                // map the number themselves.
                result = "Mobile " + ni.getSubtype();
            } else if (type == ConnectivityManager.TYPE_BLUETOOTH) {
                result = "Bluetooth";
            } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                result = "Ethernet";
            } else if (type == ConnectivityManager.TYPE_WIMAX) {
                result = "Wimax";
            } else {
                result = "Other";
            }
        } catch (Throwable t) {
            result = null;
        }
        return result;
    }

    /**
     * Get device model name. Returns strings such as "LG Nexus 5X" or "Samsung Galaxy S6".
     *
     * @return The model name of this device.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model string already begins with it. The match is
        // case-sensitive, so "samsung" versus "SAMSUNG-SM" still gets a prefix.
        if (model.startsWith(manufacturer)) {
            return Strings.capitalize(model);
        } else {
            return Strings.capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Get device type, meaning the stringified version of the device manufacturer name. Returns
     * strings such as "HTC", "Samsung", "Motorola", etc.
     *
     * @return The type of this device
     */
    public static String getDeviceType() {
        return Strings.capitalizeAll(Build.MANUFACTURER);
    }

    /**
     * Get system name. It always returns the "Android" String.
     *
     * @return The system name, "Android"
     */
    public static String getSystemName() {
        return "Android";
    }

    /**
     * Get system version. Returns Strings like "4.4.4" , "5.1.1".
     *
     * @return This device's system version
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the local timezone's abbreviation, such as "CET" (Central European Time).
     *
     * @return The local timezone's abbreviation
     */
    public static String getLocalTimeZoneAbbreviation() {
        // false asks for the standard-time name even while daylight saving is in effect, so the
        // result stays the same all year.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
    }

    /**
     * Returns the local timezone's name. For example: "Europe/Paris".
     *
     * @return The local timezone's name
     */
    public static String getLocalTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Get country of the device's system (i.e. settings). Returns eg: "us", "gb", "fr", etc.
     *
     * @return the country code
     */
    public static String getCountry() {
        // May be empty when the default locale has no country; lowercasing uses the default
        // locale's case rules.
        return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Get the language of the device system (i.e. settings).
     *
     * @return The language used by the system
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    /**
     * Get the app's package name, e.g.: com.youcompany.yourapp
     *
     * @return The app's package name
     */
    public static String getAppBundleId() {
        Context context = MOCA.getApplication();
        return context.getPackageName();
    }

    /**
     * Get the app's vendor identifier.
     *
     * @return Always "unknown"
     */
    public static String getAppVendorId() {
        return "unknown";
    }

    /**
     * Get the app's label from its application info.
     *
     * @return The app's name
     */
    public static String getAppName() {
        Context context = MOCA.getApplication();
        int stringId = context.getApplicationInfo().labelRes;
        // A label declared as a literal string has no resource: labelRes is then 0.
        return stringId == 0 ? String.valueOf(context.getApplicationInfo().nonLocalizedLabel)
                : context.getString(stringId);
    }

    /**
     * Get the app's current version name.
     *
     * @return The app's version name, or "unknown" if not set
     */
    public static String getAppVersion() {
        String appVersion = "";
        try {
            Context context = MOCA.getApplication();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing versionName is reported as "unknown", the same as a lookup failure, so the
            // "" initial value is never returned.
            if (packageInfo.versionName != null) appVersion = packageInfo.versionName; else
                appVersion = "unknown";
        } catch (PackageManager.NameNotFoundException nnfe) {
            appVersion = "unknown";
        }
        return appVersion;
    }

    /**
     * @return One of: *
     * gcm - Google Play Services is available * null - Google Play Services is not available *
     * none - Availability could not be checked
     */
    public static String getPushProvider() {

        // Three outcomes: "gcm" when available, null when the check ran but failed, and "none"
        // only when the check itself threw.
        String pushProvider = "none";
        try {
            int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MOCA.getApplication());
            if (isGooglePlayServicesAvailable == ConnectionResult.SUCCESS) {
                pushProvider = "gcm";
            } else {
                pushProvider = null;
            }
        } catch (Throwable t) {
            // Play Services library missing or failing: keep "none"
        }
        return pushProvider;
    }

}
