package http

import net.HttpTasks
import network.HttpClientHolder
import okhttp3.OkHttpClient

/** The app's HTTP client: the model's shared one, else the one HttpTasks makes. */
object HttpClientProvider {
    fun getClient(): OkHttpClient = HttpClientHolder.client ?: HttpTasks.prepare()
}
