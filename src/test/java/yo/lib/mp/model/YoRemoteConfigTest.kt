/*
 * Tests YoRemoteConfig in two ways. First, its getters read defaults loaded from the
 * remote_config_defaults XML through the service's load task. Second, it checks the rule for when
 * a download is due. That rule rests on a shared last-attempt timestamp, which is reset through
 * the companion before each check so the result does not depend on earlier tests.
 */
package yo.lib.mp.model

import firebase.FirebaseRemoteConfigService
import locator.XmlResourceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.runMainUntil
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class YoRemoteConfigTest {
    @Test
    fun defaultsFromTheXmlAreReadBackThroughTheGetters() {
        val config = YoRemoteConfig(FirebaseRemoteConfigService())
        val locator = XmlResourceLocator(RuntimeEnvironment.getApplication(), R.xml.remote_config_defaults)
        val task = config.service.createLoadTask(locator)
        task.start()
        runMainUntil { task.isFinished }

        assertEquals("unlimited_yearly", config.getString("year_sku"))
        assertEquals(0, config.getDiscountPercent())
        assertFalse(config.canUnlockForRu)
    }

    @Test
    fun aDownloadIsDueAgainOnlyAfterTheIntervalOrAReset() {
        val config = YoRemoteConfig(FirebaseRemoteConfigService())
        YoRemoteConfig.resetLastDownloadAttemptTimestamp()
        assertTrue(config.isDownloadRequired)

        // A finished download records its attempt. Right after it, isDownloadRequired is false
        // until the timestamp is reset again.
        val task = config.createDownloadTask()
        task.start()
        runMainUntil { task.isFinished }
        assertTrue(config.wasDownloaded)
        assertFalse(config.isDownloadRequired)

        YoRemoteConfig.resetLastDownloadAttemptTimestamp()
        assertTrue(config.isDownloadRequired)
    }
}
