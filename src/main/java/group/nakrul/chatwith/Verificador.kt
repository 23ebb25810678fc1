package group.nakrul.chatwith

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** Cálculo de SHA-256 (streaming) y clave de identidad de un fichero. */
object Verificador {
    /** SHA-256 en hex, leyendo el fichero a trozos. */
    fun sha256(f: File, alAvance: (Long) -> Unit = {}): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The file is read in 1 MiB chunks. alAvance gets the running total after each chunk.
        val buf = ByteArray(1024 * 1024)
        var leidos = 0L
        FileInputStream(f).use { ins ->
            while (true) {
                val n = ins.read(buf); if (n < 0) break
                md.update(buf, 0, n); leidos += n; alAvance(leidos)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in total.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Identidad del fichero: ruta, tamaño y fecha de modificación. */
    fun clave(f: File): String = "sha:" + f.absolutePath + ":" + f.length() + ":" + f.lastModified()
}
