/*
 * Provides app-wide model helpers: a locator for the bundled remote config defaults XML, opening
 * the store's rating page from an activity, and setup of the shared HTTP client. initNetworking
 * builds a client from OkHttpClientFactory and stores it in HttpClientHolder.
 */
package yo.lib.mp.model

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import app.core.AppContext

import okhttp3.OkHttpClient

import network.HttpClientHolder
import network.OkHttpClientFactory

import locator.XmlLocator
import locator.XmlResourceLocator

import yo.app.R

object YoModelHelper {
    /**
     * This is built the first time the object is accessed, so AppContext must already hold a
     * context by then.
     */
    val remoteConfigDefaultsXmlLocator: XmlLocator = XmlResourceLocator(AppContext.getContext(), R.xml.remote_config_defaults)

    private fun buildOkHttpClient(): OkHttpClient {
        val builder = OkHttpClientFactory.get(false)
        return builder.build()
    }

    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        // The URL comes from StoreUtil. The catch below retries with a web URL if no activity
        // handles it.
        val url = StoreUtil.getProductRatePageUrl()

        val intent = Intent(Intent.ACTION_VIEW)
        val productUri = Uri.parse(url)
        intent.data = productUri

        try {
            activity.startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            // Fall back to the store web page when no app can open the rate page
            val fallbackIntent = Intent(Intent.ACTION_VIEW)
            fallbackIntent.data =
                    Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free")
            // If no app can open a web page either, nothing is opened.
            try {
                activity.startActivity(fallbackIntent)
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    fun initNetworking() {
        // Each call builds a new client and overwrites the one the holder had before.
        HttpClientHolder.client = buildOkHttpClient()
    }
}
