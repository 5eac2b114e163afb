package com.belvavan.backyapp

/**
 * Default uncaught-exception handler for the whole app.
 *
 * Contract:
 * * the report is always written **before** the previous handler runs.
 * * the previous handler, if any, is called next.
 * * whatever happens there, the process is terminated afterwards.
 */
class FatalExceptionHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
    private val recordCrash: (Thread, Throwable) -> Unit,
    private val terminate: () -> Unit,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            recordCrash(thread, throwable)
        } catch (_: Throwable) {
            // A failure while writing the report must not hide the original crash: it still has to
            // reach the previous handler below.
        }
        // The finally block terminates the process even if the earlier handler throws or never
        // calls exit itself.
        try {
            previousHandler?.uncaughtException(thread, throwable)
        } finally {
            terminate()
        }
    }
}
