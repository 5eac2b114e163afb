/*
 * The states of one full-resolution fetch: its progress while it runs, the fetched bytes, or an
 * error message.
 */
package com.belvavan.backyapp.ui

sealed class FullresFetchState {
    data class Fetching(val progress: Float) : FullresFetchState()
    data class Success(val bytes: ByteArray) : FullresFetchState() {
        /**
         * Compares the bytes' contents, since a data class would compare array references.
         */
        override fun equals(other: Any?) = other is Success && bytes.contentEquals(other.bytes)
        override fun hashCode() = bytes.contentHashCode()
    }
    
    data class Error(val message: String) : FullresFetchState()
}
