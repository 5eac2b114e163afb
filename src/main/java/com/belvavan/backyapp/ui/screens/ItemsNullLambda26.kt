package com.belvavan.backyapp.ui.screens

object ItemsNullLambda26 : Function1<Any, Nothing?> {
    /**
     * Ignores the item and always returns null, the only value Nothing? allows.
     */
    override fun invoke(it: Any): Nothing? = null
}
