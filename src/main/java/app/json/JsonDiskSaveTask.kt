/*
 * Serializes the given JSON object to text when the task initializes and writes it to path through
 * a single child file task.
 */
package app.json

import kotlinx.serialization.json.JsonObject
import rs.core.file.FileTasks
import rs.core.task.CompositeTask

/** Сохранение json-структуры в файл. */
abstract class JsonDiskSaveTask(
    private val path: String,
    private var json: JsonObject
) : CompositeTask() {

    init {
        setName( "JsonDiskSaveTask, path=$path" )
    }


    override fun doInit() {
        val text = JsonHelper.serialize( json )
        add( FileTasks.writeText( path, text ) )
    }


    override fun toString(): String = super.toString() + ", path=" + path
}
