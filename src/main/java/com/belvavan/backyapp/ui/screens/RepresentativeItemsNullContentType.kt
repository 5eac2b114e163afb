package com.belvavan.backyapp.ui.screens

/**
 * Default content type selector that returns null for every item, whatever is passed.
 */
internal object RepresentativeItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
