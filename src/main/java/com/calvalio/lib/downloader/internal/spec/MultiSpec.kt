/*
 * Describes one multi-block download task and carries it across a Parcel. The destination and
 * intermediate files are both built from dir and fileName. currentLength starts from whatever the
 * destination file already holds on disk. writeToParcel and the Parcel constructor must handle the
 * constructor fields in exactly the same order. Headers travel as a single JSON string and are
 * rebuilt by parseHeaders.
 */
package com.calvalio.lib.downloader.internal.spec

import android.os.Parcel
import android.os.Parcelable

import androidx.collection.ArrayMap

import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.annotation.TaskType
import com.calvalio.lib.downloader.internal.Logger

import java.io.File
import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * When no fileName is passed, the whole url string is used as the file name.
 */
data class MultiSpec(
    override val url: String,
    /**
     * 文件存放的文件夹
     */
    override val dir: String = "",
    /**
     *  最终的文件名
     */
    override val fileName: String = url,
    /**
     * MD5值
     */
    override val md5: String? = null,
    override val sourceType: Int,
    /**
     * 请求Id
     */
    override val rid: String,
    /**
     * 网络策略
     */
    override val networkPolicy: Int,
    /**
     * 最大重试次数
     */
    override val maxRetry: Int = 3,
    /**
     * 下载限速
     */
    override val speedLimit: Int = 0,
    /**
     * 总长度
     */
    override var totalSize: Long = 0,
    override var priority: Int,
    /**
     * 回调间隔
     */
    override val interval: Long = 1000,
    /**
     * 是否拦截
     */
    override val intercept: Boolean = false,
    /**
     * TAG
     */
    override val tag: String? = null,
    /**
     *  文件已存在时是否拒绝
     */
    override val rejectedWhenFileExists: Boolean = false,
    /**
     * 数据回调在什么线程
     */
    override val callbackOn: Int = Dispatchers.UI.ordinal,
    /**
     * 补充标志
     */
    override val flag: Int = 0,
    /**
     * 请求头
     */
    override val headers: Map<String, String>? = null,
    /**
     * 中间文件后缀
     */
    override val sourceFileSuffix: String = FILE_SUFFIX_TEMP,

    /**
     * 是否是BatchSpec
     */
    override val isBatch: Boolean = false
) : Parcelable, TaskSpec {

    /**
     * 资源总长度
     */
    @Volatile
    override var contentLength: Long = 0

    /**
     * ContentMd5
     */
    override var contentMd5: String? = null

    /**
     * 使用ContentMd5
     */
    override var useContentMD5: Boolean? = null

    /**
     * 任务所在的服务器Address
     */
    override var serverAddress: String? = null

    /**
     * 已下载的长度，初始为目标文件已有的长度
     */
    @Volatile
    override var currentLength: Long = destFile.run {
        // This runs during construction, after dir and fileName are set, so the destFile getter
        // works here. If the destination file already holds 2048 bytes, the count starts at 2048;
        // if the file is missing, it starts at 0.
        if (!exists()) 0 else length()
    }

    /**
     * 分块下载的分配信息
     */
    val blockSpecs: MutableList<BlockSpec> = ArrayList()

    /**
     * Always TaskType.MULTI, whatever isBatch is set to.
     */
    override val taskType: Int
        get() {
            return TaskType.MULTI
        }

    override val destFile: File
        get() = File(dir, fileName)

    /**
     * Sits in the same folder as destFile, with sourceFileSuffix added to fileName.
     */
    override val sourceFile: File
        get() = File(dir, fileName + sourceFileSuffix)

    /**
     * Only these three strings are checked; an empty rid or md5 still counts as valid.
     */
    val isInvalid: Boolean
        get() = dir.isEmpty() || url.isEmpty() || fileName.isEmpty()

    /**
     * Reads values in the same order writeToParcel writes them. url, dir, fileName and rid use !!,
     * so a null string there throws. A missing suffix falls back to FILE_SUFFIX_TEMP.
     * contentLength, contentMd5, useContentMD5, serverAddress and blockSpecs are not written, so
     * they come back at their defaults. currentLength is measured again from disk.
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
        parcel.readInt(),
        parcel.readLong(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt(),
        parseHeaders(parcel.readString()),
        parcel.readString() ?: FILE_SUFFIX_TEMP,
        parcel.readBoolean()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(dir)
        dest.writeString(fileName)
        dest.writeString(md5)
        dest.writeInt(sourceType)
        dest.writeString(rid)
        dest.writeInt(networkPolicy)
        dest.writeInt(maxRetry)
        dest.writeInt(speedLimit)
        dest.writeLong(totalSize)
        dest.writeInt(priority)
        dest.writeLong(interval)
        dest.writeByte((if (intercept) 1 else 0).toByte())
        dest.writeString(tag)
        dest.writeByte((if (rejectedWhenFileExists) 1 else 0).toByte())
        dest.writeInt(callbackOn)
        dest.writeInt(flag)

        // A null map is written as a null string, and parseHeaders turns it back into null. An
        // empty map is written as "{}" and comes back as an empty map.
        var hs: String? = null
        if (headers != null) {
            val jo = JSONObject()
            for ((key, value) in headers) {
                jo.put(key, value)
            }
            hs = jo.toString()
        }
        dest.writeString(hs)
        dest.writeString(sourceFileSuffix)
        // Written last, so the constructor must read it last.
        dest.writeBoolean(isBatch)
    }

    companion object CREATOR : Parcelable.Creator<MultiSpec> {
        override fun createFromParcel(parcel: Parcel): MultiSpec {
            return MultiSpec(parcel)
        }

        override fun newArray(size: Int): Array<MultiSpec?> {
            return arrayOfNulls(size)
        }

        /**
         * Each JSON key becomes a map entry, with its value read by optString. For example,
         * {"Range":"bytes=0-"} gives a map with one entry.
         */
        private fun parseHeaders(headers: String?): Map<String, String>? {
            headers ?: return null

            try {
                val result: MutableMap<String, String> = ArrayMap()
                val jo = JSONObject(headers)

                val iterator = jo.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    result[key] = jo.optString(key)
                }
                return result
            } catch (e: JSONException) {
                Logger.get().error("GscDownloader", "String to Map<String,String> ex", e)
            }

            return null
        }
    }
}
