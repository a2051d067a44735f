package network

import net.HttpTasks
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Builders of the app's HTTP clients (names under "localhost" are this machine). A long client waits longer for slow answers (downloads).
 */
object OkHttpClientFactory {
    fun get(isLong: Boolean): OkHttpClient.Builder {
        val timeoutSec = if (isLong) 60L else 15L
        return OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(timeoutSec, TimeUnit.SECONDS)
            .dns(HttpTasks.localhostDns)
    }
}
