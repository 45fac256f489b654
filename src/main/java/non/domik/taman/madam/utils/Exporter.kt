/*
 * Opens an exported mod file in the game app through an ACTION_VIEW intent that is started as a
 * new task.
 */
package non.domik.taman.madam.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

fun exportMod(context: Context, modFile: File) {
    val launchFile = Intent(Intent.ACTION_VIEW)
    launchFile.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK

    // From API 24, the file gets a FileProvider content URI, and the intent is bound to the game
    // package; older versions append the file path to the game's URI prefix.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val fileUri = FileProvider.getUriForFile(context, FILE_PROVIDER, modFile)
        launchFile.setDataAndType(fileUri, context.contentResolver.getType(fileUri))
        launchFile.setPackage(GAME_PACKAGE_NAME)
    } else {
        val fileUri = Uri.parse("$GAME_URI$modFile")
        launchFile.data = fileUri
    }
    context.startActivity(launchFile)
}
