/*
 * Three constants, Local, BackedUp and Orphan; they carry no data or behavior.
 */
package com.belvavan.backyapp.ui.screens

internal enum class CameraRollDevFilterKind { Local, BackedUp, Orphan }
