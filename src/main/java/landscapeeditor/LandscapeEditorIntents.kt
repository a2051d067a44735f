package landscapeeditor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

object LandscapeEditorIntents {
    const val ACTION_EDIT = "yo.landscape.editor.EDIT"

    /**
     * Opens the landscape at uri in the landscape editor, with args as extras.
     */
    @JvmStatic
    fun create(context: Context, uri: Uri, args: Bundle): Intent {
        val intent = Intent(ACTION_EDIT, uri)
        intent.setPackage(context.packageName)
        intent.putExtras(args)
        return intent
    }
}
