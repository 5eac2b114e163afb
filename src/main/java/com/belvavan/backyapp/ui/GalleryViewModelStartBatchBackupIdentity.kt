/*
 * Suspending step that returns its Boolean argument unchanged.
 */
package com.belvavan.backyapp.ui

internal class GalleryViewModelStartBatchBackupIdentity {

    suspend operator fun invoke(
        value: Boolean
    ) = value

}
