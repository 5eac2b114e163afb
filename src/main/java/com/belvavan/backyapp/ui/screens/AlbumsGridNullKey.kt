/*
 * Key function that ignores its item and always returns null.
 */
package com.belvavan.backyapp.ui.screens

private data object AlbumsGridNullKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
