/*
 * Content-type function that returns null for every item it is given.
 */
package com.belvavan.backyapp.ui.screens

object GridItemNullContentType : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
