package com.belvavan.backyapp.ui.screens

// Default content type provider: always null
object NullableGridItemNullContentType : Function1<Any?, Any?> {
    /**
     * Every item gets the same null content type, whatever its value.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
