/*
 * Checks that enabling location notifications starts LocationTracker only when location
 * permissions are granted. It also checks that a simulated fix turns into current-area topics on
 * the server, and that disabling removes the tracker's location request.
 */
package app.notify

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import location.LocationTracker
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationSettingsTest : AppTestBase() {
    private val locationManager get() = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Test
    fun trackerFollowsTheDeviceWhileEnabledAndStopsWhenDisabled() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        NotificationSettings(context).setLocationNotification(true)
        // These coordinates lie nearest the 2710000 office, which is why the expected topics carry
        // 271004.
        locationManager.simulateLocation(Location(LocationTracker.PROVIDER).apply {
            latitude = 34.70
            longitude = 135.50
        })
        // The listener's topic update reaches the server asynchronously, so the test polls instead
        // of asserting at once.
        waitFor { device().topics.isNotEmpty() }
        assertTrue(device().topics.containsAll(listOf("current_大阪府", "current_271004", "gov_current_271004")))

        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        NotificationSettings(context).setLocationNotification(false)
        // An empty request list for the provider shows that removeUpdates ran for the tracker's
        // listener.
        assertTrue(locationManager.getLocationRequests(LocationTracker.PROVIDER).isEmpty())
    }

    @Test
    fun withoutPermissionTheTrackerDoesNotStart() {
        // No permission is granted in this test, so enabling must leave the provider without a
        // request.
        NotificationSettings(context).setLocationNotification(true)
        assertTrue(locationManager.getLocationRequests(LocationTracker.PROVIDER).isEmpty())
    }
}
