/*
 * Holds logo image bytes, loaded once at initialization from an external file or a bundled
 * fallback image.
 */
package com.galsatec.agvserver.server.magic

import java.io.File

object LogoHelper {
    val defaultLogoData = IOHelper.readstaticbytes("images/logo3.png") ?: ByteArray(0)
    /**
     * Must stay below defaultLogoData, since properties initialize in order and readLogoFile falls
     * back to it.
     */
    val logoByteArray = readLogoFile()


    fun readLogoFile() : ByteArray {
        val path = System.getenv("RCS_LOGO_FILE") ?: "./logo.png"
        val file = File(path)

        return try {
            if (file.exists() && file.isFile) { file.readBytes() } else { defaultLogoData }
        } catch (e: Throwable) {
            defaultLogoData
        }
    }

}
