/*
 * Stand-in for the desktop companion server: a tiny JSON reader and writer for its requests,
 * replies and state file (org.json is only usable inside Robolectric, and the stand-in runs
 * outside it as well). Objects read as LinkedHashMap, arrays as List, numbers as Long or Double.
 */
package stubs.desktop

internal object Json {

    /** Writes maps, lists, strings, numbers, booleans and null as JSON text. */
    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        // Non-finite doubles are written here as 0. JSON has no NaN or infinity, so org.json
        // rejects them with a JSONException instead of writing anything.
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean -> out.append(value)
            is Double -> out.append(if (value.isFinite()) value.toString() else "0")
            is Float -> append(out, value.toDouble())
            is Number -> out.append(value.toLong())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((k, v) in value) {
                    if (!first) out.append(',')
                    first = false
                    quote(out, k.toString())
                    out.append(':')
                    append(out, v)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, v -> if (i > 0) out.append(','); append(out, v) }
                out.append(']')
            }
            else -> quote(out, value.toString())
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append("\\u%04x".format(c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    /** Reads one JSON value; throws IllegalArgumentException on malformed text. */
    fun read(text: String): Any? {
        val p = Parser(text)
        val v = p.value()
        p.skipSpace()
        require(p.i == text.length) { "Trailing text at ${p.i}" }
        return v
    }

    /** Reads a JSON object; a blank text reads as an empty object. */
    @Suppress("UNCHECKED_CAST")
    fun readObject(text: String): Map<String, Any?> =
        if (text.isBlank()) emptyMap() else read(text) as? Map<String, Any?>
            ?: throw IllegalArgumentException("Not a JSON object")

    private class Parser(val s: String) {
        var i = 0

        fun skipSpace() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        fun value(): Any? {
            skipSpace()
            require(i < s.length) { "Unexpected end" }
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (c == '-' || c.isDigit()) num() else throw IllegalArgumentException("Bad char '$c' at $i")
            }
        }

        private fun literal(word: String, v: Any?): Any? {
            require(s.startsWith(word, i)) { "Bad literal at $i" }
            i += word.length
            return v
        }

        private fun num(): Number {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val t = s.substring(start, i)
            return if (t.any { it in ".eE" }) t.toDouble() else t.toLongOrNull() ?: t.toDouble()
        }

        private fun str(): String {
            i++
            val out = StringBuilder()
            while (true) {
                require(i < s.length) { "Unterminated string" }
                val c = s[i++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        val e = s[i++]
                        when (e) {
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'u' -> { out.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            else -> out.append(e)
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        private fun obj(): Map<String, Any?> {
            i++
            val m = LinkedHashMap<String, Any?>()
            skipSpace()
            if (s.getOrNull(i) == '}') { i++; return m }
            while (true) {
                skipSpace()
                require(s.getOrNull(i) == '"') { "Expected key at $i" }
                val k = str()
                skipSpace()
                require(s.getOrNull(i) == ':') { "Expected ':' at $i" }
                i++
                m[k] = value()
                skipSpace()
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    '}' -> return m
                    else -> throw IllegalArgumentException("Expected ',' or '}' at ${i - 1}")
                }
            }
        }

        private fun arr(): List<Any?> {
            i++
            val l = ArrayList<Any?>()
            skipSpace()
            if (s.getOrNull(i) == ']') { i++; return l }
            while (true) {
                l += value()
                skipSpace()
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    ']' -> return l
                    else -> throw IllegalArgumentException("Expected ',' or ']' at ${i - 1}")
                }
            }
        }
    }
}

/** Field helpers for maps read by [Json]. */
internal fun Map<String, Any?>.str(key: String): String? = (this[key] as? String) ?: (this[key] as? Number)?.toString()

internal fun Map<String, Any?>.long(key: String): Long? =
    (this[key] as? Number)?.toLong() ?: (this[key] as? String)?.trim()?.toLongOrNull()

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.list(key: String): List<Any?> = this[key] as? List<Any?> ?: emptyList()

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.obj(key: String): Map<String, Any?> = this[key] as? Map<String, Any?> ?: emptyMap()
