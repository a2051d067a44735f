package file

/**
 * Makes the task that reads a file's bytes; see BinaryFileLoadTask for the path forms.
 */
class BinaryFileLoader {
    fun create(path: String): BinaryFileLoadTask = BinaryFileLoadTask(path)

    companion object {
        @JvmStatic
        val instance = BinaryFileLoader()
    }
}
