/*
 * Holds one weather alert for a location, parsed from JSON by Factory.parse, which drops entries
 * without an id or title and accepts severity and icon only from known values. Times are epoch
 * longs parsed from ISO strings and written back as ISO by putInto, and expiry uses expires, or
 * ends when expires is unset.
 */
package app.alerts

import app.core.DebugFlags
import app.json.JsonHelper.getString
import app.json.JsonHelper.putString
import app.logging.AppLogger
import time.TimeUtil
import app.time.formatToIso
import app.time.now
import app.time.parseToTime
import app.time.unset
import app.weather.AlertSeverity
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class Alert( val locationId : String ) {
	/**
	 * The JvmName getter names stop the property getters from clashing on the JVM with the
	 * explicit getId, getTitle, getDescription and getSeverity functions below.
	 */
	@get:JvmName( "idValue" )
	lateinit var id : String; private set
	@get:JvmName( "titleValue" )
	lateinit var title : String; private set
	var summary : String? = null; private set
	@get:JvmName( "descriptionValue" )
	var description : String? = null; private set
	var instruction : String? = null; private set
	@get:JvmName( "severityValue" )
	var severity = "unknown"; private set // unknown, minor, moderate, severe, extreme
	private var icon : String? = null
	var onset = 0L; private set
	var ends = 0L; private set
	private var expires = 0L

	/**
	 * Prefixes the parsed icon name, so icon wind gives alert_wind; null when no accepted icon was
	 * parsed.
	 */
	val iconKey : String? get() = icon?.let { "alert_" + it }

	fun id() : String = id

	fun getId() : String = id

	fun getTitle() : String = title

	fun getDescription() : String? = description

	fun getSeverity() : String = severity

	/** The summary line. */
	fun getEvent() : String? = summary

	fun getStartTime() : Long = onset

	fun getEndTime() : Long = ends

	// falls back to ends when expires is unset
	val effectiveExpires : Long get() = if ( unset( expires ) ) ends else expires
	/**
	 * Throws when both expires and ends are unset; otherwise the alert counts as expired once now
	 * passes that time.
	 */
	val isExpired : Boolean get() {
		val u = effectiveExpires
		if ( unset( u ) ) {
			throw IllegalStateException( "expirationGmt is NaN" )
		}
		return now() > u
	}

	val iconName : String get() = iconKey ?: AlertSeverity.defaultIcon( severity )

	fun putInto( map : MutableMap<String, JsonElement> ) {
		map.putString( "id", id )
		map.putString( "title", title )
		map.putString( "summary", summary )
		map.putString( "description", description )
		map.putString( "instruction", instruction )
		map.putString( "severity", severity )
		map.putString( "icon", icon )
		map.putString( "onset", onset.formatToIso() )
		map.putString( "ends", ends.formatToIso() )
		map.putString( "expires", expires.formatToIso() )
	}

	/**
	 * The comparator negates AlertSeverity.compare so higher severities sort first; within one
	 * severity the earlier onset comes first, e.g. extreme at onset 20 precedes severe at onset
	 * 10.
	 */
	companion object Factory {
		// sorted by severity (highest first), then onset
		val comparator : Comparator<Alert> = Comparator<Alert> { x, y -> -AlertSeverity.compare( x.severity, y.severity ) }.thenBy( Alert::onset )

		fun parse( locationId : String, json : JsonObject ) : Alert? {
			val a = Alert( locationId )

			// In debug builds a missing id falls back to the onset string; otherwise, or with no
			// onset either, the alert is dropped after the error is logged.
			val id = json.getString( "id" )
				?: run {
					AppLogger.logError( IllegalStateException( "id missing" ) )
					if ( DebugFlags.isDebug ) getString( json, "onset" ) else null
				} ?: return null
			a.id = id

			a.title = json.getString( "title" )
				?: run {
					AppLogger.logError( IllegalStateException( "title missing" ) )
					return null
				}

			a.summary = json.getString( "summary" )

			a.description = json.getString( "description" )

			a.instruction = json.getString( "instruction" )

			json.getString( "severity" )?.let { s ->
				if ( s in AlertSeverity.severityLevels() ) a.severity = s
			}

			json.getString( "icon" )?.let { s ->
				if ( s in AlertSeverity.iconNames() ) a.icon = s
			}

			a.onset = json.getString( "onset" ).parseToTime()

			a.ends = json.getString( "ends" ).parseToTime()

			a.expires = json.getString( "expires" ).parseToTime()

			return a
		}
	}
}
