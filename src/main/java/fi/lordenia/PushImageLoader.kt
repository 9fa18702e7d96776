/*
 * Fetches a push notification image from a fixed set of allowed HTTPS endpoints, keeps it in an
 * on-disk cache under the app's files directory, and decodes it to a downscaled Bitmap. The load
 * function validates the URL, then reads the cached bytes or calls download to fetch them. It
 * checks the image dimensions and decodes at a power-of-two sample size. Download writes each new
 * file and prunes stale cache entries in the same directory.
 */
package fi.lordenia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest

object PushImageLoader {
    /**
     * Every failure yields null instead of an exception, including a malformed URL, a failed
     * require, an I/O error or a decode failure. Network and disk work run on the calling thread.
     */
    fun load(context: Context, imageUrl: String): Bitmap? = runCatching {
        val uri = URI(imageUrl)
        // Only images from the known push endpoints are fetched
        require(
            uri.scheme == "https" &&
                uri.host in setOf("images.example", "mirror.example") &&
                uri.port in setOf(-1, 443) &&
                uri.userInfo == null &&
                uri.path == "/~inboxuser/inboxapp/push_notify.php" &&
                uri.rawQuery?.matches(Regex("image=[a-f0-9]{64}")) == true
        )
        val imageDir = File(context.filesDir, "push_images").apply { mkdirs() }
        // Cache file name is the hex SHA-256 of the URL
        val digest = MessageDigest.getInstance("SHA-256").digest(imageUrl.toByteArray())
        // A SHA-256 digest is 32 bytes, so the name is always 64 lowercase hex characters. The
        // URL's host is part of the hashed text, so the same image from both hosts is cached
        // twice.
        val name = digest.joinToString("") { "%02x".format(it) }
        val file = File(imageDir, name)
        // A cache hit skips the network entirely.
        val bytes = if (file.exists()) file.readBytes() else download(imageUrl, imageDir, name, file)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This call only fills outWidth and outHeight. For bytes it cannot decode these stay at
        // -1, so the check below rejects them.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The toLong avoids Int overflow in the product. For example, 5000x4000 passes the
        // 20,000,000-pixel cap, while 5001x4000 fails.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outWidth.toLong() * bounds.outHeight <= 20_000_000L)
        val sample = BitmapFactory.Options().apply {
            // This doubles inSampleSize until both sides fit in 1280 pixels. For example, a
            // 3000x2000 image goes 0→2→4 and is decoded at about 750x500.
            while (bounds.outWidth / maxOf(inSampleSize, 1) > 1_280 ||
                bounds.outHeight / maxOf(inSampleSize, 1) > 1_280
            ) inSampleSize = maxOf(inSampleSize, 1) * 2
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sample)
    }.getOrNull()

    private fun download(imageUrl: String, imageDir: File, name: String, file: File): ByteArray {
        val connection = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
            instanceFollowRedirects = false
        }
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            // When the length is unknown, contentLength is -1 and passes here. The per-read check
            // below still enforces the 10 MiB cap.
            require(connection.contentLength <= 10 * 1024 * 1024)
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    require(output.size() + read <= 10 * 1024 * 1024)
                    output.write(buffer, 0, read)
                }
            }
            val bytes = output.toByteArray()
            // The bytes are written to a .tmp file first and then renamed. This keeps a partly
            // written file from appearing under the name that load checks for.
            val temporary = File(imageDir, "$name.tmp")
            temporary.writeBytes(bytes)
            temporary.renameTo(file)
            // Drop cached images older than 30 days
            imageDir.listFiles()
                ?.filter { it.lastModified() < System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1_000 }
                ?.forEach { it.delete() }
            return bytes
        } finally {
            // The connection is disconnected on success and on every failure path.
            connection.disconnect()
        }
    }
}
