package group.nakrul.chatwith

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Un paquete con su directorio y su manifiesto. Los ficheros se resuelven
    siempre dentro del directorio del paquete para evitar Path Traversal. */
class Paquete(val id: String, val dir: File, val man: JSONObject) {

    /** Resuelve un fichero relativo al directorio raíz del paquete e impide Path Traversal. */
    fun fichero(rel: String): File? {
        // Empty names, absolute names and names containing NUL are rejected before touching the
        // filesystem.
        if (rel.isEmpty() || rel.startsWith("/") || rel.contains('\u0000')) return null
        val f = File(dir, rel).canonicalFile
        // The check needs the separator, so a name that resolves to the package directory itself,
        // or to a sibling like "dir2", is rejected. Symlinks are resolved first.
        if (!f.path.startsWith(dir.canonicalFile.path + File.separator)) return null
        return f
    }

    fun modelo() = man.optJSONObject("modelo")

    /** Estado de los ficheros declarados. `imprescindible=true` solo para el
        modelo. Valida tamaño y que no esté marcado "pendiente". */
    fun estado(): JSONObject {
        val lista = JSONArray()
        var listos = false
        var imprescindiblesListos = true
        fun mira(clave: String, meta: JSONObject?, imprescindible: Boolean) {
            // An entry missing from the manifest is left out of the list.
            meta ?: return
            val nombre = meta.optString("fichero")
            val f = fichero(nombre)
            // A missing or null "bytes" gives -1, which skips the size check.
            val esperado = if (meta.isNull("bytes")) -1L else meta.optLong("bytes", -1L)
            val presente = f != null && f.isFile
            val tamanoOk = presente && (esperado < 0 || f!!.length() == esperado)
            // pendiente → explícito; sha esperado nulo del imprescindible → tampoco verificable.
            val pendiente = meta.optString("estado") == "pendiente" ||
                    (meta.isNull("sha256") && imprescindible)
            if (imprescindible) {
                listos = true // hay modelo declarado
                if (!tamanoOk || pendiente) imprescindiblesListos = false
            }
            lista.put(JSONObject()
                .put("clave", clave).put("fichero", nombre).put("presente", presente)
                .put("tamanoOk", tamanoOk).put("bytes", if (presente) f!!.length() else 0L)
                .put("esperado", esperado).put("pendiente", pendiente))
        }
        mira("modelo", man.optJSONObject("modelo"), true)
        mira("tokenizador", man.optJSONObject("tokenizador"), false)
        mira("fichas", man.optJSONObject("fichas"), false)
        mira("cabecera", man.optJSONObject("cabecera"), false)
        mira("logica", man.optJSONObject("logica"), false)
        // This is true only when "modelo" is declared, has the right size and is not pending.
        return JSONObject().put("ficheros", lista).put("modelosListos", listos && imprescindiblesListos)
    }
}
