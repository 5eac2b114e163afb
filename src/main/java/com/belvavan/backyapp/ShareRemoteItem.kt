/*
 * Shares a remote item by getting a local file, from cached full-resolution data if present or
 * else prepared for it. The file becomes a FileProvider URI and is passed with a MIME type to the
 * activity, and a failure shows a toast.
 */
package com.belvavan.backyapp

import android.widget.Toast
import androidx.core.content.FileProvider
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel
import java.io.File

internal suspend fun shareRemoteItem(
  viewModel: GalleryViewModel,
  item: GalleryItem,
  activity: MainActivity
) {
  // The item must be Remote, and any other subtype throws ClassCastException here.
  val remote = item as GalleryItem.Remote
  val prepareResult: Result<File> = if (viewModel.getCachedFullres(remote.filename) != null) {
    viewModel.prepareShareFromCachedFullres(remote.filename)
  } else {
    viewModel.prepareShareForRemote(remote)
  }
  prepareResult
    .onSuccess { file ->
      val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
      val ext = remote.filename.substringAfterLast('.', "").lowercase()
      val mime = when (ext) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "mp4" -> "video/*"
        "mov" -> "video/*"
        "avi" -> "video/*"
        "mkv" -> "video/*"
        "webm" -> "video/*"
        else -> "image/*"
      }
      activity.launchShareIntent(uri, mime)
    }
    .onFailure { e ->
      Toast.makeText(activity, "Failed to prepare share: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
