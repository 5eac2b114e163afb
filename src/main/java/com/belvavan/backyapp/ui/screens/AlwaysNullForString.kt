/*
 * A single shared function object that maps any string to null.
 */
package com.belvavan.backyapp.ui.screens

private object AlwaysNullForString : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
