package com.galsatec.common.io

import java.io.File

/** File access for services and Magic scripts. */
object FileService {
    fun exists(path: String): Boolean = File(path).exists()

    /** Writes [pngdata] to [path], creating missing parent folders and replacing an existing file. */
    fun write_bytes(path: String, pngdata: ByteArray) {
        // parentFile is null for a bare file name, and the file then goes to the working
        // directory.
        File(path).apply { parentFile?.mkdirs() }.writeBytes(pngdata)
    }
}
