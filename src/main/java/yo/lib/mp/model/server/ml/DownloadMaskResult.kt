package yo.lib.mp.model.server.ml

/**
 * A sky-mask server's answer: the mask (PNG bytes), or the task's status while it is not ready.
 */
class DownloadMaskResult {
    var maskBytes: ByteArray? = null
    var taskStatus: SkyMaskInferenceTaskStatus? = null

    override fun toString(): String = "mask=" + maskBytes?.size + ", status=" + taskStatus
}
