package org.galvono.hmx.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves cacheDir/updates/<file> read-only to the package installer, which UpdatesActivity grants
 * content://<package>.updates/<file>. Only a plain file name in that folder is served.
 */
class ApkUpdateProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw SecurityException("Только чтение")
        val name = uri.pathSegments.singleOrNull()?.takeIf { it.matches(Regex("[A-Za-z0-9_.-]+")) && it != "." && it != ".." }
            ?: throw FileNotFoundException("Неверный файл обновления")
        val file = File(File(context!!.cacheDir, "updates"), name)
        if (!file.isFile) throw FileNotFoundException("Файл обновления не найден")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
