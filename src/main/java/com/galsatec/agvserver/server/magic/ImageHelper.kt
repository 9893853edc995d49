/*
 * Shrinks image files in place so that neither side is larger than a given pixel resolution, and
 * passes thumbnail requests on to ImageService. For files up to FILE_SIZE_THRESH_HOLD bytes,
 * shrink first tries an in-process resize with Thumbnailator. Larger files, and any failure in
 * that step, go to an external convert program run from the working directory stored in home, and
 * its output then replaces the original file.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.img.ImageService
import com.galsatec.common.Helpers
import java.awt.image.BufferedImage
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import net.coobird.thumbnailator.Thumbnails
import org.slf4j.LoggerFactory

object ImageHelper {
    /**
     * Logs only when info logging is enabled and msg is not null, and prefixes the object's class
     * name.
     */
    private fun info(msg: Any?) {
        if (logger.isInfoEnabled && msg != null)
            logger.info("<${javaClass.simpleName}> $msg")
    }
    val home =
        System.getProperty("user.dir")

    private val logger = LoggerFactory.getLogger(javaClass.simpleName)

    fun thumbnail_from_file(file: String): ByteArray? {
        return ImageService.thumbnail_from_file(file)
    }

    fun thumbnail_from_bytes(src: ByteArray?): ByteArray? {
        return ImageService.thumbnail_from_bytes(src)
    }

    fun thumbnail_from_stream(src: InputStream?): ByteArray? {
        return ImageService.thumbnail_from_stream(src)
    }

    val FILE_SIZE_THRESH_HOLD = 256 * Helpers.KB
    /**
     * Returns true when the image already fits, has been resized, or has been replaced by the
     * external tool's output. Returns false on timeout, a non-zero exit, empty output or a failed
     * rename.
     */
    fun shrink(file: File, resolution: Int): Boolean {
        if(file.length() <= FILE_SIZE_THRESH_HOLD) {
            try{
                // ImageIO.read returns null when it has no reader for the format; the exception
                // then thrown on img.width is caught, and the method falls through to the external
                // tool.
                val img = ImageIO.read(file)
                if(img.width<=resolution && img.height<=resolution) return true
                // Fits the image inside a resolution-by-resolution box while keeping its aspect
                // ratio, so a 2000x1000 image at 500 becomes 500x250, and overwrites the file in
                // its original format.
                Thumbnails.of(img)
                    .imageType(BufferedImage.TYPE_INT_ARGB)
                    .size(resolution, resolution)
                    .keepAspectRatio(true)
                    .useOriginalFormat()
                    .toFile(file)
                return true
            }
            catch (e: Throwable) {
                info("failed shrink ${file.path}")
                info(e.stackTraceToString())
            }
        }
        // fall back to the external convert tool, writing to a temp file first
        val tmp = File("${file.path}.jpg")
        val builder = ProcessBuilder()
        builder.directory(File(home))
        builder.command(("./bin/convert -quality 80 -resize $resolution -colorspace rgb " +
                "${file.path} ${tmp.path}").split(' '))

        val proc = builder.start()
        // Waits at most 10 seconds, then kills the process and discards any partial output.
        if(!proc.waitFor(10, TimeUnit.SECONDS)) {
            proc.destroyForcibly().waitFor()
            tmp.delete()
            return false
        }
        if(proc.exitValue() != 0) {
            tmp.delete()
            return false
        }
        // Success needs a zero exit status, a non-empty output file and a successful rename over
        // the original.
        return if(tmp.exists() && tmp.length() > 0) tmp.renameTo(file) else false
    }
}
