/*
 * Pairs each bottom-nav tab with a fixed position; fromIndex looks a position up and returns null
 * when none matches.
 */
package com.belvavan.backyapp.ui.components

/** Bottom nav: Feed / Pictures / Albums / Search. */
enum class GalleryBottomNavTab(val index: Int) {
    Feed(0),
    Pictures(1),
    Albums(2),
    Search(3),
    ;

    companion object {
        fun fromIndex(index: Int): GalleryBottomNavTab? =
            entries.find { it.index == index }
    }
}
