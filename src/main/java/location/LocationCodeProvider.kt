/*
 * Finds the device's area by scanning the whole office table for the entry nearest the provider's
 * cached fix. No new fix is requested, so the answer is only as current as the last one
 * LocationTracker's provider stored. The permission and setting check runs first, so
 * LocationManager is never queried when location notifications can't be used.
 */
package location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.notify.NotificationSettings

/**
 * The area code of where the device is, as "<5-digit JIS municipality code>00": that of the nearest
 * municipality seating a prefectural office. Null unless location notifications can be used and the
 * tracker's provider has a last known location.
 */
internal class LocationCodeProvider(private val context: Context) {
    fun currentCode(): String? {
        if(!NotificationSettings(context).canUseLocation())
            return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A provider that has never had a fix gives null here, which becomes the null result.
        val location = manager.getLastKnownLocation(LocationTracker.PROVIDER) ?: return null
        // The table is never empty, so minBy always has an answer; on an exact tie the earlier
        // entry wins. For example, a fix at 34.70, 135.50 lies about 2 km from 2710000 (34.6863,
        // 135.5200) but about 29 km from 2810000 (34.6913, 135.1830), so 2710000 is chosen.
        return offices.minBy { distance(location, it) }.code
    }

    /**
     * Gives the ellipsoidal distance in metres; only the ordering matters to the caller, so the
     * unit is never converted.
     */
    private fun distance(location: Location, office: Office): Float {
        val result = FloatArray(1)
        // With a one-element array only the distance is written; bearings would need a longer
        // array.
        Location.distanceBetween(location.latitude, location.longitude, office.latitude, office.longitude, result)
        return result[0]
    }
}

/**
 * Latitude and longitude are decimal degrees, in the form Location.distanceBetween takes.
 */
private class Office(val code: String, val latitude: Double, val longitude: Double)

// The municipalities that seat the 47 prefectural offices.
private val offices = listOf(
    Office("0110000", 43.0642, 141.3469),
    Office("0220100", 40.8244, 140.7400),
    Office("0320100", 39.7036, 141.1527),
    Office("0410000", 38.2688, 140.8721),
    Office("0520100", 39.7186, 140.1024),
    Office("0620100", 38.2404, 140.3633),
    Office("0720100", 37.7503, 140.4676),
    Office("0820100", 36.3418, 140.4468),
    Office("0920100", 36.5657, 139.8836),
    Office("1020100", 36.3912, 139.0609),
    Office("1110000", 35.8570, 139.6489),
    Office("1210000", 35.6051, 140.1233),
    Office("1310400", 35.6895, 139.6917),
    Office("1410000", 35.4478, 139.6425),
    Office("1510000", 37.9026, 139.0236),
    Office("1620100", 36.6953, 137.2113),
    Office("1720100", 36.5947, 136.6256),
    Office("1820100", 36.0652, 136.2216),
    Office("1920100", 35.6642, 138.5684),
    Office("2020100", 36.6513, 138.1810),
    Office("2120100", 35.3912, 136.7223),
    Office("2210000", 34.9769, 138.3831),
    Office("2310000", 35.1802, 136.9066),
    Office("2420100", 34.7303, 136.5086),
    Office("2520100", 35.0045, 135.8686),
    Office("2610000", 35.0214, 135.7556),
    Office("2710000", 34.6863, 135.5200),
    Office("2810000", 34.6913, 135.1830),
    Office("2920100", 34.6851, 135.8329),
    Office("3020100", 34.2260, 135.1675),
    Office("3120100", 35.5036, 134.2383),
    Office("3220100", 35.4723, 133.0505),
    Office("3310000", 34.6618, 133.9344),
    Office("3410000", 34.3966, 132.4596),
    Office("3520300", 34.1859, 131.4714),
    Office("3620100", 34.0658, 134.5593),
    Office("3720100", 34.3401, 134.0434),
    Office("3820100", 33.8417, 132.7657),
    Office("3920100", 33.5597, 133.5311),
    Office("4013000", 33.6064, 130.4181),
    Office("4120100", 33.2494, 130.2988),
    Office("4220100", 32.7448, 129.8737),
    Office("4310000", 32.7898, 130.7417),
    Office("4420100", 33.2382, 131.6126),
    Office("4520100", 31.9111, 131.4239),
    Office("4620100", 31.5602, 130.5581),
    Office("4720100", 26.2124, 127.6809)
)
