/*
 * Classifies numeric-string country ids into fixed groups and maps ids to two-letter codes.
 * Callers test an id with isBlockedCountry, isRadarCountry and isRestrictedCountry, and the last
 * of these combines the blocked set with two single-id checks. The blocked and special sets are
 * built by their private factory methods only on first access, while the radar set and
 * countryNames are filled when the object itself is initialized. Every lookup is an exact string
 * match, so an id in any other form never matches.
 */
package app.location

object CountryCodes {
    /**
     * Built once, on first read, by createBlockedCountries; later calls reuse that same set.
     */
    private val blockedCountryIds: HashSet<String> by lazy {
        CountryCodes.createBlockedCountries()
    }

    private val specialCountryIds: HashSet<String> by lazy {
        CountryCodes.createSpecialCountries()
    }

    /**
     * Filled by the init block below. Because this property is declared above that block, the map
     * already exists when the puts run. Several ids can share one code: the United Kingdom ids all
     * map to gb.
     */
    val countryNames: HashMap<String, String> = HashMap<String, String>()

    /**
     * Null is accepted and gives false, since the blocked set holds no null element.
     */
    @JvmStatic
    fun isBlockedCountry(countryId: String?): Boolean {
        return blockedCountryIds.contains(countryId)
    }

    /**
     * Countries whose weather radar the map shows.
     */
    @JvmStatic
    fun isRadarCountry(countryId: String): Boolean = countryId in radarCountryIds

    /**
     * Declared after isRadarCountry but still created during object initialization, so it is ready
     * before any call. Some ids here are also in the blocked set, for example 2635167 and 2921044,
     * so the radar and blocked checks are independent.
     */
    private val radarCountryIds = setOf(
        "6252001", /* United States */
        "6251999", /* Canada */
        "2635167", /* United Kingdom */
        "2921044", /* Germany */
        "3017382", /* France */
        "1861060", /* Japan */
        "2077456" /* Australia */
    )

    /**
     * True when any of three checks holds, tested left to right. For example, 1861060 is not
     * blocked but passes isJapan, so it is restricted; 2921044 passes the first check; 6252001
     * fails all three and gives false.
     */
    @JvmStatic
    fun isRestrictedCountry(countryId: String): Boolean {
        return isBlockedCountry(countryId)
                || isJapan(countryId)
                || countryId == "2077456" /* Australia */
    }

    /**
     * Source for the lazy specialCountryIds set. It makes a new set on each call, so only the
     * first lazy read calls it.
     */
    private fun createSpecialCountries(): HashSet<String> {
        return HashSet(
            listOf(
                "1861060", /* Japan */
                "1835841", /* Korea */
                "1668284" /* Taiwan */
            )
        )
    }

    /**
     * Source for the lazy blockedCountryIds set. The United Kingdom appears as its whole-country
     * id plus one id per subdivision, so any of those five ids counts as blocked.
     */
    private fun createBlockedCountries(): HashSet<String> {
        return HashSet(
            listOf(
                "783754",
                "2782113", /* austria */
                "2802361", /* belgium */
                "3277605",
                "3202326", /* croatia, hr*/
                "3077311",
                "2623032", /* denmark */
                "453733", /* estonia */
                "660013", /* finland */
                "3017382", /* france*/
                "2921044", /* germany */
                "390903", /* greece */
                "719819", /* hungary*/
                "2629691", /* iceland */
                "2963597", /* ireland */
                "3175395", /* italia */
                "831053", /* kosovo */
                "458258", /* latvia */
                "3042058", /* lichtenstein */
                "2960313", /* luxemburg*/
                "2562770", /* malta */
                "2993457", /* monaco */
                "3194884", /* montenegro*/
                "2750405", /* netherlands */
                "3144096", /* norway */
                "798544", /* poland */
                "2264397", /* portugal */
                "798549", /* romania*/
                "6290252", /* serbia*/
                "3057568", /* slovakia*/
                "3190538", /* slovenia*/
                "2510769", /* spain */
                "2661886", /* sweden */
                "2658434", /* switzerland */
      /* united kingdom - subdivision codes */
                "2635167", /* england*/
                "2634895", /* wales*/
                "2638360", /* scotland*/
                "2641364", /* northern ireland */
                "6269131" /* united kingdom */
            )
        )
    }

    /**
     * Runs once, when the object is first used, after countryNames and the radar set above it are
     * created. A repeated key would overwrite the earlier value, as HashMap.put replaces it.
     */
    init {
        countryNames.put("1149361", "af")
        countryNames.put("2077456", "au")
        countryNames.put("290557", "ae")
        countryNames.put("3865483", "ar")
        countryNames.put("2782113", "at")
        countryNames.put("587116", "az")
        countryNames.put("630336", "be")
        countryNames.put("732800", "bg")
        countryNames.put("3469034", "br")
        countryNames.put("6251999", "ca")
        countryNames.put("2658434", "ch")
        countryNames.put("3895114", "cl")
        countryNames.put("1814991", "cn")
        countryNames.put("3077311", "cs")
        countryNames.put("3562981", "cu")
        countryNames.put("2921044", "de")
        countryNames.put("2623032", "dk")
        countryNames.put("357994", "eg")
        countryNames.put("390903", "el")
        countryNames.put("2510769", "es")
        countryNames.put("453733", "et")
        countryNames.put("660013", "fi")
        countryNames.put("3017382", "fr")
        countryNames.put("2635167", "gb")
        countryNames.put("6269131", "gb")
        countryNames.put("2638360", "gb")
        countryNames.put("2634895", "gb")
        countryNames.put("2641364", "gb")
        countryNames.put("3202326", "hr")
        countryNames.put("719819", "hu")
        countryNames.put("2963597", "ie")
        countryNames.put("294640", "il")
        countryNames.put("1269750", "in")
        countryNames.put("99237", "iq")
        countryNames.put("130758", "ir")
        countryNames.put("2629691", "is")
        countryNames.put("3175395", "it")
        countryNames.put("1861060", "ja")
        countryNames.put("614540", "ka")
        countryNames.put("1527747", "kg")
        countryNames.put("1522867", "kk")
        countryNames.put("1835841", "ko")
        countryNames.put("272103", "lb")
        countryNames.put("3042058", "li")
        countryNames.put("1227603", "lk")
        countryNames.put("597427", "lt")
        countryNames.put("2960313", "lu")
        countryNames.put("458258", "lv")
        countryNames.put("2542007", "ma")
        countryNames.put("2993457", "mc")
        countryNames.put("3194884", "me")
        countryNames.put("718075", "mk")
        countryNames.put("2029969", "mn")
        countryNames.put("617790", "mo")
        countryNames.put("3996063", "mx")
        countryNames.put("1733045", "my")
        countryNames.put("2750405", "nl")
        countryNames.put("3144096", "no")
        countryNames.put("2186224", "nz")
        countryNames.put("3932488", "pe")
        countryNames.put("1694008", "ph")
        countryNames.put("798544", "pl")
        countryNames.put("2264397", "pt")
        countryNames.put("289688", "qa")
        countryNames.put("798549", "ro")
        countryNames.put("2017370", "ru")
        countryNames.put("3057568", "sk")
        countryNames.put("3190538", "sl")
        countryNames.put("6290252", "sp")
        countryNames.put("2661886", "sv")
        countryNames.put("1220409", "tg")
        countryNames.put("1605651", "th")
        countryNames.put("1218197", "tk")
        countryNames.put("2464470", "tn")
        countryNames.put("298795", "tr")
        countryNames.put("1512440", "uz")
        countryNames.put("690791", "uk")
        countryNames.put("3573591", "tt")
    }

    fun isJapan(countryId: String): Boolean {
        return countryId == "1861060"
    }
}
