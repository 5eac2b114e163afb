/*
 * A thumbnail is either Loading, NotFound, or Loaded holding its raw bytes.
 */
package com.belvavan.backyapp.ui.screens

internal sealed class DriveThumbState {
    data object Loading : DriveThumbState()
    data object NotFound : DriveThumbState()
    data class Loaded(val bytes: ByteArray) : DriveThumbState()
}
