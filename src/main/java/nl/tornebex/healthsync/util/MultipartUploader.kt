package nl.tornebex.healthsync.util

import kotlin.Pair
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.nio.file.Files
import java.nio.charset.Charset

/**
 * Builds one multipart/form-data POST. Construct it, add the parts in order, then call finish
 * once. The body is written straight into the connection as each part is added.
 */
class MultipartUploader @Throws(MalformedURLException::class, ProtocolException::class) constructor(requestURL: String,
                        private val charset: String,
                        bearerToken: String,
                        includeToken: Boolean = false) {

    /**
     * The boundary separates the parts and is repeated in the Content-Type header. It must not
     * occur inside any file or field value.
     */
    private val boundary: String =
        "----Boundary${System.currentTimeMillis()}H"
    private val lineEnd = "\r\n"
    private val hyphens = "--"
    private val connection: HttpURLConnection = URL(requestURL).openConnection() as HttpURLConnection
    private val outputStream: DataOutputStream

    init {
        connection.apply {
            useCaches = false
            doOutput = true
            doInput = true
            requestMethod = "POST"
            setRequestProperty("Connection", "Keep-Alive")
            setRequestProperty("enctype", "multipart/form-data")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("Authorization", "Bearer $bearerToken")
            if (includeToken) {
                // With includeToken, the same token is also sent in a separate "token" header.
                setRequestProperty("token", bearerToken)
            }
        }
        // Reading connection.outputStream opens the connection, so every request property above
        // must be set before this line.
        outputStream = DataOutputStream(connection.outputStream)
    }

    /**
     * Adds a file as a multipart parameter to the request.
     *
     * @param fieldName the field name for the file
     * @param uploadFile the file to be uploaded
     * @param contentType the content type of the file, or null to omit the Content-Type header
     */
    fun addFilePart(fieldName: String, uploadFile: File, contentType: String? = null) {
        val fileName = uploadFile.name
        // The header line carrying the field and file names is encoded with the given charset.
        outputStream.writeBytes(this.hyphens + this.boundary + this.lineEnd)
        outputStream.write(("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"" + this.lineEnd).toByteArray(Charset.forName(charset)))

        // Only set content type if provided
        if (contentType != null) {
            outputStream.writeBytes("Content-Type: $contentType" + this.lineEnd)
        }

        outputStream.writeBytes(this.lineEnd)

        // Both branches read the whole file into memory before writing it.
        if (!Utilities.isNioFilesSupported()) {
            val bytes =  FileBytesReader.readFileBytes(uploadFile)
            outputStream.write(bytes)
        } else {
            val bytes = Files.readAllBytes(uploadFile.toPath())
            outputStream.write(bytes)
        }
        outputStream.writeBytes(this.lineEnd)
    }

    /**
     * Adds a form field containing text data to the request.
     *
     * @param name the field name
     * @param value the string value to be sent
     */
    fun addFormField(name: String, value: String) {
        outputStream.writeBytes(this.hyphens + this.boundary + this.lineEnd)
        outputStream.writeBytes("Content-Disposition: form-data; name=\"$name\"" + this.lineEnd)
        outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + this.lineEnd)
        outputStream.writeBytes(this.lineEnd)
        // The value is encoded as UTF-8 to match the charset declared in this part's header.
        outputStream.write((value + this.lineEnd).toByteArray(Charsets.UTF_8))
        outputStream.flush()
    }

    /**
     * Completes the multipart request and processes the response.
     *
     * @return the response status code and the response body
     * @throws IOException if the server returns a status other than 200 or 201
     */
    fun finish(): Pair<Int, String> {
        // The closing delimiter needs a CRLF before it, and every part already ends with one.
        outputStream.writeBytes(this.hyphens + this.boundary + this.hyphens + this.lineEnd)
        outputStream.flush()
        outputStream.close()

        // responseCode completes the request and waits for the status line.
        val status = connection.responseCode
        if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
            val inputStream = BufferedInputStream(connection.inputStream)
            val reader = BufferedReader(InputStreamReader(inputStream))
            val response = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line).append("\n")
            }
            reader.close()
            val result = response.toString()
            connection.disconnect()
            return Pair(status, result)
        } else {
            val inputStream = InputStreamReader(connection.errorStream ?: throw IOException("Server returned non-OK status: $status"))
            val reader = BufferedReader(inputStream)
            val error = java.lang.StringBuilder()
            var line: String? = ""
            // Error body lines are joined with no separator.
            while (reader.readLine().also { line = it } != null) {
                error.append(line)
            }
            reader.close()
            inputStream.close()
            throw IOException("Server returned non-OK status: $status error: $error")

        }
    }
}
