/*
 * Returns null as the content type for any item passed in.
 */
package com.belvavan.backyapp.ui.screens

import kotlin.jvm.functions.Function1

private object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
