/*
 * Builds a weather station label as a styled string: the localized "Weather station" prefix, then
 * the district name in bold when it differs from the station name, then the station name.
 */
package app.display

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import app.location.StationInfo
import app.location.getDistrictName
import app.location.getName
import app.locale.ErrorMessages

fun formatStationInfo(stationInfo: StationInfo): CharSequence {
    val builder = SpannableStringBuilder()
    builder.append(stationInfo.getName())
    val districtName = stationInfo.getDistrictName()
    if (districtName != null && stationInfo.getName() != districtName) {
        builder.insert(0, districtName + ' ')
        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            districtName.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    // Inserting at index 0 shifts the existing bold span right, so it still covers only the
    // district name.
    builder.insert(0, "${ErrorMessages.get("Weather station")}: ")
    return builder
}
