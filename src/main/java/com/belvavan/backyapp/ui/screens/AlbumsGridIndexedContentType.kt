package com.belvavan.backyapp.ui.screens

private class AlbumsGridIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Always returns null, but reading items[index] still throws for an out-of-range index.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
