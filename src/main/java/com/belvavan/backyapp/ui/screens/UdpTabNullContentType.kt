/*
 * A content type function that ignores its argument and returns null.
 */
package com.belvavan.backyapp.ui.screens

private val UDP_TAB_NULL_CONTENT_TYPE: (Any?) -> Nothing? = { null }
