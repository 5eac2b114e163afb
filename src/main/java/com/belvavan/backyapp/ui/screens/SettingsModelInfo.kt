/*
 * Holds a display name and an upgraded flag as an immutable value compared by data-class equality.
 */
package com.belvavan.backyapp.ui.screens

internal data class SettingsModelInfo(
    val displayName: String,
    val upgraded: Boolean,
)
