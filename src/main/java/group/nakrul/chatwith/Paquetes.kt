package group.nakrul.chatwith

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Reglas del paquete. Aquí vive la validación del manifiesto. */
object Paquetes {
    const val FORMATO = 1

    /** Ficheros declarados por el manifiesto, deduplicados por nombre. */
    fun declarados(man: JSONObject): List<JSONObject> =
        listOf("modelo", "tokenizador", "fichas", "cabecera", "logica")
            .mapNotNull(man::optJSONObject)
            .distinctBy { it.optString("fichero") }

    /** Lista vacía = manifiesto válido. */
    fun validar(man: JSONObject): List<String> {
        val e = mutableListOf<String>()
        // A missing "formato" reads as -1 and fails.
        if (man.optInt("formato", -1) != FORMATO) e += "formato ≠ 1"
        // The id must be 1 to 40 lowercase letters, digits or underscores.
        if (!man.optString("id").matches(Regex("^[a-z0-9_]{1,40}$"))) e += "id no válido"
        if (man.optString("nombre").isBlank()) e += "falta nombre"
        val m = man.optJSONObject("modelo")
        // A missing "modelo" gives null, which counts as blank.
        if (m?.optString("fichero").isNullOrBlank()) e += "falta modelo.fichero"
        if (man.has("modelos")) e += "«modelos» ya no existe: un solo «modelo» por personaje"
        val p = man.optJSONObject("plantilla")
        if (p == null || !p.optString("usuario").contains("{contenido}")
                || !p.optString("asistente").contains("{contenido}"))
            e += "plantilla sin {contenido}"
        // Prompt del sistema: su plantilla debe llevar {contenido} y el fichero
        // en el que vive debe declararse en cabecera.
        if (p != null && p.has("sistema")) {
            if (!p.optString("sistema").contains("{contenido}")) e += "plantilla.sistema sin {contenido}"
            // A missing cabecera gives an empty name, which is reported as an error.
            val fSys = man.optJSONObject("cabecera")?.optString("fichero").orEmpty()
            if (fSys.isBlank()) e += "plantilla.sistema sin cabecera.fichero"
            // Si se da un nombre aparte, debe coincidir con cabecera.fichero.
            if (p.has("sistema_fichero") && p.optString("sistema_fichero") != fSys)
                e += "plantilla.sistema_fichero ≠ cabecera.fichero"
        }
        val mu = man.optJSONObject("muestreo")
        // "temperatura" only has to exist. "max_tokens" must be positive and "eos" must be an
        // array.
        if (mu == null || !mu.has("temperatura") || mu.optInt("max_tokens", 0) <= 0
                || mu.optJSONArray("eos") == null) e += "muestreo incompleto"
        if ((man.optJSONObject("contexto")?.optInt("n_ctx", 0) ?: 0) <= 0) e += "falta contexto.n_ctx"
        val l = man.optJSONObject("logica")
        if (l?.optString("fichero").isNullOrBlank()) e += "falta logica.fichero"
        // The API version must be exactly 1.
        if ((l?.optInt("api", 0) ?: 0) != 1) e += "logica.api ≠ 1"
        return e
    }

    /** Los subdirectorios con manifiesto.json, ordenados por nombre de
        directorio. Cada entrada es Pair(paquete, linea-de-estado): los sanos
        llevan dir/manifiesto/estado; los rotos, paquete == null y dir/errores.
    */
    fun listar(raiz: File): List<Pair<Paquete?, JSONObject>> {
        val out = mutableListOf<Pair<Paquete?, JSONObject>>()
        (raiz.listFiles { f -> f.isDirectory }?.sortedBy { it.name } ?: return out).forEach { dir ->
            val mf = File(dir, "manifiesto.json")
            // Directories without a manifest are skipped and produce no entry.
            if (!mf.isFile) return@forEach
            try {
                val man = JSONObject(mf.readText(Charsets.UTF_8))
                val errores = validar(man)
                if (errores.isNotEmpty()) {
                    out += null to JSONObject().put("dir", dir.name).put("errores", JSONArray(errores))
                } else {
                    // getString is safe because validar already matched the id.
                    val p = Paquete(man.getString("id"), dir, man)
                    out += p to JSONObject().put("dir", dir.name).put("manifiesto", man).put("estado", p.estado())
                }
            } catch (e: Exception) {
                // JSON parse and read errors end up here as a broken entry.
                out += null to JSONObject().put("dir", dir.name)
                    .put("errores", JSONArray(listOf("manifiesto ilegible: " + e.message)))
            }
        }
        return out
    }

    /** El paquete válido con ese id, o null. */
    fun buscar(raiz: File, id: String): Paquete? =
        listar(raiz).firstNotNullOfOrNull { it.first?.takeIf { p -> p.id == id } }
}
