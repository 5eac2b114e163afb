/*
 * Drive link state: Connected holds the account email, maybe empty.
 */
package com.belvavan.backyapp.data

sealed class DriveStatus {
    data class Connected(val email: String) : DriveStatus()
    data object NotConnected : DriveStatus()
}
