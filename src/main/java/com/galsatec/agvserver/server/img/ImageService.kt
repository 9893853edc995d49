/*
 * Makes thumbnails that fit in 300 by 300 pixels, keeping aspect ratio and source format, from a
 * file path, a byte array or a stream. The file and byte variants open a stream and hand it to
 * thumbnail_from_stream, which resizes with Thumbnailator into an in-memory buffer.
 */
package com.galsatec.agvserver.server.img

import com.galsatec.common.Helpers
import net.coobird.thumbnailator.Thumbnails
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

object ImageService {

    fun thumbnail_from_file(file: String): ByteArray? {
        // Holds the result from inside the lambda; it stays empty when the file is missing or the
        // block ends early, so null is returned.
        val ret = mutableListOf<ByteArray?>()
        Helpers.runAndCatch {
            val f = File(file)
            if (!f.exists()) return@runAndCatch
            // Reads through a 64 KB buffer, and use closes the file even when thumbnailing fails.
            FileInputStream(f).buffered(64 * Helpers.KB).use { stream ->
                ret.add(thumbnail_from_stream(stream))
            }
        }
        return ret.firstOrNull()
    }

    fun thumbnail_from_bytes(src: ByteArray?): ByteArray? {
        if (src == null) return null
        return ByteArrayInputStream(src).use {
            thumbnail_from_stream(it)
        }
    }

    fun thumbnail_from_stream(src: InputStream?): ByteArray? {
        if (src == null) return null
        return ByteArrayOutputStream().use { bos ->
            Thumbnails.of(src)
                .imageType(BufferedImage.TYPE_INT_ARGB)
                .size(300, 300)
                .keepAspectRatio(true)
                .useOriginalFormat()
                .toOutputStream(bos)
            bos.toByteArray()
        }
    }
}
