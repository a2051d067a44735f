package activityhelper

import android.app.Activity
import binding.ActivityComponent

/**
 * What the host binds to an activity.
 */
class ActivityHelper(val activity: Activity) : ActivityComponent
