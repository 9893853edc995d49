package com.galsatec.agvserver.server.magic

/**
 * Magic module `io`; LogoHelper and MagicHelper read bundled images with it.
 */
object IOHelper {
    /**
     * Bytes of the static web resource at path (classpath static/ folder, e.g. "images/logo3.png"),
     * or null when it is absent.
     */
    fun readstaticbytes(path: String): ByteArray? {
        // path is appended after "static/", so it should not start with a slash. The stream is
        // closed after reading.
        return javaClass.classLoader.getResourceAsStream("static/$path")?.use { it.readBytes() }
    }
}
