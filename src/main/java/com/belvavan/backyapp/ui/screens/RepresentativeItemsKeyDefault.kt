package com.belvavan.backyapp.ui.screens

/**
 * Default key selector that returns null for every item, whatever is passed.
 */
internal object RepresentativeItemsKeyDefault : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
