package com.belvavan.backyapp.data

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Rewrites stored desktop URLs of the form `http://<private-IPv4>:<port>` to `http://backy.lan:<port>`
 * so resolution works regardless of the current IP.
 */
object DesktopUrlLanMigration {
    fun migrate(db: SupportSQLiteDatabase) {
        migrateBackedUpMedia(db)
        migrateFolderMedia(db)
    }

    private fun migrateBackedUpMedia(db: SupportSQLiteDatabase) {
        db.query("SELECT serverId, desktopUrl FROM backed_up_media").use { cursor ->
            while (cursor.moveToNext()) {
                val serverId = cursor.getLong(0)
                // Rows with a null desktopUrl are skipped, as are URLs the normalizer rejects.
                val url = cursor.getString(1) ?: continue
                val next = normalizeHttpDesktopBase(url) ?: continue
                if (next == url) continue
                // Each change is written by serverId while the SELECT cursor over the same table
                // is still open, one statement per row.
                db.execSQL("UPDATE backed_up_media SET desktopUrl = ? WHERE serverId = ?", arrayOf<Any?>(next, serverId))
            }
        }
    }

    private fun migrateFolderMedia(db: SupportSQLiteDatabase) {
        db.query("SELECT folder, serverId, desktopUrl FROM folder_media").use { cursor ->
            while (cursor.moveToNext()) {
                // A null folder is skipped because the UPDATE's folder = ? could never match a SQL
                // NULL.
                val folder = cursor.getString(0) ?: continue
                val serverId = cursor.getLong(1)
                val url = cursor.getString(2) ?: continue
                val next = normalizeHttpDesktopBase(url) ?: continue
                if (next == url) continue
                db.execSQL(
                    "UPDATE folder_media SET desktopUrl = ? WHERE folder = ? AND serverId = ?",
                    arrayOf<Any?>(next, folder, serverId),
                )
            }
        }
    }

    /**
     * Returns `http://backy.lan:<port>` when the host is a private IPv4 address, or null if no change / not applicable.
     */
    private fun normalizeHttpDesktopBase(storedUrl: String): String? {
        val raw = storedUrl.trim().trimEnd('/')
        if (!raw.startsWith("http://")) return null
        val rest = raw.removePrefix("http://")
        val slash = rest.indexOf('/')
        val authority = if (slash >= 0) rest.substring(0, slash) else rest
        if (authority.isEmpty()) return null
        val (host, port) = parseAuthority(authority) ?: return null
        if (host.equals("backy.lan", ignoreCase = true)) return null
        if (host.equals("backy.tunnel", ignoreCase = true)) return null
        if (!shouldRewriteHost(host)) return null
        return "http://backy.lan:$port"
    }

    /**
     * Returns (host, port) for `host:port` or `[ipv6]:port`. Path is not included in [authority].
     */
    private fun parseAuthority(authority: String): Pair<String, String>? {
        if (authority.startsWith('[')) {
            val endBr = authority.indexOf(']').takeIf { it >= 0 } ?: return null
            val host = authority.substring(1, endBr)
            val rest = authority.substring(endBr + 1)
            val port = rest.takeIf { it.startsWith(":") }?.substring(1)?.takeIf { it.isNotEmpty() && it.all { c -> c.isDigit() } } ?: return null
            return host to port
        }
        val lastColon = authority.lastIndexOf(':')
        // The last colon is used so an unbracketed host may itself contain colons. A result of -1
        // (no port) or 0 (empty host) is rejected.
        if (lastColon <= 0) return null
        val host = authority.substring(0, lastColon)
        val port = authority.substring(lastColon + 1)
        if (port.isEmpty() || !port.all { it.isDigit() }) return null
        return host to port
    }

    private fun shouldRewriteHost(host: String): Boolean {
        when (host.lowercase()) {
            "localhost", "::1", "" -> return false
        }
        // IPv4 only for RFC1918
        val parts = host.lowercase().split('.').mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        // Only the first two octets pick the private range. For example, 172.20.x.x passes while
        // 172.32.x.x does not.
        val (a, b) = parts
        if (a == 10) return true
        if (a == 192 && b == 168) return true
        if (a == 172 && b in 16..31) return true
        return false
    }
}
