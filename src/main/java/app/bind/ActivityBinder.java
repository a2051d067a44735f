/*
 * Abstract contract that turns an Activity into a binding.ActivityComponent through bind.
 */
package app.bind;

import android.app.Activity;

public abstract class ActivityBinder {
    public abstract binding.ActivityComponent bind(Activity activity);
}
