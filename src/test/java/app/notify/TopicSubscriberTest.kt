/*
 * Checks how TopicSubscriber builds topic lists from preferences and a given area code, that
 * nothing is sent without a stored device id, its area-to-city code conversion, and that bad
 * registered-area JSON is not swallowed.
 */
package app.notify

import androidx.preference.PreferenceManager
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TopicSubscriberTest : AppTestBase() {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)

    @Test
    fun subscribesTheTopicsOfTheGivenAndRegisteredAreas() {
        // Registered areas are stored as a JSON array of objects, each holding its code under
        // "code".
        prefs.edit().putString("registered_areas", """[{"code":"2710000"}]""").commit()
        TopicSubscriber(context).updateTopicSubscriptions("1310400")
        waitFor { device().topics.isNotEmpty() }
        // The order is asserted exactly. "everyone" comes first, then one group per category.
        // Registered areas give plain topics and the given area gives current_ ones. The crime_
        // and gov_ groups leave out the _all and short-name entries.
        assertEquals(listOf("everyone",
            "all", "大阪府", "大阪", "東京", "271004", "current_東京都", "current_131041",
            "info_all", "info_大阪府", "info_大阪", "info_東京", "info_271004", "info_current_東京都", "info_current_131041",
            "bosai_all", "bosai_大阪府", "bosai_大阪", "bosai_東京", "bosai_271004", "bosai_current_東京都", "bosai_current_131041",
            "weather_all", "weather_大阪府", "weather_大阪", "weather_東京", "weather_271004", "weather_current_東京都", "weather_current_131041",
            "crime_大阪府", "crime_271004", "crime_current_東京都", "crime_current_131041",
            "gov_大阪府", "gov_271004", "gov_current_東京都", "gov_current_131041"), device().topics)
    }

    @Test
    fun everyCategoryOffSubscribesEveryoneOnly() {
        val editor = prefs.edit()
        for (category in listOf("news", "info", "bosai", "weather", "crime", "government"))
            // Each category is switched off through its own "notification_<category>" boolean key.
            editor.putBoolean("notification_$category", false)
        editor.commit()
        TopicSubscriber(context).updateTopicSubscriptions("1310400")
        waitFor { device().topics.isNotEmpty() }
        assertEquals(listOf("everyone"), device().topics)
    }

    @Test
    fun withoutDeviceIdNothingIsSent() {
        // Fetched before the id is removed, because device() dereferences the stored id and would
        // throw afterwards.
        val device = device()
        context.getSharedPreferences("SAVEDATA", 0).edit().remove("device_id").commit()
        TopicSubscriber(context).updateTopicSubscriptions("1310400")
        settle()
        assertTrue(device.topics.isEmpty())
    }

    @Test
    fun toCityCodeAddsTheCheckDigit() {
        val subscriber = TopicSubscriber(context)
        // The first two expectations fit the usual weighted check digit: 1·6+3·5+1·4+0·3+1·2=27,
        // 27 mod 11=5, 11−5=6. The third keeps a different prefix from its input, and a six-digit
        // input gives null.
        assertEquals("131016", subscriber.toCityCode("1310100"))
        assertEquals("131041", subscriber.toCityCode("1310400"))
        assertEquals("221406", subscriber.toCityCode("2213700"))
        assertNull(subscriber.toCityCode("131010"))
    }

    @Test
    fun malformedRegisteredAreasThrow() {
        prefs.edit().putString("registered_areas", "{").commit()
        // Malformed JSON surfaces as JSONException from getRegisteredAreaCodes instead of yielding
        // an empty list.
        assertThrows(JSONException::class.java) { TopicSubscriber(context).getRegisteredAreaCodes() }
    }
}
