/*
 * Keeps a list of T in memory and mirrors it to a JSON file. The constructor loads the file once,
 * and each append, or each remove or removeIf that changes something, rewrites the whole file
 * under the object's lock.
 */
package com.galsatec.agvserver.server.lift

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.json.GsonLib
import java.io.File

class PersistList<T>(fileName: String, private val clazz: Class<T>) {
    /**
     * A relative name is resolved against the working directory, e.g. lifts.json becomes
     * <user.dir>/lifts.json.
     */
    val filepath = if (File(fileName).isAbsolute)
        fileName
    else
        listOf(System.getProperty("user.dir"), fileName).joinToString(File.separator)

    private val items = mutableListOf<T>()
    /**
     * An empty T array supplies the array class Gson needs to read a JSON array of T.
     */
    private val arrayClass = java.lang.reflect.Array.newInstance(clazz, 0).javaClass as Class<Array<T>>

    init {
        loadFromDisk()
    }

    fun toList(): List<T> = synchronized(this) { items.toList() }

    fun append(item: T) {
        synchronized(this) {
            items.add(item)
            saveToDisk()
        }
    }

    fun remove(item: T): Boolean =
        synchronized(this) {
            val result = items.remove(item)
            if (result) {
                saveToDisk()
            }
            result
        }

    fun removeIf(predicate: (T) -> Boolean): Boolean =
        synchronized(this) {
            val result = items.removeAll(predicate)
            if (result) {
                saveToDisk()
            }
            result
        }

    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, method, msg)
    }

    private fun loadFromDisk() {
        val file = File(filepath)
        // A missing path or a directory leaves the list empty, and a parse failure is logged and
        // also leaves it empty.
        if (!file.exists() || !file.isFile) return
        runCatching {
            GsonLib.toObject(file.readText(), arrayClass).toList()
        }.onFailure { e ->
            log("loadFromDisk", "WARNING failed loading $filepath: ${e.message}")
        }.onSuccess { list ->
            synchronized(this) {
                items.clear()
                items.addAll(list)
            }
        }
    }

    private fun saveToDisk() {
        runCatching {
            // Has no lock of its own; every caller already holds it. A failed write is logged, and
            // the in-memory change is kept.
            File(filepath).writeText(GsonLib.toJson(items))
        }.onFailure { e ->
            log("saveToDisk", "WARNING failed saving $filepath: ${e.message}")
        }
    }
}
