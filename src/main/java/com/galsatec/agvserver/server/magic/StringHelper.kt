/*
 * Provides string utilities: splitting on character sets, joining iterables, MD5 digests in hex or
 * Base64, Base64 conversion, file name escaping, trimming and padding, plain-text table rendering,
 * and a substring-or-regex match. Most members work alone. The exception is matches, which uses
 * hasRegexChars to decide whether a regex is needed and keeps compiled patterns in gRegexCache,
 * which is shared by every caller.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.common.hex.toBase64
import com.galsatec.common.hex.toHex
import com.galsatec.common.strings.fromBase64
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import dnl.utils.text.table.TextTable
import org.apache.commons.codec.digest.DigestUtils
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Objects
import java.util.concurrent.TimeUnit

@Suppress("unused")
object StringHelper {

    /**
     * Splits on any of comma, period, space, tab or newline, so "a, b.c" gives [a, b, c], because
     * the empty pieces between neighbouring delimiters are dropped.
     */
    fun split(text: String?) = split_by(text, ",. \t\n")

    /**
     * Each character of delimiter is a separate split character, not a substring to match; null or
     * blank text gives an empty list.
     */
    fun split_by(text: String?, delimiter: String): List<String> {
        return if (text.isNullOrBlank()) {
            listOf()
        } else {
            text.trim().split(*delimiter.toCharArray())
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
        }
    }

    /**
     * Returns the whole text when delimiter does not occur, and null for null or blank text.
     */
    fun substr_after(text: String?, delimiter: String): String? {
        return if (text.isNullOrBlank()) null else text.substringAfter(delimiter)
    }


    /**
     * Non-iterable values come back as their toString; null elements are skipped and the separator
     * goes only between written elements, so [1, null, 2] with "," gives "1,2".
     */
    fun list2string(items: Any?, separator: String): String? {
        return when (items) {
            null -> null;
            is Iterable<*> -> StringBuilder().apply {
                items.forEach {
                    if (it != null) {
                        if (this.isNotEmpty()) {
                            append(separator)
                        }
                        append(it.toString())
                    }
                }
            }.toString()
            else -> items.toString()
        }
    }

    /**
     * 生成字符串的MD5值
     */
    fun md5HEX(text: Any?): String? {
        return if (text == null) {
            null
        } else {
            // Any object is hashed through its toString, and Kotlin's toByteArray encodes as
            // UTF-8, so non-ASCII digests depend on that encoding.
            val data = text.toString().toByteArray()
            val md = DigestUtils.getMd5Digest()
            val digest = md.digest(data)
            toHex(digest)
        }
    }


    /**
     * 生成字符串的MD5值
     */
    fun md5Base64(text: Any?): String? {
        return if (text == null) {
            null
        } else {
            val data = text.toString().toByteArray()
            val md = DigestUtils.getMd5Digest()
            val digest = md.digest(data)
            toBase64(digest)
        }
    }

    /**
     * Decodes the bytes as UTF-8, Kotlin's default charset for String(ByteArray).
     */
    fun ofBytes(data: ByteArray) = String(data)

    fun base64_encode(bytes: ByteArray): String {
        return toBase64(bytes)
    }

    fun base64_decode(text: String): ByteArray {
        return fromBase64(text)
    }

    /**
     * Matches ? \ / : | < > *, and each one becomes "-", so "a/b:c" gives "a-b-c".
     */
    private val INVALID_FILE_CHARS = """[\?\\/:|<>\*]""".toRegex()
    fun escape_file_name(name: String): String {
        return name.replace(INVALID_FILE_CHARS, "-")
    }

    /**
     * Duplicates are removed by equals and hashCode through a HashSet, so the result follows set
     * iteration order, not input order.
     */
    fun uniqList(list: List<Objects>): List<Objects> {
        val set = hashSetOf<Objects>().apply {
            addAll(list)
        }
        return arrayListOf<Objects>().apply {
            addAll(set)
        }
    }

    /**
     * Strips any leading run of the given characters, not the prefix as a whole, so
     * trimStart("abcab", "ba") gives "cab".
     */
    fun trimStart(s: String, prefix: String): String {
        return s.trimStart(*prefix.toCharArray())
    }

    fun trimEnd(s: String, suffix: String): String {
        return s.trimEnd(*suffix.toCharArray())
    }

    /**
     * Only the first character of chars is used for padding; an empty chars throws
     * StringIndexOutOfBoundsException.
     */
    fun padStart(s: String, length: Int, chars: String): String {
        return s.padStart(length, chars[0])
    }

    fun padEnd(s: String, length: Int, chars: String): String {
        return s.padEnd(length, chars[0])
    }


    fun toTextTable(titles: List<String>, items: List<List<Any?>>): String {
        val table = TextTable(titles.toTypedArray(),
                items.map { it.toTypedArray() }.toTypedArray())
        // The PrintStream is closed before the buffer is read, which flushes all printed output
        // into bos.
        return ByteArrayOutputStream().use { bos ->
            PrintStream(bos).use { ps ->
                table.printTable(ps, 0)
            }
            String(bos.toByteArray())
        }
    }

    val gRegexCache: Cache<String, Regex> = CacheBuilder.newBuilder()
            .expireAfterWrite(3, TimeUnit.DAYS)
            .build<String, Regex>()

    val gRegexChars = ".*+?^$(){}|\\[".toCharArray()

    /**
     * First tries a case-insensitive substring test. If that fails and the pattern has regex
     * characters, it compiles the pattern (cached) and searches s case-sensitively, so
     * matches("abc", "a.c") is true. A pattern that does not compile, such as "(", gives false
     * because the exception is caught.
     */
    fun matches(s: String, pattern: String): Boolean {
        if (s.contains(pattern, true)) return true
        if (!hasRegexChars(pattern)) return false
        return try {
            val re = gRegexCache.get(pattern) { pattern.toRegex() }
            re.containsMatchIn(s);
        } catch (e: Throwable) {
            false
        }
    }

    fun hasRegexChars(pattern: String) = pattern.any { gRegexChars.contains(it) }


}
