package location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import app.notify.TopicSubscriber
import jp.co.tbs.newsdig.MainApplication

/**
 * Follows the device with one listener on one provider, so that the current-location topics move with it.
 */
object LocationTracker {
    const val PROVIDER = LocationManager.GPS_PROVIDER

    /**
     * One shared instance, so that removeUpdates in stop() matches the registration made in
     * start(). The Location it receives is not used.
     */
    private val listener = LocationListener { TopicSubscriber(MainApplication.context).updateTopicSubscriptions(null) }

    private fun locationManager() = MainApplication.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun start() {
        // At most one update per 60 s, and only after 1,000 m of movement.
        locationManager().requestLocationUpdates(PROVIDER, 60_000L, 1_000f, listener)
    }

    fun stop() {
        locationManager().removeUpdates(listener)
    }
}
