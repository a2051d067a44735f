package app.host

import bundle.Arguments

/** What a screen opened with an ActivityRequest handed back. */
class ActivityResult(val requestCode: Int, private val data: Arguments) {
    fun getData(): Arguments = data
}
