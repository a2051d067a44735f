package net

import app.core.AppContext
import app.locale.ErrorMessages
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rs.core.RsError
import rs.core.net.HttpError
import rs.core.logInfo
import rs.core.task.ExecutableTask
import yo.core.options.AppPrefs
import rs.core.task.Task2
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP client and the text request tasks made with it.
 */
object HttpTasks {
    private var client: OkHttpClient? = null

    /**
     * Makes the client before the first request.
     */
    @Synchronized
    fun prepare(): OkHttpClient {
        return client ?: OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .dns(localhostDns)
            .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().url(route(chain.request().url)).build()) }
            .build()
            .also { client = it }
    }

    /**
     * Names under "localhost" are this machine (RFC 6761), as "localhost" itself is.
     */
    val localhostDns: Dns = object : Dns {
        override fun lookup(hostname: String) =
            Dns.SYSTEM.lookup(if (hostname.endsWith(".localhost")) "localhost" else hostname)
    }

    /**
     * While the user's root domain is this machine ("localhost:<port>", the setting of the start
     * command and the tests), the app's fixed server names (under the reserved "example" domain,
     * such as the ru_config server) go there too.
     */
    private fun route(url: HttpUrl): HttpUrl {
        if (!url.host.endsWith(".example")) return url
        val domain = AppPrefs.getUserRootDomain() ?: return url
        if (domain.substringBefore(':') != "localhost") return url
        return url.newBuilder().scheme("http").host("localhost").port(domain.substringAfter(':', "80").toInt()).build()
    }

    fun getText(url: String) = HttpGetTextTask(url)

    fun postText(url: String, body: String) = HttpPostTextTask(url, body)

    /**
     * A request whose answer does not matter: a GET, or a POST of [body] when there is one.
     */
    fun createTask(url: String, body: String): Task2 = if (body.isEmpty()) getText(url) else postText(url, body)

    fun createDownloadTask(url: String) = DownloadTask(url)

    fun createUploadTask(url: String) = MultipartFormUploadTask(url)
}

/**
 * GETs the url with params added to its query, off the calling thread. A response outside 2xx or
 * an I/O failure finishes the task with a "loadError".
 */
open class HttpGetTextTask(@get:JvmName("urlValue") val url: String) : ExecutableTask(AppContext.getExecutor()) {
    var text: String? = null
        private set

    fun getUrl(): String = url

    fun getResponseText(): String? = text

    @get:JvmName("responseTextValue")
    val responseText: String?
        get() = text
    private var params: Map<String, Any?> = emptyMap()
    private var manualLoad = false
    private var ownerName: String? = null

    fun setParams(params: Map<String, Any?>) {
        this.params = params
    }

    /**
     * A load the user asked for skips any cached response.
     */
    fun setManualLoad(value: Boolean) {
        manualLoad = value
    }

    fun setOwnerName(value: String) {
        ownerName = value
    }

    protected open fun buildRequest(builder: Request.Builder): Request = builder.build()

    override fun doRun() {
        RequestMonitor.requested(url, ownerName)
        val urlBuilder = url.toHttpUrl().newBuilder()
        for ((key, value) in params) {
            urlBuilder.addQueryParameter(key, value?.toString())
        }
        val builder = Request.Builder().url(urlBuilder.build())
        if (manualLoad) builder.header("Cache-Control", "no-cache")
        try {
            HttpTasks.prepare().newCall(buildRequest(builder)).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful) {
                    errorFinish(HttpError(response.code, ErrorMessages.getString("Network error"), "HTTP " + response.code + ", url=$url"))
                    return
                }
                text = body
            }
        } catch (e: IOException) {
            logInfo("HttpGetTextTask, owner=$ownerName, url=$url, " + e.message)
            errorFinish(RsError("loadError", ErrorMessages.getString("Network error"), e.message))
        }
    }
}

class HttpPostTextTask(url: String, private val body: String) : HttpGetTextTask(url) {
    override fun buildRequest(builder: Request.Builder): Request =
        builder.post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
}
