package net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POSTs [formFields] as a multipart form (a [FilePart] goes as a file, any other value as text)
 * and keeps the response like a download.
 */
class MultipartFormUploadTask(url: String) : DownloadTask(url) {
    val formFields: MutableMap<String, Any> = LinkedHashMap()

    val responseHeaders: Map<String, String>
        get() = headers ?: emptyMap()

    class FilePart(val fileName: String, val mimeType: String, val bytes: ByteArray)

    override fun buildRequest(builder: Request.Builder): Request {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((name, value) in formFields) {
            if (value is FilePart) {
                body.addFormDataPart(name, value.fileName, value.bytes.toRequestBody(value.mimeType.toMediaType()))
            } else {
                body.addFormDataPart(name, value.toString())
            }
        }
        return builder.post(body.build()).build()
    }
}
