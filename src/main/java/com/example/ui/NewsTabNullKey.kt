/*
 * Key function that ignores its item and always returns null as key.
 */
package com.example.ui

object NewsTabNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
