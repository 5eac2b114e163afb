/*
 * Pairs two SettingsModelInfo values, one for face indexing and one for vector indexing, compared
 * by value.
 */
package com.belvavan.backyapp.ui.screens

internal data class SettingsModelSnapshot(
    val faceIndexing: SettingsModelInfo,
    val vectorIndexing: SettingsModelInfo,
)
