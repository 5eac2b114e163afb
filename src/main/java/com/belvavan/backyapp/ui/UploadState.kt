/*
 * An upload's states: idle, running with its progress, succeeded, or failed with a message.
 */
package com.belvavan.backyapp.ui

sealed class UploadState {
    data object Idle : UploadState()
    data class Uploading(val progress: Float) : UploadState()
    data object Success : UploadState()
    data class Error(val message: String) : UploadState()
}
