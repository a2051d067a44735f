package app.main

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.AppStart
import yo.app.R

/**
 * Issue #18: a landscape page's comment link, viewed with the app, opens the landscape organizer
 * with the link as "commentsUrl".
 */
class CommentLinkTest : AppStart(false) {
    @Test
    fun commentLinkOpensTheOrganizerWithIt() {
        start()
        runUntilMainScreen()
        val main = activity.mainFragment!!
        val url = "http://landscape.localhost/l/101#commento-4f2a"
        main.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        val organizer = { main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) }
        device.runUntil { organizer() != null }
        assertEquals(url, organizer()!!.requireArguments().getString("commentsUrl"))
    }
}
