/*
 * Stand-in for androidx.core's FileProvider (androidx.core is served only as an AAR, which Maven
 * puts on no compile class path): a ContentProvider that maps files under the paths of its
 * android.support.FILE_PROVIDER_PATHS meta-data to content URIs and opens them. It reads the
 * <files-path>, <cache-path> and <external-files-path> elements; the rest is as plain as compiles.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    private lateinit var authority: String

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        // Unlike androidx, no SecurityException is thrown for an exported provider or one that
        // does not grant URI permissions.
        authority = info.authority.split(';').first()
    }

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = archivo(context!!, authority, uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Here getType and query give null, whereas androidx returns a MIME type from the extension
     * and a name/size cursor.
     */
    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    /**
     * Here insert, update and delete do nothing, whereas androidx throws on insert and update and
     * deletes the file on delete.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        /** The content URI of [file], which must lie under one of the provider's paths. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val ruta = file.canonicalPath
            for ((nombre, raiz) in rutas(context, authority)) {
                val base = raiz.canonicalPath
                val resto = if (ruta == base) "" else if (ruta.startsWith("$base/")) ruta.substring(base.length + 1) else continue
                return Uri.Builder().scheme("content").authority(authority).appendPath(nombre).appendEncodedPath(Uri.encode(resto, "/")).build()
            }
            throw IllegalArgumentException("$file is outside the paths of $authority")
        }

        private fun archivo(context: Context, authority: String, uri: Uri): File? {
            val tramos = uri.pathSegments
            val raiz = rutas(context, authority)[tramos.firstOrNull()] ?: return null
            val f = File(raiz, tramos.drop(1).joinToString("/")).canonicalFile
            return f.takeIf { it.path == raiz.canonicalPath || it.path.startsWith(raiz.canonicalPath + "/") }
        }

        /** name → folder, from the provider's android.support.FILE_PROVIDER_PATHS. */
        private fun rutas(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("no provider for $authority")
            val xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("no android.support.FILE_PROVIDER_PATHS for $authority")
            val out = LinkedHashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG) continue
                // Other tags are skipped, unlike androidx, which also maps root-path and the
                // external paths.
                val raiz = when (xml.name) {
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    "external-files-path" -> context.getExternalFilesDir(null)
                    else -> null
                } ?: continue
                out[xml.getAttributeValue(null, "name")] = File(raiz, xml.getAttributeValue(null, "path") ?: ".")
            }
            return out
        }
    }
}
