package com.belvavan.backyapp.ui.screens

private class AlbumsGridIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Always returns null, but reading items[p1] still throws for an out-of-range index.
     */
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
