package com.belvavan.backyapp

/**
 * Process-wide flag telling whether a configuration change is currently in progress.
 */
object ConfigurationChangeGuard {
    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var isChangingConfigurations: Boolean = false
}
