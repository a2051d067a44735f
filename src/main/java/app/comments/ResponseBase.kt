package app.comments

/**
 * A comment server answer: whether the request succeeded.
 */
open class ResponseBase {
    var success = false
}
