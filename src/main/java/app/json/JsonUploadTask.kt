/*
 * Posts a JSON element to a URL and parses the reply into response. doInit first serializes json
 * in a child task, or goes straight to the request with an empty body when json is null; the
 * serialized text is held in remoteId until load reads it. A successful request adds a parse
 * child, and a parsed object that findError recognizes as a server error fails the whole task
 * instead of being stored.
 */
package app.json

import app.core.AppContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.locale.ErrorMessages
import net.HttpTasks
import rs.core.RsError
import rs.core.logInfo
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.task.ResultTask

class JsonUploadTask(
    private val url: String,
    val json: JsonElement? = null
) : CompositeTask() {

    var response: JsonElement? = null
        private set

    private var manualLoad = false
    var params: Map<String, Any?> = emptyMap()
    private var remoteId: String? = null


    init {
        setName( "JsonUploadTask, url=$url" )
    }


    override fun doFinish( event: TaskEvent ) {
        super.doFinish( event )
        logInfo( name + " , doFinish: success=" + isSuccess )
    }


    override fun doInit() {
        AppContext.getServices().prepare()

        if( json == null ) {
            // A null json sends an empty request body rather than skipping the request.
            remoteId = ""
            load( manualLoad )
            return
        }

        startSerialize()
    }


    private fun startSerialize() {

        val serializeTask = JsonSerializeTask()
        serializeTask.onFinishSignal.subscribe {
            // A failed serialization stops here, and no request is sent.
            if( serializeTask.getError() != null ) return@subscribe
            remoteId = serializeTask.getResult()
            load( manualLoad )
        }

        add( serializeTask )
    }


    private fun load( manualLoad: Boolean ) {

        logInfo( "$name, load: manual=$manualLoad" )
        // remoteId is set before every call to load, so load must follow either doInit's null
        // branch or a finished serialization.
        val body = checkNotNull( remoteId )

        val loadTextTask = HttpTasks.postText( url, body )
        loadTextTask.setManualLoad( manualLoad )
        loadTextTask.setOwnerName( "JsonUploadTask.name=$name" )
        loadTextTask.setConstructionStack( getConstructionStack() )
        loadTextTask.setUserCanRetryAfterError( getUserCanRetryAfterError() )
        loadTextTask.setParams( params )

        loadTextTask.onFinishSignal.add {
            if( loadTextTask.isSuccess ) {
                parseResponse( loadTextTask.responseText )
            }
        }

        add( loadTextTask )
    }


    private fun parseResponse( responseText: String? ) {

        // A successful request with null text leaves response null without an error.
        if( responseText == null ) return

        val parseTask = JsonParseTask( responseText )

        parseTask.onFinishSignal.subscribe {
            // Only objects are checked for server errors; arrays and primitives are stored as the
            // response directly.
            if( parseTask.getResult() is JsonObject ) {
                val error = JsonDownloadTask.findError(
                    parseTask.getResult() as JsonObject )
                if( error != null ) {
                    errorFinish( error )
                    return@subscribe
                }
            }

            // A parse failure leaves getResult null, so response becomes null here as well.
            response = parseTask.getResult()
        }

        add( parseTask )
    }


    private inner class JsonSerializeTask : ResultTask() {

        private var result = ""
        override fun getResult(): String = result
        fun setResult( result: String ) { this.result = result }


        override fun doRun() {

            logInfo( "$name, serializing json" )

            try {
                setResult( JsonHelper.serialize( json ) )
            }
            catch( e: Exception ) {
                errorFinish( RsError( "loadError", ErrorMessages.localize( "Error" ),
                    e.message ) )
            }
        }
    }


    /**
     * Nested rather than inner, so it parses any text independently of an upload.
     */
    class JsonParseTask( private val text: String ) : ResultTask() {

        private var result: JsonElement? = null
        override fun getResult(): JsonElement? = result
        fun setResult(result: JsonElement?) { this.result = result }


        override fun doRun() {
            try {
                setResult( JsonHelper.parse( text ) )
            }
            catch( e: Exception ) {
                errorFinish( RsError( "loadError", ErrorMessages.localize( "Error" ),
                    e.message ) )
            }
        }
    }
}
