/*
 * Gives WaitTask a second name; both names are the same type.
 */
package rs.core.task

typealias AuthorWindowTask = WaitTask
