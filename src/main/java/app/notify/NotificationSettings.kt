/*
 * Decides whether location-based notifications may run by reading the default SharedPreferences
 * and the granted location permission, then starts or stops LocationTracker to match.
 * canUseLocation combines the preference check with the permission check. setLocationNotification
 * stores the flag first, so that check already sees the new value.
 */
package app.notify

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import location.LocationTracker

internal class NotificationSettings(private val context: Context) {
    fun isAnyNotificationEnabled(): Boolean {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // Every key defaults to true, so with no stored preferences notifications count as
        // enabled.
        return sp.getBoolean("notification_news", true) || sp.getBoolean("notification_disaster", true) || sp.getBoolean("notification_info", true) || sp.getBoolean("notification_bosai", true) || sp.getBoolean("notification_weather", true) || sp.getBoolean("notification_crime", true) || sp.getBoolean("notification_government", true)
    }
    fun isLocationNotificationEnabled(): Boolean {
        val q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val anyEnabled = isAnyNotificationEnabled()
        // On API 29 and above the "notification_locational" flag is ignored and any enabled
        // category is enough; below that the flag, which defaults to false, must also be on.
        return if(q) anyEnabled else (sp.getBoolean("notification_locational", false) && anyEnabled)
    }
    fun hasLocationPermission(): Boolean {
        // API 29 and above need background location; older versions need fine location.
        val permission = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACCESS_BACKGROUND_LOCATION else Manifest.permission.ACCESS_FINE_LOCATION;
        val result = ContextCompat.checkSelfPermission(context, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }
    fun canUseLocation(): Boolean {
        return isLocationNotificationEnabled() && hasLocationPermission();
    }

    fun setLocationNotification(enabled: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        sp.edit().putBoolean("notification_locational", enabled).apply();
        if(canUseLocation())
            LocationTracker.start()
        else
            LocationTracker.stop()
    }
}
