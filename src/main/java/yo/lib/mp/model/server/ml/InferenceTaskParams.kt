package yo.lib.mp.model.server.ml

/**
 * A sky-mask inference task on the server: the uploaded file's id and the task's id.
 */
data class InferenceTaskParams(val fileId: String, val taskId: Long)
