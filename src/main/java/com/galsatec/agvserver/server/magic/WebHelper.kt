/*
 * Gives loosely typed callers servlet and Spring response helpers. Arguments arrive as Any? and
 * are cast, and a null response, stream or code makes the call return without acting. Failures
 * while writing or sending errors are logged through MagicHelper instead of thrown.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.common.Helpers
import com.galsatec.common.web.MimeMappingHelper
import java.net.URLEncoder
import javax.servlet.http.HttpServletResponse
import kotlin.text.Charsets
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import java.io.InputStream

object WebHelper {
    fun response_write_stream(response: Any?, src: Any?) {
        val r = response as HttpServletResponse? ?: return
        val s = src as InputStream? ?: return

        try {
            // The buffer size is 64 times Helpers.KB, and the source stream is left open.
            s.copyTo(r.outputStream, 64 * Helpers.KB)
        } catch (ex: Throwable) {
            MagicHelper.info("response_write_stream failed")
            MagicHelper.info(ex.stackTraceToString())
        }
    }

    fun response_send_error(response: Any?, code: Any?, msg: String?) {
        val r = response as HttpServletResponse? ?: return
        val c = code as Int? ?: return

        try {
            r.sendError(c, msg)
        } catch (ex: Throwable) {
            MagicHelper.info("response_send_error failed")
            MagicHelper.info(ex.stackTraceToString())
        }
    }

    fun status(code: Int): ResponseEntity<Any>? {
        // HttpStatus.valueOf throws for a code with no matching status, for example 999.
        return ResponseEntity<Any>(HttpStatus.valueOf(code))
    }

    fun url_encode(url: String?): String? {
        if (url == null) return null

        // This is form-style encoding, so spaces become "+" rather than "%20".
        return URLEncoder.encode(url, Charsets.UTF_8)
    }

    fun mime_guess(name: String?): String {
        return MimeMappingHelper.guess(name)
    }
}
