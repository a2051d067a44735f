/*
 * Maps a theme name to notification colors. "day" gives a white background with translucent black
 * text and accent. "night" gives a black background with white text and translucent white accent.
 * Any other name, and every name on API 31 and later, gets only a transparent background, leaving
 * textColor and accentColor null.
 */
package app.notify;

import android.graphics.Color;
import android.os.Build;

public class NotificationThemeColors {
    public final String themeName;
    public Integer backgroundColor;
    public Integer textColor;
    public Integer accentColor;

    private NotificationThemeColors(String themeName) {
        this.themeName = themeName;
    }

    public static NotificationThemeColors forTheme(String themeName) {
        NotificationThemeColors result = new NotificationThemeColors(themeName);
        if (Build.VERSION.SDK_INT >= 31) {
            // The result's themeName still holds the requested name even when the colors fall back
            // to the default.
            themeName = "default";
        }
        switch (themeName) {
            case "day": {
                result.backgroundColor = Color.WHITE;
                result.textColor = 0xDE000000;
                result.accentColor = 0x8A000000;
                break;
            }
            case "night": {
                result.backgroundColor = Color.BLACK;
                result.textColor = Color.WHITE;
                result.accentColor = 0xB3FFFFFF;
                break;
            }
            default:
                result.backgroundColor = Color.TRANSPARENT;
        }
        return result;
    }
}
