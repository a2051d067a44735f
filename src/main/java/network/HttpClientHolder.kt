package network

import okhttp3.OkHttpClient

/**
 * The app's shared HTTP client, set up once the model has loaded.
 */
object HttpClientHolder {
    var client: OkHttpClient? = null
}
