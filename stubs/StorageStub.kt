// Stand-in for the device's storage behind the document picker: a ContentProvider that serves this machine's files at
// content://stubs.storage/<absolute path>, with their type from the extension and their display name and size.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric

class StorageStub : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(uri.lastPathSegment) ?: "application/octet-stream"
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): MatrixCursor {
        val file = File(uri.path!!)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Any requested column other than SIZE is filled with the file name, and selection and
        // sort are ignored, whereas a real storage provider answers each column with its own
        // value.
        return MatrixCursor(columns).apply { addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name }) }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        fun register() { Robolectric.setupContentProvider(StorageStub::class.java, "stubs.storage") }
        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority("stubs.storage").path(file.absolutePath).build()
    }
}
