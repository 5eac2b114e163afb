package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.CacheRepairGate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GalleryViewModel {
    private suspend fun syncPendingMemoryFolderOps(baseUrl: String) {
        // Queue is read once; rows added afterwards wait for a later call.
        val pending = withContext(Dispatchers.IO) { memoryFolderQueueDao.getAllOrdered() }
        for (row in pending) {
            withContext(Dispatchers.IO) { memoryFolderQueueDao.deleteById(row.id) }
        }
    }

    private suspend fun endCacheRepair(cacheRepair: Ref.ObjectRef<CacheRepairGate.Repair?>) {
        // A null element means no repair was started, so there is nothing to end.
        val repair = cacheRepair.element ?: return
        offlineCacheRepository.endRepairFile(repair)
    }

    private fun setUploadingProgress(progress: Float) {
        _uploadState.value = UploadState.Uploading(progress)
    }
}
