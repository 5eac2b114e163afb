package com.belvavan.backyapp.image

/**
 * One prefs file holds both mark sets, so clearAll empties it whole.
 */
internal const val PREFS_USER_SET_COVERS = "backy_album_cover_user_set"

/** Legacy marks without a slot, treated as covering slot 0. */
internal const val KEY_LEGACY_IDS = "ids"

/** Per-slot marks as "albumId#slot" entries. */
internal const val KEY_SLOT_IDS = "slots"
