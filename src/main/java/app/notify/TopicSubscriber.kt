/*
 * Works out which push topics this device should follow and sends them to the server through
 * DeviceApi.updateTopics. updateTopicSubscriptions reads the category switches from the default
 * preferences, takes a location code from its argument or from LocationCodeProvider, and reads the
 * registered area codes stored as JSON. Each code becomes a prefecture name and alias through
 * prefectureTable and a six-digit code through toCityCode. These values get a prefix for each
 * category and are sent as one deduplicated list. Nothing is sent until DeviceStore holds a device
 * id.
 */
package app.notify

import android.content.Context
import androidx.preference.PreferenceManager
import location.LocationCodeProvider
import org.json.JSONArray

internal class TopicSubscriber(private val context: Context) {

    fun subscribeTopics(topics: List<String>) {
        val deviceApi = DeviceApi();
        val deviceStore = DeviceStore()
        val deviceId = deviceStore.getDeviceId()
        // Without a stored device id the topics are not queued; they reach the server only if this
        // is called again after registration.
        if(deviceId != null)
            deviceApi.updateTopics(deviceId, topics);
    }

    /**
     * Expects a seven-character code and returns its first five digits plus a computed check
     * digit; any other length gives null, and a non-digit among the first five characters makes
     * toInt throw NumberFormatException.
     */
    fun toCityCode(gehirn: String): String? {
        if(gehirn.length != 7)
            return null;
        // This single input returns a fixed result without the check-digit calculation.
        if(gehirn == "2213700")
            return "221406";
        // チェックディジットを算出
        val base = gehirn.substring(0, 5)
        // The digits are weighted 6, 5, 4, 3, 2, the sum is taken mod 11, subtracted from 11 and
        // then taken mod 10, so remainders 0 and 1 give 1 and 0. Example "1310100": 6+15+4+0+2 =
        // 27, 27 % 11 = 5, 11 - 5 = 6, result "131016".
        val checkDigit = (11 - (base[0].toString().toInt() * 6
                + base[1].toString().toInt() * 5
                + base[2].toString().toInt() * 4
                + base[3].toString().toInt() * 3
                + base[4].toString().toInt() * 2
                ) % 11
                ) % 10
        // チェックディジットを付けたコードを返す
        return base + checkDigit
    }

    fun getPrefectureAlias(code: String): String? {
        if(code == "")
            return null;
        // The first two characters select the prefectureTable entry, whose index 1 is the alias;
        // an unknown prefix gives null.
        val prefix = code.take(2)
        val prefecture = prefectureTable[prefix]
        return prefecture?.get(1)
    }

    /**
     * Codes without an alias are skipped, so the result can be shorter than the input and no
     * longer lines up with it by index.
     */
    fun getPrefectureAliases(codes: List<String>): List<String> {
        val names = mutableListOf<String>()
        for (code in codes) {
            val value = getPrefectureAlias(code)
            if(value != null)
                names.add(value)
        }
        return names
    }

    fun getPrefectureName(code: String): String? {
        if(code == "")
            return null;
        val prefix = code.take(2)
        val prefecture = prefectureTable[prefix]
        return prefecture?.get(0)
    }

    fun getPrefectureNames(codes: List<String>): List<String> {
        val names = mutableListOf<String>()
        for (code in codes) {
            val value = getPrefectureName(code)
            if(value != null)
                names.add(value)
        }
        return names
    }

    /**
     * Expects "registered_areas" to hold a JSON array of objects, each with a string "code"; an
     * absent value gives an empty list, while malformed JSON or a missing "code" throws
     * JSONException.
     */
    fun getRegisteredAreaCodes(): List<String> {
        val codes = mutableListOf<String>()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val areasJson = prefs.getString("registered_areas", null)
        if(areasJson != null) {
            val areaArray = JSONArray(areasJson)
            for (i in 0 until areaArray.length()) {
                val areaObj = areaArray.getJSONObject(i)
                val code = areaObj.getString("code")
                codes.add(code)
            }
        }
        return codes
    }

    fun updateTopicSubscriptions(code: String?) {
        // "everyone" is always the first topic, even when every category is off.
        var topic = mutableListOf("everyone");

        val prefs = PreferenceManager.getDefaultSharedPreferences(context);
        var newsEnabled = prefs.getBoolean("notification_news", true);
        var infoEnabled = prefs.getBoolean("notification_info", true);
        var bosaiEnabled = prefs.getBoolean("notification_bosai", true);
        var weatherEnabled = prefs.getBoolean("notification_weather", true);
        var crimeEnabled = prefs.getBoolean("notification_crime", true);
        var governmentEnabled = prefs.getBoolean("notification_government", true);

        // 全てOFFの場合は everyone のみを購読する
        if(!newsEnabled && !infoEnabled && !bosaiEnabled && !weatherEnabled && !crimeEnabled && !governmentEnabled) {
            subscribeTopics(topic);
            return;
        }

        val locCode: String;
        val locName: String?;
        val locAlias: String?;
        val locCity: String?;
        // An explicit code takes precedence over the current location; when neither exists, the
        // current name, alias and city stay null and only registered areas contribute.
        if(code != null) {
            locCode = code
            locName = getPrefectureName(locCode);
            locAlias = getPrefectureAlias(locCode);
            locCity = toCityCode(locCode);
        } else {
            val locationCodeProvider = LocationCodeProvider(context);
            val currentCode = locationCodeProvider.currentCode()
            if(currentCode != null) {
                locCode = currentCode
                locName = getPrefectureName(locCode);
                locAlias = getPrefectureAlias(locCode);
                locCity = toCityCode(locCode);
            } else {
                //コードが取得できなかった場合
                locCode = "";
                locName = null;
                locAlias = null;
                locCity = null;
            }
        }

        // Registered areas are independent of the current location; a code that is not seven
        // characters long yields no city code but may still yield a name and alias.
        val locEntries = getRegisteredAreaCodes();
        val locEntryCityCodes = mutableListOf<String>()

        for (areaCode in locEntries) {
            val gehirnCode = toCityCode(areaCode);
            if(gehirnCode != null)
                locEntryCityCodes.add(gehirnCode);
        }
        var locEntryNames = getPrefectureNames(locEntries);
        val locEntryNamesAlias = getPrefectureAliases(locEntries).toMutableList();

        // The current alias joins the registered aliases, so it gets only the plain category
        // prefix, for example "info_" + alias, and never a "current_" topic like the current name
        // and city.
        if(locAlias != null) {
            locEntryNamesAlias.add(locAlias);
        }

        // News topics carry no prefix: with one registered area whose name is N, alias A and code
        // "1310100", this adds "all", N, A and "131016", plus "current_" topics for the current
        // location.
        if(newsEnabled) {
            topic.add("all");
            topic.addAll(locEntryNames);
            topic.addAll(locEntryNamesAlias);
            topic.addAll(locEntryCityCodes);
            if(locName != null) {
                topic.add("current_" + locName);
            }
            if(locCity != null) {
                topic.add("current_" + locCity);
            }
        }

        if(infoEnabled) {
            topic.add("info_all");
            topic.addAll(locEntryNames.map { name -> "info_" + name });
            topic.addAll(locEntryNamesAlias.map { alias -> "info_" + alias });
            topic.addAll(locEntryCityCodes.map { amedasCode -> "info_" + amedasCode });
            if(locName != null) {
                topic.add("info_current_" + locName);
            }
            if(locCity != null) {
                topic.add("info_current_" + locCity);
            }
        }

        if(bosaiEnabled) {
            topic.add("bosai_all");
            topic.addAll(locEntryNames.map { name -> "bosai_" + name });
            topic.addAll(locEntryNamesAlias.map { alias -> "bosai_" + alias });
            topic.addAll(locEntryCityCodes.map { amedasCode -> "bosai_" + amedasCode });
            if(locName != null) {
                topic.add("bosai_current_" + locName);
            }
            if(locCity != null) {
                topic.add("bosai_current_" + locCity);
            }
        }

        if(weatherEnabled) {
            topic.add("weather_all");
            topic.addAll(locEntryNames.map { name -> "weather_" + name });
            topic.addAll(locEntryNamesAlias.map { alias -> "weather_" + alias });
            topic.addAll(locEntryCityCodes.map { amedasCode -> "weather_" + amedasCode });

            if(locName != null) {
                topic.add("weather_current_" + locName);
            }
            if(locCity != null) {
                topic.add("weather_current_" + locCity);
            }
        }

        // Crime and government have no "_all" topic and leave out every alias, including the
        // current one merged above.
        if(crimeEnabled) {
            topic.addAll(locEntryNames.map { name -> "crime_" + name });
            topic.addAll(locEntryCityCodes.map { amedasCode -> "crime_" + amedasCode });


            if(locName != null) {
                topic.add("crime_current_" + locName);
            }
            if(locCity != null) {
                topic.add("crime_current_" + locCity);
            }
        }

        if(governmentEnabled) {
            topic.addAll(locEntryNames.map { name -> "gov_" + name });
            topic.addAll(locEntryCityCodes.map { amedasCode -> "gov_" + amedasCode });

            if(locName != null) {
                topic.add("gov_current_" + locName);
            }
            if(locCity != null) {
                topic.add("gov_current_" + locCity);
            }
        }

        // toSet drops duplicates, such as a registered area equal to the current one, and keeps
        // first-seen order; the result is sent in one call.
        subscribeTopics(topic.toSet().toList());
    }
}
