/*
 * Answers API-level questions by comparing Build.VERSION.SDK_INT with a few thresholds, and many
 * feature checks share the same threshold. It also offers stateless helpers for layout direction,
 * dp-to-pixel conversion, number normalising and hour arithmetic. Every method is static and reads
 * only the device or its arguments.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

/**
 * Platform level checks and small conversions shared by every screen and the ringtone service.
 */
public class DeviceUtils {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Uses the same threshold as isLollipopOrLater. Callers ask by feature name, so moving one
     * feature to another level changes only its own method.
     */
    public static boolean supportsStatusBarColor() {
        return isLollipopOrLater();
    }

    /**
     * PhoneNumberUtils.formatNumber with a country code exists from API 21.
     */
    public static boolean usesCountryFormat() {
        return isLollipopOrLater();
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean supportsRuntimePermissions() {
        return isMarshmallowOrLater();
    }

    public static boolean needsWriteSettingsPermission() {
        return isMarshmallowOrLater();
    }

    public static boolean supportsRingtoneService() {
        return isMarshmallowOrLater();
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isWebResourceRequestSupported() {
        return isAtLeastNougat();
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isForegroundServiceRequired() {
        return isOreoOrLater();
    }

    /**
     * From API 28 the incoming number of a call needs call-log access.
     */
    public static boolean shouldWarnCallLog() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isRtl() {
        // The direction comes from the default locale, not from a view, so it follows the system
        // language even before any layout.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static int dpToPx(int dp, Context context) {
        // Multiplies by the display density and rounds to the nearest whole pixel. For example, 16
        // dp at density 2.0 gives 32 px, and 3 dp at 1.5 gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String normalizeNumber(String number) {
        return PhoneNumberUtils.normalizeNumber(number);
    }

    /**
     * The hour of day, 0 to 23, that lies the given number of hours from now.
     */
    public static int computeNextSchedule(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        // Calendar.add rolls over into the next day, so at 22:00 with hours 3 the result is 1. A
        // negative count goes back in the same way.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
}
