// Stand-in for Tencent's MMKV key-value store, whose real work is done by a native library this
// JVM can't load. Each store id is one JSON file of string values under <filesDir>/mmkv; every
// read goes to the file, so a value encoded through one instance is seen by all the others.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import org.json.JSONObject

class MMKV private constructor(private val file: File) {

    fun decodeString(key: String, defaultValue: String?): String? = synchronized(lock) {
        val values = read()
        if (values.has(key)) values.getString(key) else defaultValue
    }

    fun encode(key: String, value: String): Boolean = synchronized(lock) {
        val values = read().put(key, value)
        val temp = File(file.path + ".tmp")
        temp.writeText(values.toString())
        temp.renameTo(file)
    }

    private fun read(): JSONObject = if (file.exists()) JSONObject(file.readText()) else JSONObject()

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private val lock = Any()
        private var rootDir: File? = null

        @JvmStatic
        fun initialize(context: Context): String {
            val dir = File(context.filesDir, "mmkv")
            dir.mkdirs()
            rootDir = dir
            return dir.absolutePath
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV {
            val dir = checkNotNull(rootDir) { "You should Call MMKV.initialize() first." }
            return MMKV(File(dir, mmapID))
        }
    }
}
