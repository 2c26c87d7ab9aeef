/*
 * Loads a file's full contents into a byte array sized by its length, topping up a short first
 * read with further reads until the array is full.
 */
package nl.tornebex.healthsync.util

import java.io.File
import java.io.FileInputStream
import java.io.IOException

object FileBytesReader {
    @JvmStatic
    fun readFileBytes(f: File): ByteArray {
        val size = f.length().toInt()
        val bytes = ByteArray(size)
        val tmpBuf = ByteArray(size)
        val fis = FileInputStream(f)
        try {
            var ret = fis.read(bytes, 0, size)
            if (ret < size) {
                // read the remaining bytes and copy them behind the part already read
                var retSize = size - ret
                while (retSize > 0) {
                    ret = fis.read(tmpBuf, 0, retSize)
                    // Each chunk lands right after the filled bytes: with size 10 and a first read
                    // of 6, retSize is 4, so the next chunk starts at index 6.
                    System.arraycopy(tmpBuf, 0, bytes, size - retSize, ret)
                    retSize -= ret
                }
            }
        } catch (e: IOException) {
            throw e
        } finally {
            fis.close()
        }
        return bytes
    }
}
