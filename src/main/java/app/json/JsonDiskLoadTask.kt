/*
 * Reads a file on disk through a child task, parses its text into a JSON object and publishes it
 * to changeEvent and onJsonLoaded. doInit wires the finish callback before adding the child, and
 * the callback sends a missing file, a failed read and readable text to three separate outcomes. A
 * parse failure ends the task with an error after republishing the current json.
 */
package app.json

import codec.JsonCodec
import codec.asJsonObject
import kotlinx.serialization.json.JsonObject
import app.locale.ErrorMessages
import app.logging.AppLogger
import rs.core.RsError
import rs.core.event.ObservableValue
import rs.core.file.FileTasks
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent

/** Загрузка json из файла на диске. */
open class JsonDiskLoadTask( path: String ) : CompositeTask() {

    /**
     * Created lazily, so the read task is built only when doInit or setRetryable first touches it.
     */
    private val file by lazy { FileTasks.readText( path ) }

    private var retainJson = false

    val changeEvent = ObservableValue<JsonObject?>()

    var json: JsonObject? = null
        private set


    override fun doInit() {

        file.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish( event: TaskEvent ) {

                // Файл не существует
                if( file.isFileMissing && file.text == null ) {
                    // A missing file is not an error: subscribers get null and the task finishes
                    // normally.
                    publishJson( null )
                    return
                }

                // Ошибка чтения файла
                if( !file.isSuccess ) return

                val jsonSourceString = checkNotNull( file.text )

                parseAndLoad( jsonSourceString )
                // Releases the raw text once it has been parsed.
                file.text = null
            }
        }

        add( file )
    }


    private fun parseAndLoad( jsonSourceString: String ) {

        val json = JsonCodec.default
        if( jsonSourceString == "" )
            // Empty text counts as a failure, not as an empty object.
            return finishWithError( RsError( "error", ErrorMessages.localize( "Error" ) ) )

        val jsonObject = try {
            json.decode( jsonSourceString ).asJsonObject()
        }
        catch( e: Exception ) {
            AppLogger.warn( "text", "\"$jsonSourceString\"" )
            AppLogger.logException( e )
            return finishWithError( RsError( "error", ErrorMessages.localize( "Error" ), e.message ) )
        }

        this.json = jsonObject
        publishJson( jsonObject )
        onJsonParsed( jsonObject )
    }


    private fun finishWithError( e: RsError ) {
        // Republishes the current json so listeners still receive a value before the error finish.
        publishJson( json )
        errorFinishThreadSafe( e )
    }


    protected open fun onJsonParsed( json: JsonObject ) {}
    protected open fun onJsonLoaded( json: JsonObject? ) {}


    private fun publishJson( json: JsonObject? ) {
        changeEvent.setValue( json )
        onJsonLoaded( json )
    }


    fun setRetryable( value: Boolean ) {
        file.setRetryable( value )
    }


    override fun doAfterFinish() {
        // Frees the parsed object once the task finishes, unless retainJson is set.
        if( !retainJson ) json = null
    }


    override fun toString(): String = "JsonDiskLoad"


    companion object
}
