package rs.core.task

/**
 * A task that only waits: it stays running until someone calls done() or cancel().
 */
class WaitScreenTask : Task2()
