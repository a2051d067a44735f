/*
 * Downloads text over HTTP as one child task, then parses it on the app executor in a second
 * child, and exposes the result as element, json, getJsonObject or getArray. load builds and
 * configures the HTTP task and subscribes onDownloadFinish, which on success stores the text and
 * adds a ParseTask. ParseTask writes the parsed element back to the host only when it succeeds,
 * and it turns a server-side error object into a task error through findError. element is cleared
 * after finish, so readers must take it in onParsed or before the task ends.
 */
package app.json

import codec.asJsonArray
import codec.asJsonObject
import app.core.AppContext
import app.core.DebugFlags
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.locale.ErrorMessages
import net.HttpGetTextTask
import net.HttpTasks
import app.logging.AppLogger
import rs.core.RsError
import rs.core.event.Event
import rs.core.logInfo
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.ExecutableTask
import rs.core.task.TaskEvent

open class JsonDownloadTask @JvmOverloads constructor(
    val url: String,
    private val cacheEnabled: Boolean = false
) : CompositeTask() {


    var cachedText: String? = null
        private set

    var params: Map<String, Any?> = emptyMap()
    var forceReload = false
    /**
     * Set by ParseTask on success and cleared in doAfterFinish.
     */
    var element: JsonElement? = null

    /**
     * The parsed answer when it is a JSON object, else null.
     */
    val json: kotlinx.serialization.json.JsonObject?
        get() = element as? kotlinx.serialization.json.JsonObject


    init {
        setName( "JsonDownloadTask, url=$url" )
    }

    private var textTask: HttpGetTextTask? = null


    override fun doAfterFinish() {
        this.element = null
    }


    override fun doInit() {
        AppContext.getServices().prepare()
        // forceReload decides whether the first request is marked as a manual load, while retries
        // pass their own flag instead.
        load( forceReload )
    }


    override fun doRetry( manualLoad: Boolean ) {
        logInfo( "JsonDownloadTask.doRetry(), url=$url" )
        load( manualLoad )
    }


    private fun load( manualLoad: Boolean ) {

        logInfo( "JsonDownloadTask.load(), url=$url, this=${hashCode()}" )

        // Each call replaces textTask, so only the newest request is the one that onDownloadFinish
        // expects.
        textTask = HttpTasks.getText( url )
        textTask!!.setManualLoad( manualLoad )
        textTask!!.setOwnerName( "JsonDownloadTask.name=$name" )
        textTask!!.setConstructionStack( getConstructionStack() )
        textTask!!.setUserCanRetryAfterError( getUserCanRetryAfterError() )
        textTask!!.onFinishSignal.add( this::onDownloadFinish )

        textTask!!.setParams( params )

        add( textTask!! )
    }


    private fun onDownloadFinish( e: Event ) {

        val task = (e as TaskEvent).task() as HttpGetTextTask

        task.onFinishSignal.remove( this::onDownloadFinish )
        if( !task.isSuccess ) return

        // A finished task other than the latest textTask is logged as an inconsistency, but its
        // text is still parsed.
        if( task != textTask ) {
            AppLogger.warn( "url", url )
            logInfo( "JsonDownloadTask.onDownloadFinish(), task=${task.hashCode()}, " +
                "textDownloadTask=${textTask?.hashCode() ?: 0}" )
            AppLogger.logException( IllegalStateException( "textDownloadTask and task mismatch" ) )
        }

        val text = checkNotNull( task.text )
        // lastText keeps the raw text only when the debug flag is on, and cachedText only when
        // caching was requested.
        if( DebugFlags.storeText ) lastText = text
        if( cacheEnabled ) cachedText = text
        add( ParseTask( this, text ) )
    }


    protected open fun onParsed() {}


    var lastText: String? = null
        private set


    fun getJsonObject(): JsonObject? {
        return if( element is JsonObject ) element!!.asJsonObject() else null
    }


    fun getArray(): JsonArray? {
        return element?.asJsonArray()
    }


    inner class ParseTask(
        private val host: JsonDownloadTask,
        private val text: String
    ) : ExecutableTask( AppContext.getExecutor() ) {

        private var element: JsonElement? = null


        /**
         * Copies the parsed element to the host and calls onParsed only on success, then drops the
         * local reference.
         */
        override fun doFinish( event: TaskEvent ) {
            super.doFinish( event )
            if( !isSuccess ) return
            host.element = element
            element = null
            host.onParsed()
        }


        override fun doRun() {

            try {
                element = JsonHelper.parse( text )
            } catch( e: SerializationException ) {
                errorFinish( RsError( "loadError", ErrorMessages.localize( "Error" ),
                    e.message ) )
                return
            } catch( e: IllegalStateException ) {
                errorFinish( RsError( "loadError",
                    ErrorMessages.localize( "Error" ), e.message ) )
                return
            }

            if( element == null ) {
                errorFinish( RsError( "loadError",
                    ErrorMessages.localize( "Error" ), "json is null" ) )
                return
            }

            if( element is JsonObject ) {
                val jsonObject = element as JsonObject
                if( this.element == null ) throw IllegalStateException(
                    "json is null, url=${url}" )
                val error = findError( jsonObject )
                if( error != null ) {
                    // An object that carries a failure marker parses fine but still ends the task
                    // with the server error, so doFinish skips copying it to the host.
                    severe( "${this@JsonDownloadTask.name}, server error: $error" )
                    errorFinish( error )
                }
            }
        }
    }


    companion object {

        /**
         * Checks two server error shapes in order: a result field equal to failure, whose error
         * carries the whole object serialized as details, and an error object whose $t string
         * becomes the details. Example: {"result":"failure"} returns an error with that JSON as
         * details, while {"ok":true} returns null.
         */
        fun findError( result: JsonObject ): RsError? {
            val resultText = JsonHelper.asString( result, "result" )

            // {"result": "failure"}
            if( resultText != null && resultText == "failure" ) {
                val e = RsError( "error", ErrorMessages.localize( "Update error" ) )
                e.details = JsonHelper.serialize( result )
                return e
            }

            // {"error": {"$t": "Error message text"} }
            val errorProp = JsonHelper.getElement( result, "error" )
            // An error field that is not an object, such as a plain string, is ignored.
            if( errorProp != null && errorProp is JsonObject ) {
                val errorText = JsonHelper.asString( errorProp, "\$t" )
                val e = RsError( "error", ErrorMessages.localize( "Update error" ) )
                e.details = errorText
                return e
            }

            return null
        }
    }
}

fun JsonDownloadTask.getElement(): kotlinx.serialization.json.JsonElement? = element
