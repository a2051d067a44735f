/*
 * Checks that configureServer builds the request server URL from the user root domain. By default
 * it is an https host, android1 to android4, under the service domain; for a set domain such as
 * localhost:8123 it is a plain http host. The analytics client is set to android.
 */
package app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.RequestUrlConfig
import yo.core.options.AppPrefs

@RunWith(RobolectricTestRunner::class)
class LocationIdResolverTest {
    @Test
    fun configureServerPointsRequestsAtTheConfiguredDomain() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        LocationIdResolver.instance.configureServer()
        assertTrue(RequestUrlConfig.serverUrl, RequestUrlConfig.serverUrl.matches(Regex("https://android[1-4]\\.service\\.example/")))
        assertEquals("android", RequestUrlConfig.analyticsParams["client"])

        AppPrefs.setUserRootDomain("localhost:8123")
        LocationIdResolver.instance.configureServer()
        assertTrue(RequestUrlConfig.serverUrl, RequestUrlConfig.serverUrl.matches(Regex("http://android[1-4]\\.localhost:8123/")))
    }
}
