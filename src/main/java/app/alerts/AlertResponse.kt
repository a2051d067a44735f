/*
 * Turns one location's alert payload into an area, a provider and a list of alerts, and writes
 * them back to JSON in the same shape. Factory.parse validates the required parts, parses each
 * alert with Alert.parse, drops expired ones and keeps both the payload order and a copy sorted by
 * Alert.comparator. The severity and iconInfo getters then summarise the list for display,
 * severity consulting WeatherManager's alert infos to skip ignored alerts. area and provider are
 * set only by parse, so writeTo needs a parsed instance.
 */
package app.alerts

import app.core.AppContext
import app.json.JsonHelper
import app.json.JsonHelper.getArray
import app.json.JsonHelper.getObject
import app.json.JsonHelper.getString
import app.json.JsonHelper.putArray
import app.json.JsonHelper.putString
import app.logging.AppLogger
import app.time.formatToIso
import app.time.now
import app.weather.AlertSeverity
import app.weather.WeatherManager
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AlertResponse( private val locationId : String ) {
	class Area( val name : String )
	class Provider( val id : String, val name : String, val url : String? )

	lateinit var area : Area; private set
	lateinit var provider : Provider; private set
	@get:JvmName( "alertsValue" )
	var alerts : List<Alert> = emptyList(); private set

	fun alerts() : List<Alert> = alerts

	fun getAlerts() : List<Alert> = alerts
	/**
	 * Same alerts as alerts, sorted highest severity first and then by onset; alerts keeps payload
	 * order.
	 */
	var sortedAlerts : List<Alert> = emptyList(); private set

	// highest severity among active, not ignored alerts
	val severity : String get() {
		// Loaded app data is needed before WeatherManager.alertInfos is read; an active alert with
		// no matching info throws rather than being skipped.
		AppContext.get().ensureLoaded()

		// Starts at unknown, so an empty list, or one where every alert is expired or ignored,
		// yields unknown.
		var max = "unknown"

		for ( a in alerts ) {
			// Checked again because alerts can expire after parse dropped the already expired
			// ones.
			if ( a.isExpired ) continue
			val info = WeatherManager.alertInfos.byId[ a.id ] ?: run {
				AppLogger.logWarning( "alert.id", a.id )
				throw IllegalStateException( "info not found" )
			}
			if ( info.isIgnored() ) continue
			if ( AlertSeverity.compare( a.severity, max ) > 0 ) max = a.severity
		}

		return max
	}

	class IconInfo( val iconId : String, private val severity : String )

	/**
	 * Unlike severity, this uses every parsed alert, ignored ones included, and reads no expiry.
	 */
	val iconInfo : IconInfo? get() {
		if ( alerts.isEmpty() ) return null
		var iconKey : String?
		var severity : String

		if ( alerts.size == 1 ) {
			val a = alerts[ 0 ]
			iconKey = a.iconKey
			severity = a.severity
		}
		else {
			iconKey = null
			severity = "unknown"
			// The first alert sets severity and icon; a later equal severity clears the icon, a
			// lower one is skipped and a higher one takes over both. For severe wind, severe
			// flood, extreme flood: severe with alert_wind, then null, then extreme with
			// alert_flood. An alert of unknown severity leaves severity unknown, so the next alert
			// is again treated as the first.
			for ( a in alerts ) {
				if ( severity == "unknown" ) severity = a.severity
				else {
					val cmp = AlertSeverity.compare( a.severity, severity )
					// several alerts share the highest severity: no specific icon
					if ( cmp == 0 ) {
						iconKey = null
						continue
					}
					if ( cmp < 0 ) continue
					severity = a.severity
				}

				iconKey = a.iconKey
			}
		}

		val iconId = iconKey ?: AlertSeverity.defaultIcon( severity )
		/**
		 * At minor or below, the generic info_outline icon replaces any specific one.
		 */
		val icon = if ( AlertSeverity.compare( severity, "minor" ) <= 0 ) "info_outline" else iconId

		return IconInfo( icon, severity )
	}

	/**
	 * Builds a new object under name in parent, with area, provider and the alerts written by
	 * Alert.putInto in list order; an existing entry with that name is replaced.
	 */
	fun writeTo( parent : MutableMap<String, JsonElement>, name : String ) {
		val map = mutableMapOf<String, JsonElement>()

		run {
			val m = mutableMapOf<String, JsonElement>()
			m.putString( "name", area.name )
			map[ "area" ] = JsonObject( m )
		}

		run {
			val m = mutableMapOf<String, JsonElement>()
			m.putString( "id", provider.id )
			m.putString( "name", provider.name )
			m.putString( "url", provider.url )
			map[ "provider" ] = JsonObject( m )
		}

		run {
			val a = mutableListOf<JsonElement>()
			for ( al in alerts ) {
				val m = mutableMapOf<String, JsonElement>()
				al.putInto( m )
				a.add( JsonObject( m ) )
			}
			map.putArray( "alerts", JsonArray( a ) )
		}

		parent[ name ] = JsonObject( map )
	}

	companion object Factory {
		/**
		 * Each missing required part is logged and makes the whole response null.
		 */
		fun parse( locationId : String, json : JsonObject? ) : AlertResponse? {
			if ( json == null ) return null
			val o = AlertResponse( locationId )

			val area = json.getObject( "area" ) ?: run {
				AppLogger.logError( IllegalStateException( "area missing" ) )
				return null
			}
			val areaName = area.getString( "name" ) ?: run {
				AppLogger.logError( IllegalStateException( "Area name missing" ) )
				return null
			}
			o.area = Area( areaName )

			val provider = json.getObject( "provider" ) ?: run {
				AppLogger.logError( IllegalStateException( "provider missing" ) )
				return null
			}
			o.provider = Provider(
				id = provider.getString( "id" ) ?: run {
					AppLogger.logError( IllegalStateException( "Provider id missing" ) )
					return null
				},
				name = provider.getString( "name" ) ?: run {
					AppLogger.logError( IllegalStateException( "Provider name missing" ) )
					return null
				},
				url = provider.getString( "url" )
			)

			val alerts = json.getArray( "alerts" ) ?: run {
				AppLogger.logError( IllegalStateException( "alerts missing" ) )
				return null
			}
			// An empty alerts array returns null without logging, yet if every element is skipped
			// the response is still returned with an empty list.
			if ( alerts.isEmpty() ) return null
			val a = ArrayList<Alert>()
			for ( x in alerts ) {
				// Each element must be a JSON object or the cast throws; alerts that fail
				// Alert.parse are skipped, and isExpired throws for one with neither expires nor
				// ends.
				val al = Alert.parse( locationId, x as JsonObject ) ?: continue
				if ( al.isExpired ) continue
				a.add( al )
			}
			o.alerts = a
			o.sortedAlerts = a.sortedWith( Alert.comparator )

			return o
		}

		/**
		 * Built once, on first access, with times relative to that moment: two alerts start later,
		 * one is current, and one has expires an hour in the past.
		 */
		private val SAMPLE_JSON by lazy {
			//language=json
			val s = """        {
                "area": {
                    name: "Волгоград"
                },
                "provider": {
                    "id": "gidromet",
                    "name": "ФГБУ Гидрометцентр России",
                    "url": "https://meteoinfo.ru"
                },
                "alerts": [

                    {
                        id: "9",
                        title: "Туман",
                        summary: "Местами туман",
                        severity: "moderate",
                        icon: "mist",
                        onset: "${( now() + 25 * 3600 * 1000L ).formatToIso()}",
                        ends: "${( now() + 29 * 3600 * 1000L ).formatToIso()}",
                        expires: "${( now() + 25 * 3600 * 1000L ).formatToIso()}"
                    }

                    ,{
                        id: "10",
                        title: "Ветер",
                        summary: "очень сильный южный ветер 15-20 м/с, местами порывы 25-30 м/с, метель",
                        severity: "severe",
                        icon: "wind",
                        onset: "${( now() - 1 * 3600 * 1000L ).formatToIso()}",
                        ends: "${( now() + 2 * 3600 * 1000L ).formatToIso()}",
                        expires: "${( now() + 1 * 3600 * 1000L ).formatToIso()}"
                    }

                    ,{
                        id: "7",
                        title: "Small Craft Advisory",
                        summary: "North winds 20 to 25 kt with gusts up to 30 kt and seas 3 to 6 ft",
                        description: "* WHAT...North winds 20 to 25 kt with gusts up to 30 kt and seas
3 to 6 ft.

* WHERE...Coastal waters from Pensacola FL to Pascagoula MS out
20 NM, Coastal waters from Okaloosa Walton County Line FL to
Pensacola FL out 20 NM, Waters from Pensacola FL to Pascagoula
MS from 20 to 60 NM and Waters from Okaloosa Walton County
Line FL to Pensacola FL from 20 to 60 NM.

* WHEN...Until 10 AM CDT Monday.

* IMPACTS...Conditions will be hazardous to small craft.",
                        instruction: "Inexperienced mariners, especially those operating smaller vessels, should avoid navigating in hazardous conditions.",
                        severity: "severe",
                        icon: "wind",
                        onset: "${( now() - 1 * 3600 * 1000L ).formatToIso()}",
                        ends: "${( now() + 23 * 3600 * 1000L ).formatToIso()}",
                        expires: "${( now() - 1 * 3600 * 1000L ).formatToIso()}"
                    }

                    ,{
                        id: "3",
                        title: "Паводок",
                        summary: "Уровни воды по гидрологическим постам река Тихвинка город Тихвин и река Паша село Пашский Перевоз достигнут опасной отметки.",
                        severity: "extreme",
                        icon: "flood",
                        instruction: "Turn around, don't drown when encountering flooded roads. Most flood
deaths occur in vehicles.

Additional information is available at www.weather.gov/ind.

The next statement should be issued Monday morning by around 900 AM
EDT /800 AM CDT/.",
                        onset: "${( now() + 101 * 3600 * 1000L ).formatToIso()}",
                        ends: "${( now() + 149 * 3600 * 1000L ).formatToIso()}",
                        expires: "${( now() + 101 * 3600 * 1000L ).formatToIso()}"
                    }

                ]
            }
"""

			// A parse exception reported by parseSample is logged; the value is the root JSON
			// object, or null when parseSample returns null or no element.
			JsonHelper.parseSample( s )?.apply {
				exception?.let { AppLogger.logError( it ) }
			}?.element?.jsonObject
		}
	}
}
