package com.dalsanix.connect.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Device checks and small view helpers shared by the screens and services.
 */
public class DeviceUtils {

    /**
     * Named by string so this helper does not pull the call service into every screen's build.
     */
    private static final String VIDEO_CALL_SERVICE = "com.dalsanix.connect.service.VideoCallService";

    /**
     * White status bar with dark icons.
     */
    public static void setStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        // The light status bar flag exists from API 23; older versions keep only the white bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Sets the whole visibility value, so any other system UI flags on the decor view are
            // cleared.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        // Null or empty gives false before the pattern runs.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Spoken by TalkBack when it is on; nothing happens otherwise.
     */
    public static void talkBackAnnounceAccessibility(Context context, String text) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // No manager or TalkBack off means nothing is sent.
        if (manager != null && manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(text);
            manager.sendAccessibilityEvent(event);
        }
    }

    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth, or with Bluetooth off, reports no headset.
        return adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no network at all.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when no phone call is ringing or going on.
     */
    public boolean isPhoneCallIdle(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing or an ongoing call both count as not idle.
        return manager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Whether the video call service of this app is running.
     */
    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE so the list is not cut short before the service is found.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VIDEO_CALL_SERVICE.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public int dpToPx(int dp) {
        // Uses the system display metrics: at density 2.75, 10 dp is 27.5 and rounds to 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Short form with at most one decimal, cut off rather than rounded up: 950 stays "950",
     * 1999 gives "1.9K", 2500000 gives "2.5M" and 3000000000 gives "3B".
     */
    public String convertToShortValue(Double value) {
        DecimalFormat format = new DecimalFormat("#.#");
        format.setRoundingMode(RoundingMode.DOWN);
        String[] suffixes = {"", "K", "M", "B"};
        int index = 0;
        double shortValue = value;
        // 1999 becomes 1.999 with index 1 and prints "1.9K"; past "B" it stops dividing, so 5e12
        // gives "5000B"; -1500 gives "-1.5K". A null value throws on unboxing.
        while (Math.abs(shortValue) >= 1000 && index < suffixes.length - 1) {
            shortValue /= 1000;
            index++;
        }
        return format.format(shortValue) + suffixes[index];
    }
}
