package com.galsatec.common.web

import org.springframework.boot.web.server.MimeMappings

object MimeMappingHelper {
    /** MIME type for the file name's extension, or "application/octet-stream" when unknown. */
    fun guess(name: String?): String {
        // A null name or one with no dot gives "" and so the fallback; "A.PNG" looks up "png".
        val ext = name?.substringAfterLast('.', "")?.lowercase().orEmpty()
        return MimeMappings.DEFAULT.get(ext) ?: "application/octet-stream"
    }
}
