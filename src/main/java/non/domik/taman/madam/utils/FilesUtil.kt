/*
 * Copies a bundled mod asset to app-specific external storage and returns the written file.
 */
package non.domik.taman.madam.utils

import android.content.Context
import java.io.File

fun Context.downloadToFile(fileName: String): File {
    val byteArray = assets.open(MOD_ASSETS_FOLDER_NAME + fileName).use { it.readBytes() }

    // The subfolder is the name before the first dot, so "a.b.zip" is written into folder "a".
    val dir = getExternalFilesDir(fileName.split(".").first())
    val file = File(dir, fileName)
    file.writeBytes(byteArray)

    return file
}
