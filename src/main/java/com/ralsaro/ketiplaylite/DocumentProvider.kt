/*
 * Hands out read-only descriptors for files in the app's cache under documents, choosing the file
 * by the last segment of the content address. It has no rows to query, insert, change or delete,
 * and it reports no type.
 */
package com.ralsaro.ketiplaylite

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Serves content://com.ralsaro.ketiplaylite.documents/<file name>: a document that downloadDocument
 * saved in cacheDir/documents, opened read-only by the viewer that received the read grant.
 */
class DocumentProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * The requested mode is ignored, so every open is read-only. A name with no file behind it
     * makes ParcelFileDescriptor.open throw FileNotFoundException, which reaches whoever opens the
     * address.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(File(requireNotNull(context).cacheDir, "documents"), uri.lastPathSegment.orEmpty()), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
