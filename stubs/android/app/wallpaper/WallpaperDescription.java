/*
 * Stand-in for the host: Robolectric 4.18.1's WallpaperManager shadow names this class (an SDK 36
 * class that the SDK 35 runtime lacks), so WallpaperManager and WallpaperService could not load
 * without it. It only answers the crop hints the shadow reads.
 */
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
