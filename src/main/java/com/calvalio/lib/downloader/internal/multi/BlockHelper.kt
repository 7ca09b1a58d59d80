/*
 * Splits a download into one to four byte ranges by file size and later joins the finished block
 * files into one file. calculateBlockSpec picks the count through calculateBlockCount, names each
 * block file through blockFileName, and checks disk for bytes already written so an interrupted
 * download can resume. It adds those bytes to the shared MultiSpec.currentLength. mergeBlock then
 * takes the same list, in the same order, and appends blocks after the first onto the destination
 * file, deleting each block's files as it goes.
 */
package com.calvalio.lib.downloader.internal.multi

import com.calvalio.lib.downloader.internal.spec.BlockSpec
import com.calvalio.lib.downloader.internal.spec.MultiSpec
import com.calvalio.lib.downloader.internal.util.FileKey
import com.calvalio.lib.downloader.internal.util.closeQuietly
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException

internal class BlockHelper {
    companion object {
        private const val ONE_BLOCK_LIMIT = 10 * 1024 * 1024L    // 10M
        const val TWO_BLOCK_LIMIT = 30 * 1024 * 1024L    // 30M
        private const val THREE_BLOCK_LIMIT = 80 * 1024 * 1024L    // 80M
        private const val FOUR_BLOCK_LIMIT = 100 * 1024 * 1024L    // 100M

        private const val DEFAULT_BLOCK_NUM = 1
        private const val BLOCK_FILE_NAME_FORMAT = "%s.block%d"
        private const val BLOCK_SUFFIX = ".block"

        /**
         * Calculate the block count according to file's total size.
         *
         * @param fileSize the file's total size
         */
        fun calculateBlockCount(fileSize: Long): Int {
            // Limits are exclusive, so 25 MB gives 2 blocks, 50 MB gives 3 and exactly 80 MB gives
            // 4; an unknown or non-positive size falls back to one block.
            return when {
                fileSize <= 0L -> DEFAULT_BLOCK_NUM
                fileSize < ONE_BLOCK_LIMIT -> DEFAULT_BLOCK_NUM
                fileSize < TWO_BLOCK_LIMIT -> 2
                fileSize < THREE_BLOCK_LIMIT -> 3
                else -> 4
            }
        }

        /**
         * Return the block file name that belong to a index block.
         *
         * @param fileName file name
         * @param index    the index of the block
         * @return block file name
         */
        private fun blockFileName(fileName: String, index: Int) =
            String.format(BLOCK_FILE_NAME_FORMAT, fileName, index)

        /**
         * Calculate the block start and end offset.
         */
        fun calculateBlockSpec(multiSpec: MultiSpec): List<BlockSpec> {
            val specList = mutableListOf<BlockSpec>()
            // totalSize wins; contentLength is used only when totalSize is 0.
            val totalLength = if (multiSpec.totalSize != 0L) multiSpec.totalSize else multiSpec.contentLength
            val blockCount = calculateBlockCount(totalLength)
            // Integer division; any remainder is left to the last block.
            val blockSize = totalLength / blockCount

            var start: Long
            var end: Long
            var length: Long
            var blockSpec: BlockSpec
            for (i in 0 until blockCount) {
                start = i * blockSize
                // Inner blocks end on an inclusive index just before the next start, while the
                // last block ends at totalLength itself, one past its final byte.
                end = if (i == blockCount - 1) totalLength else (i + 1) * blockSize - 1
                // Both branches count bytes, so lengths sum to totalLength: for 25,000,001 bytes,
                // blockSize is 12,500,000, block 0 spans 0..12,499,999 (length 12,500,000) and
                // block 1 spans 12,500,000 to 25,000,001 (length 12,500,001).
                length = if (i < blockCount - 1) {
                    (end - start + 1)
                } else { //At the last block, the last byte index in source maybe not the real end location.
                    (end - start)
                }
                blockSpec =
                    BlockSpec(multiSpec, start, end, i, blockFileName(multiSpec.fileName, i), length)
                // A finished destFile takes priority over a partial sourceFile when counting bytes
                // already downloaded.
                blockSpec.currentLength = when {
                    blockSpec.destFile.exists() -> blockSpec.destFile.length()
                    blockSpec.sourceFile.exists() -> blockSpec.sourceFile.length() // It means the block is interrupted.
                    else -> 0
                }
                // Adds to whatever currentLength already holds; it is not reset here.
                multiSpec.currentLength += blockSpec.currentLength
                specList.add(blockSpec)
            }

            return specList
        }

        /**
         * Merge task block to the destination file.
         *
         * @return true is success; false is failed.
         */
        fun mergeBlock(blockList: List<BlockSpec>, destFile: File): Boolean {
            // 32 KB copy buffer.
            val buffer = ByteArray(1024 shl 5)
            var dest: RandomAccessFile? = null
            try {
                dest = RandomAccessFile(destFile, FileKey.WRITE_TYPE_RWD)
                // Writing starts at blockList[0].totalSize; an empty list throws here, and that
                // error is not caught below.
                dest.seek(blockList[0].totalSize)
                try {
                    // The lock result is not kept; it is released when the file closes. An
                    // overlapping lock held in this JVM is ignored and merging goes on.
                    dest.channel.tryLock() // Add lock
                } catch (e: OverlappingFileLockException) {
                }
                var blockFile: File
                var len: Int
                for ((i, block) in blockList.withIndex()) {
                    // Block 0's bytes are not copied here.
                    if (i == 0) continue
                    blockFile = block.destFile
                    blockFile.inputStream().use { input ->
                        while (true) {
                            len = input.read(buffer)
                            if (len == -1) break
                            dest.write(buffer, 0, len)
                        }
                        try {
                            // Deletion failures are swallowed so one stuck file does not stop the
                            // merge.
                            if (blockFile.exists()) blockFile.delete()
                        } catch (e: Throwable) {
                        }
                        blockFile = block.sourceFile
                        try {
                            if (blockFile.exists()) blockFile.delete()
                        } catch (e: Throwable) {
                        }
                    }
                }
                return true
            } catch (e: IOException) {
            } finally {
                if (dest != null) {
                    dest.closeQuietly()
                }
            }
            return false
        }
    }
}
