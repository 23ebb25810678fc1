package group.nakrul.chatwith

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/** Las reglas de la actualización de la app, descrita por `version.json` junto al catálogo. */
object Actualizacion {
    /** Se comprueba como mucho una vez al día. */
    const val DIA_MS = 24L * 60 * 60 * 1000

    /** Una versión publicada; [json] es el objeto tal como se leyó. */
    class Info(
        val versionCode: Int,
        val version: String,
        val url: String,
        val bytes: Long,
        val sha256: String,
        val json: JSONObject,
    )

    /** La URL de version.json: la del catálogo con su último tramo cambiado. */
    fun urlDesdeCatalogo(url: String): String {
        val u = url.toHttpUrlOrNull() ?: return url
        return u.newBuilder().setPathSegment(u.pathSize - 1, "version.json").query(null).build().toString()
    }

    /** La [Info] de un version.json, o null y el porqué. */
    fun analizar(texto: String): Pair<Info?, String?> {
        val o = try {
            JSONObject(texto)
        } catch (e: Exception) {
            return null to "version.json ilegible: ${e.message}"
        }
        val codigo = Catalogo.entero(o, "version_code")
        val bytes = Catalogo.entero(o, "bytes")
        val motivo = when {
            codigo < 1 || codigo > Int.MAX_VALUE -> "version_code no válido"
            o.optString("version").isBlank() -> "falta version"
            !Catalogo.URL.matches(o.optString("url")) -> "url no válida"
            bytes <= 0 -> "bytes no válido"
            !Catalogo.SHA.matches(o.optString("sha256")) -> "sha256 no válido"
            else -> return Info(codigo.toInt(), o.getString("version"), o.getString("url"), bytes, o.getString("sha256"), o) to null
        }
        return null to motivo
    }

    /** Toca comprobar si nunca se hizo, si el reloj fue hacia atrás o si pasó un día. */
    fun tocaComprobar(ultima: Long, ahora: Long): Boolean =
        ultima == 0L || ahora < ultima || ahora - ultima >= DIA_MS

    /** ¿Es [info] más nueva que la versión instalada? */
    fun hayNueva(info: Info, versionCode: Int): Boolean = info.versionCode > versionCode
}
