/*
 * BlockSpec describes one byte range of a multi-block download. It keeps its own range, index,
 * file name and size, and forwards nearly every other TaskSpec property to the parent MultiSpec,
 * including writes to the mutable ones. Its part file sits in the parent's dir, named with the
 * parent's source suffix. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.calvalio.lib.downloader.internal.spec

import android.os.Parcel
import android.os.Parcelable
import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.annotation.TaskType
import java.io.File

data class BlockSpec(
    val multiSpec: MultiSpec,
    val start: Long,
    val end: Long,
    val index: Int,
    override val fileName: String,
    override val totalSize: Long,
    override val isBatch: Boolean = false
) : TaskSpec {

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the !! throws if the parent
     * or file name comes back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<MultiSpec>(MultiSpec::class.java.classLoader)!!,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readBoolean()
    )

    override val taskType: Int
        get() = TaskType.MULTI_BLOCK

    override val url: String
        get() = multiSpec.url

    override val dir: String
        get() = multiSpec.dir

    override val maxRetry: Int
        get() = multiSpec.maxRetry

    override val interval: Long
        get() = multiSpec.interval

    override val sourceType: Int
        get() = multiSpec.sourceType

    override val rid: String
        get() = multiSpec.rid

    /**
     * Fixed for every block instead of being taken from the parent.
     */
    override val callbackOn: Int = Dispatchers.UNCONFINED.ordinal

    override val tag: String?
        get() = multiSpec.tag

    override val rejectedWhenFileExists: Boolean
        get() = multiSpec.rejectedWhenFileExists

    /**
     * The setter writes through to the parent, so the value lives on the MultiSpec, not on this
     * block.
     */
    override var contentMd5: String?
        get() = multiSpec.contentMd5
        set(value) {
            multiSpec.contentMd5 = value
        }

    /**
     * A block reports no md5 of its own.
     */
    override val md5: String?
        get() = null

    override val headers: Map<String, String>?
        get() = multiSpec.headers

    override var priority: Int
        get() = multiSpec.priority
        set(value) {
            multiSpec.priority = value
        }

    override val networkPolicy: Int
        get() = multiSpec.networkPolicy

    /**
     * Starts from the part file's size on disk, so a resumed block continues after the bytes
     * already written; File.length() gives 0 when the file is missing. Volatile because the value
     * is read and updated across threads.
     */
    @Volatile
    override var currentLength: Long = sourceFile.length()

    override var contentLength: Long
        get() = multiSpec.contentLength
        set(value) {
            multiSpec.contentLength = value
        }

    override var serverAddress: String?
        get() = multiSpec.serverAddress
        set(value) {
            multiSpec.serverAddress = value
        }
    override var useContentMD5: Boolean?
        get() = multiSpec.useContentMD5
        set(value) {
            multiSpec.useContentMD5 = value
        }
    override val sourceFileSuffix: String
        get() = multiSpec.sourceFileSuffix

    override val intercept: Boolean
        get() = multiSpec.intercept

    override val sourceFile: File
        get() = File(dir, fileName + sourceFileSuffix)

    override val destFile: File
        get() = File(dir, fileName)

    // The parent's speed limit is shared evenly among its blocks.
    override val speedLimit: Int
        get() = if (multiSpec.blockSpecs.size > 0)
            /**
             * Integer division: a limit of 1000 over 3 blocks gives 333 each; with no blocks the
             * result is 0.
             */
            multiSpec.speedLimit / multiSpec.blockSpecs.size else 0

    /**
     * Ready only when the part file is non-empty and exactly totalSize long, so a totalSize of 0
     * is never ready.
     */
    fun isSourceReady() = sourceFile.exists()
            && sourceFile.length() != 0L
            && sourceFile.length() == totalSize

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(multiSpec, flags)
        parcel.writeLong(start)
        parcel.writeLong(end)
        parcel.writeInt(index)
        parcel.writeString(fileName)
        parcel.writeLong(totalSize)
        parcel.writeBoolean(isBatch)
    }

    override val flag: Int
        get() = multiSpec.flag

    override fun describeContents() = 0

    /**
     * Parcelable looks up a static field named CREATOR to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<BlockSpec> {
        override fun createFromParcel(parcel: Parcel) = BlockSpec(parcel)
        override fun newArray(size: Int): Array<BlockSpec?> = arrayOfNulls(size)
    }
}
