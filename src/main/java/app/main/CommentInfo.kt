package app.main

/**
 * A landscape comment link read by CommentUriParser: the comment's id and the landscape page it
 * is on.
 */
class CommentInfo {
    var commentId: String? = null
    var link: String? = null
}
