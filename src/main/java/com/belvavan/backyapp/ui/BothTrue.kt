/*
 * Returns true only when both flags are true; if a is false, b is never read.
 */
package com.belvavan.backyapp.ui

private fun GalleryViewModel.bothTrue(a: Boolean, b: Boolean) = a && b
