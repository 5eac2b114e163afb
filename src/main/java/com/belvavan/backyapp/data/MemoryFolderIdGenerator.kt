/*
 * Creates and checks 8-character folder ids drawn from the 62 digits and ASCII letters.
 */
package com.belvavan.backyapp.data

import java.security.SecureRandom

private const val BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

object MemoryFolderIdGenerator {
    private val random = SecureRandom()

    /**
     * SecureRandom picks each character uniformly, which gives 62^8 (about 2.18e14) possible ids.
     */
    fun generate(): String {
        val sb = StringBuilder(8)
        repeat(8) {
            sb.append(BASE62[random.nextInt(BASE62.length)])
        }
        return sb.toString()
    }

    fun isValid(s: String): Boolean =
        s.length == 8 && s.all { it in BASE62 }
}
