/*
 * A task that makes sure a client id is stored in AppPrefs before it finishes. If an id is already
 * stored, the task ends at once. Otherwise the id is the hash of a random UUID, used on the HUAWEI
 * store or when assertions are enabled, or the hash of the Firebase installation id, which arrives
 * asynchronously. A random id is also used if the Firebase request fails.
 */
package app.tasks

import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import hashing.IdHasher
import app.core.LocationIdResolver
import app.core.Store
import util.Assertions
import rs.core.task.Task2 as BaseTask
import yo.core.options.AppPrefs
import java.util.UUID

class InstallationIdTask : BaseTask() {

    private fun finishWithId(id: String) {
        AppPrefs.setClientId(id)
        done()
    }

    private fun onInstallationIdComplete(task: Task<*>) {
        // The completion listener may run after the task has already finished, and in that case
        // its result is ignored.
        if (isFinished) return
        if (!task.isSuccessful) {
            finishWithId(generateId())
            return
        }
        val id = checkNotNull(task.result) as String
        finishWithId(IdHasher.hash(id))
    }

    private fun generateId(): String {
        val uuid = UUID.randomUUID().toString()
        return IdHasher.hash(uuid)
    }

    override fun doStart() {
        // A null stored id and an empty one are both treated as missing.
        val installationId = AppPrefs.getClientId() ?: ""
        if (installationId != "") {
            done()
            return
        }
        if (LocationIdResolver.store == Store.HUAWEI || Assertions.areAssertionsEnabled()) {
            finishWithId(generateId())
            return
        }

        FirebaseInstallations
            .getInstance()
            .id
            .addOnCompleteListener { task -> onInstallationIdComplete(task) }
    }
}
