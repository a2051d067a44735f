package remote

import app.core.Store
import com.google.firebase.messaging.FirebaseMessaging
import j9.BuildInfo
import kotlinx.serialization.json.JsonObject
import rs.core.task.Task2

/**
 * Asks the push service for the messaging token, after the options read ([json]); needed where
 * the store has the service, as Host decides.
 */
class PushTask(val json: JsonObject?) : Task2() {
    override fun doNeed(): Boolean = BuildInfo.store != Store.HUAWEI

    override fun doStart() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { done() }
    }
}
