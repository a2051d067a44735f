package yo.activity

/**
 * The activity was started with an input (intent extra) it cannot read.
 */
class YoActivityInputException(message: String, cause: Throwable? = null) : Exception(message, cause)
