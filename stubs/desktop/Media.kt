/*
 * Stand-in for the desktop companion server: media helpers — scaled JPEG thumbnails made with
 * javax.imageio (a drawn placeholder JPEG for videos and images it cannot read), the multipart
 * reader for /upload, Range parsing and content types by file extension.
 */
package stubs.desktop

import java.awt.Color
import java.awt.GradientPaint
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

internal object Media {
    const val THUMB_SIDE = 512
    const val MICRO_SIDE = 128

    /**
     * A JPEG of [file] scaled to fit [maxSide] (never enlarged). A video, or an image ImageIO cannot
     * read, gets a placeholder of that size instead. Every result is well over 256 bytes.
     */
    fun thumbnailJpeg(file: File?, isVideo: Boolean, maxSide: Int): ByteArray {
        val source = if (isVideo || file == null) null else runCatching { ImageIO.read(file) }.getOrNull()
        val out = if (source == null) {
            placeholder(maxSide, isVideo, (file?.name ?: "").hashCode())
        } else {
            val scale = minOf(1.0, maxSide.toDouble() / maxOf(source.width, source.height))
            val w = maxOf(1, (source.width * scale).toInt())
            val h = maxOf(1, (source.height * scale).toInt())
            BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).also { img ->
                val g = img.createGraphics()
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                g.color = Color.WHITE
                g.fillRect(0, 0, w, h)
                g.drawImage(source, 0, 0, w, h, null)
                g.dispose()
            }
        }
        return jpeg(out)
    }

    private fun placeholder(side: Int, isVideo: Boolean, seed: Int): BufferedImage {
        val img = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val hue = (seed and 0xff) / 255f
        g.paint = GradientPaint(0f, 0f, Color.getHSBColor(hue, 0.5f, 0.9f), side.toFloat(), side.toFloat(), Color.getHSBColor(hue, 0.7f, 0.4f))
        g.fillRect(0, 0, side, side)
        g.color = Color(255, 255, 255, 200)
        if (isVideo) {
            val c = side / 2
            val r = side / 5
            g.fillPolygon(Polygon(intArrayOf(c - r / 2, c - r / 2, c + r), intArrayOf(c - r, c + r, c), 3))
        } else {
            g.drawRect(side / 4, side / 4, side / 2, side / 2)
            g.drawLine(side / 4, side / 4, 3 * side / 4, 3 * side / 4)
        }
        g.dispose()
        return img
    }

    private fun jpeg(img: BufferedImage): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val bytes = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(bytes).use { ios ->
            writer.output = ios
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = 0.85f
            }
            writer.write(null, IIOImage(img, null, null), param)
            writer.dispose()
        }
        return bytes.toByteArray()
    }

    fun contentType(filename: String): String = when (filename.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "heic" -> "image/heic"
        "heif" -> "image/heif"
        "bmp" -> "image/bmp"
        "mp4", "m4v" -> "video/mp4"
        "mov" -> "video/quicktime"
        "3gp" -> "video/3gpp"
        "mkv" -> "video/x-matroska"
        "webm" -> "video/webm"
        "avi" -> "video/x-msvideo"
        else -> "application/octet-stream"
    }

    /**
     * The byte range a `Range: bytes=…` header asks for, as first and last index, or null for
     * the whole file (no header, or one that is not a single byte range). Throws 416 when the
     * range lies outside the file.
     */
    fun range(header: String?, size: Long): LongRange? {
        val spec = header?.trim()?.removePrefix("bytes=")?.takeIf { header.trim().startsWith("bytes=") && ',' !in it }
            ?: return null
        val start = spec.substringBefore('-').trim()
        val end = spec.substringAfter('-', "").trim()
        val r = when {
            start.isEmpty() -> end.toLongOrNull()?.let { maxOf(0, size - it) until size } ?: return null
            else -> {
                val s = start.toLongOrNull() ?: return null
                val e = if (end.isEmpty()) size - 1 else end.toLongOrNull()?.coerceAtMost(size - 1) ?: return null
                s..e
            }
        }
        if (r.first >= size || r.isEmpty()) throw HttpError(416, "Range not satisfiable")
        return r
    }

    /** One part of a multipart/form-data body. */
    class Part(val name: String, val filename: String?, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    /** Splits a multipart/form-data [body] into its parts. */
    fun multipart(contentType: String?, body: ByteArray): List<Part> {
        val boundary = contentType?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter('=')?.trim('"')
            ?: throw HttpError(400, "Expected multipart/form-data with a boundary")
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            pos += delimiter.size
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            if (pos + 1 < body.size && body[pos] == '\r'.code.toByte()) pos += 2
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
            if (headerEnd < 0) break
            val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8)
            val dataStart = headerEnd + 4
            val next = indexOf(body, "\r\n".toByteArray() + delimiter, dataStart)
            if (next < 0) throw HttpError(400, "Unterminated multipart body")
            val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
            fun param(key: String) = Regex(";\\s*$key=\"((?:[^\"\\\\]|\\\\.)*)\"").find(disposition)?.groupValues?.get(1)
                ?.replace("%22", "\"")?.replace("%0A", "\n")?.replace("%0D", "\r")
            parts += Part(param("name").orEmpty(), param("filename"), body.copyOfRange(dataStart, next))
            pos = next + 2
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
