/*
 * Holds the settings of one file download and its live progress. The destination file is
 * `dir`/`fileName`, and the partial data sits beside it in a source file with `sourceFileSuffix`
 * added. On construction, `currentLength` is seeded from that source file's size on disk.
 * `applyContentLength` then fixes the expected full length once, from the first usable response.
 * Parceling writes the constructor fields in a fixed order, with headers as a JSON string, and the
 * parcel constructor reads them back in the same order. The runtime-only fields are not written,
 * and `currentLength` is recomputed by `init` on the receiving side.
 */
package com.calvalio.lib.downloader.internal.spec

import android.os.Parcel
import android.os.Parcelable
import androidx.collection.ArrayMap
import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.annotation.TaskType
import com.calvalio.lib.downloader.internal.Logger
import java.io.File
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * [SingleSpec] 下载单文件任务捆绑数据类
 */
internal data class SingleSpec(
    override val url: String,
    override val dir: String = "",
    override val fileName: String = url,
    override val md5: String? = null,
    override val sourceType: Int,
    override val rid: String,
    override val networkPolicy: Int,
    override val maxRetry: Int = 3,
    override val speedLimit: Int = 0,
    @Volatile override var totalSize: Long = 0,
    override val interval: Long = 1000,
    override var priority: Int,
    override val taskType: Int = TaskType.SINGLE,
    override val intercept: Boolean = false,
    override val tag: String? = null,
    override val rejectedWhenFileExists: Boolean = false,
    override val callbackOn: Int = Dispatchers.UI.ordinal,
    override val flag: Int = 0,
    override val headers: Map<String, String>? = null,
    override val sourceFileSuffix: String = FILE_SUFFIX_TEMP,
    override val isBatch: Boolean = false
) : TaskSpec {

    override var contentMd5: String? = null
    @Volatile override var contentLength: Long = 0
    /**
     * Bytes already held in the source file, measured at construction. For a partial response,
     * `applyContentLength` adds this count to the server's length.
     */
    @Volatile override var currentLength: Long = 0
    override var serverAddress: String? = null
    override var useContentMD5: Boolean? = null

    override val destFile: File
        get() = File(dir, fileName)

    override val sourceFile: File
        get() = File(dir, "$fileName$sourceFileSuffix")


    /**
     * Runs for both constructors, so a spec rebuilt from a parcel also picks up whatever partial
     * data exists on disk. For example, a 4096-byte `.temp` file gives `currentLength` 4096, and a
     * missing file gives 0.
     */
    init {
        currentLength = if (!sourceFile.exists()) 0 else sourceFile.length()
    }

    /**
     * Only the first positive length is applied, and later calls are ignored once `contentLength`
     * is positive. A 206 response carries only the remaining bytes, so the existing count is
     * added. With `currentLength` 4000, a 206 with length 6000 gives 10000, while a 200 with
     * length 6000 gives 6000.
     */
    fun applyContentLength(code: Int, contentLength: Long) {
        if (contentLength > 0 && this.contentLength <= 0) {
            val addition = if (code == HttpURLConnection.HTTP_PARTIAL) {
                currentLength
            } else {
                0L
            }
            this.contentLength = addition + contentLength
        }
    }

    /**
     * Reads must match the write order in `writeToParcel` exactly. The `!!` reads assume those
     * strings were written non-null, and a null suffix falls back to `FILE_SUFFIX_TEMP`.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(), parcel.readByte() != 0.toByte(),
        parcel.readInt(), parcel.readInt(),
        parseHeaders(parcel.readString()),
        parcel.readString() ?: FILE_SUFFIX_TEMP,
        parcel.readBoolean()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(dir)
        parcel.writeString(fileName)
        parcel.writeString(md5)
        parcel.writeInt(sourceType)
        parcel.writeString(rid)
        parcel.writeInt(networkPolicy)
        parcel.writeInt(maxRetry)
        parcel.writeInt(speedLimit)
        parcel.writeLong(totalSize)
        parcel.writeLong(interval)
        parcel.writeInt(priority)
        parcel.writeInt(taskType)
        parcel.writeByte(if (intercept) 1.toByte() else 0)
        parcel.writeString(tag)
        parcel.writeByte(if (rejectedWhenFileExists) 1.toByte() else 0)
        parcel.writeInt(callbackOn)
        parcel.writeInt(flag)
        // Headers travel as one JSON object string, or as null when there are no headers.
        // `parseHeaders` turns that string back into a map.
        parcel.writeString(headers?.let {
            JSONObject().apply {
                for ((key, value) in it) {
                    put(key, value)
                }
            }.toString()
        })
        parcel.writeString(sourceFileSuffix)
        parcel.writeBoolean(isBatch)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named `CREATOR` because Android's `Parcelable` machinery looks up that field to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<SingleSpec> {
        override fun createFromParcel(parcel: Parcel): SingleSpec {
            return SingleSpec(parcel)
        }

        override fun newArray(size: Int): Array<SingleSpec?> {
            return arrayOfNulls(size)
        }

        /**
         * Returns null for null input, and also for malformed JSON after logging the error.
         * Otherwise it copies every key into an `ArrayMap`, reading values with `optString`.
         */
        private fun parseHeaders(string: String?): Map<String, String>? {
            return try {
                string?.let {
                    ArrayMap<String, String>().apply {
                        val json = JSONObject(string)
                        val iterator = json.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            val value = json.optString(key)
                            put(key, value)
                        }
                    }
                }
            } catch (e: JSONException) {
                Logger.get().error("GscDownloader", "String to Map<String,String> ex", e)

                null
            }
        }
    }
}
