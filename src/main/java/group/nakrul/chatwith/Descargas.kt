package group.nakrul.chatwith

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** La descarga de una variante de un personaje del catálogo y su instalación en [raiz]. */
class Descargas(
    private val ctx: Context,
    private val raiz: File,
    prefs: SharedPreferences,
    versionName: String,
) {
    private val bajada = Bajada(prefs, "descarga_lista", versionName)

    /** Los bytes que se pueden usar en el volumen de los paquetes. */
    fun libres(): Long {
        raiz.mkdirs()
        return raiz.usableSpace
    }

    /** Empieza a bajar la variante [v] de [p] junto a [raiz]; responde al instante. */
    fun iniciar(p: Catalogo.Personaje, v: Catalogo.Variante, nombre: String, permitirDatos: Boolean): JSONObject {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val (motivo, texto) = when {
            bajada.enCurso -> "en_curso" to "ya hay una descarga en curso"
            libres() < v.espacioNecesario -> "espacio" to "no hay espacio: hacen falta ${v.espacioNecesario} bytes"
            !permitirDatos && cm.isActiveNetworkMetered -> "datos" to "la red es de uso medido"
            else -> return bajada.empezar(
                v.url, raiz.resolveSibling("descarga.zip"), v.bytes, v.sha256,
                JSONObject().put("personaje", p.id).put("variante", v.id).put("nombre", nombre),
            )
        }
        return JSONObject().put("error", texto).put("motivo", motivo)
    }

    /** Qué se baja (personaje, variante, nombre), cómo va y el error, si lo hubo. */
    fun estado(): JSONObject {
        val d = bajada.datos
        return bajada.json().put("personaje", d.optString("personaje"))
            .put("variante", d.optString("variante")).put("nombre", d.optString("nombre"))
    }

    fun cancelar() = bajada.cancelar()

    /** Instala la descarga lista en [raiz]/<id> y borra el zip. */
    fun instalar(): JSONObject {
        val zip = bajada.fichero
        if (bajada.estado != Bajada.LISTA || zip == null) return JSONObject().put("error", "no hay descarga lista")
        val r = instalarZip(zip, raiz, bajada.datos.optString("personaje"))
        if (r.optBoolean("ok")) bajada.olvidar()
        return r
    }

    companion object {
        /** Desempaqueta [zip] en una carpeta temporal de [raiz] y, si su manifiesto vale y es
         *  del personaje [id] (o de cualquiera, con null), la pone en el sitio de [raiz]/<id>. */
        fun instalarZip(zip: File, raiz: File, id: String?): JSONObject {
            val tmp = File(raiz, ".instalando")
            tmp.deleteRecursively()
            tmp.mkdirs()
            try {
                // Zip Slip: cada entrada se resuelve como un fichero de paquete, nunca fuera de él.
                val dentro = Paquete("", tmp, JSONObject())
                ZipInputStream(zip.inputStream().buffered()).use { zis ->
                    while (true) {
                        val e = zis.nextEntry ?: break
                        val f = dentro.fichero(e.name)
                            ?: return JSONObject().put("error", "entrada fuera del paquete: ${e.name}")
                        if (e.isDirectory) f.mkdirs()
                        else { f.parentFile?.mkdirs(); f.outputStream().use { zis.copyTo(it) } }
                    }
                }
                val man = JSONObject(File(tmp, "manifiesto.json").readText(Charsets.UTF_8))
                val errores = Paquetes.validar(man)
                if (errores.isNotEmpty()) return JSONObject().put("error", "manifiesto no válido: ${errores.joinToString("; ")}")
                val mid = man.getString("id")
                if (id != null && mid != id) return JSONObject().put("error", "el paquete es «$mid», no «$id»")
                val destino = File(raiz, mid)
                destino.deleteRecursively()
                if (!tmp.renameTo(destino)) return JSONObject().put("error", "no se pudo mover a $destino")
                return JSONObject().put("ok", true).put("id", mid)
            } catch (e: Exception) {
                return JSONObject().put("error", "paquete ilegible: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                tmp.deleteRecursively()
            }
        }
    }
}

/** Una descarga en su propio hilo: baja una URL a un fichero y comprueba su tamaño y su
 *  sha256. La que acaba bien queda guardada en [prefs] bajo [clave], con sus [datos], y
 *  sigue lista tras reiniciar la app. La usan [Descargas] y [Actualizador]. */
class Bajada(private val prefs: SharedPreferences, private val clave: String, versionName: String) {
    private val agente = "ChatWith/$versionName (Android)"
    private val cliente = OkHttpClient.Builder().retryOnConnectionFailure(false).build()
    @Volatile private var llamada: Call? = null

    @Volatile var estado = NINGUNA; private set
    @Volatile var recibidos = 0L; private set
    @Volatile var total = 0L; private set
    @Volatile var error = ""; private set
    @Volatile var fichero: File? = null; private set
    /** Lo que el dueño de la descarga quiere recordar de ella. */
    @Volatile var datos = JSONObject(); private set

    init {
        prefs.getString(clave, null)?.let { JSONObject(it) }?.let { guardada ->
            val f = File(guardada.getString("fichero"))
            if (f.isFile) {
                fichero = f; datos = guardada.getJSONObject("datos")
                total = f.length(); recibidos = total; estado = LISTA
            }
        }
    }

    val enCurso: Boolean get() = estado == BAJANDO || estado == VERIFICANDO

    /** Baja [url] a [destino] en otro hilo; luego exige [bytes] bytes y el [sha256] dado. */
    @Synchronized
    fun empezar(url: String, destino: File, bytes: Long, sha256: String, datos: JSONObject): JSONObject {
        val pide = try {
            Request.Builder().url(url).header("User-Agent", agente).build()
        } catch (_: IllegalArgumentException) {
            return JSONObject().put("error", "URL no válida: $url")
        }
        prefs.edit().remove(clave).apply()
        this.datos = datos; fichero = destino; total = bytes; recibidos = 0; error = ""; estado = BAJANDO
        val ll = cliente.newCall(pide)
        llamada = ll
        thread(name = "bajada") { bajar(ll, destino, bytes, sha256) }
        return JSONObject().put("ok", true)
    }

    private fun bajar(ll: Call, destino: File, bytes: Long, sha256: String) {
        try {
            ll.execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                destino.parentFile?.mkdirs()
                r.body!!.byteStream().use { ins ->
                    destino.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = ins.read(buf); if (n < 0) break
                            out.write(buf, 0, n); recibidos += n
                        }
                    }
                }
            }
            estado = VERIFICANDO
            val motivo = when {
                destino.length() != bytes -> "tamaño ${destino.length()} ≠ $bytes"
                Verificador.sha256(destino) != sha256 -> "el sha256 no coincide"
                else -> null
            }
            if (ll.isCanceled()) return
            if (motivo != null) return fallo(destino, motivo)
            prefs.edit().putString(clave, JSONObject().put("fichero", destino.absolutePath).put("datos", datos).toString()).apply()
            estado = LISTA
        } catch (e: IOException) {
            if (ll.isCanceled()) destino.delete() else fallo(destino, e.message ?: e.javaClass.simpleName)
        }
    }

    private fun fallo(destino: File, motivo: String) {
        destino.delete()
        error = motivo
        estado = ERROR
    }

    /** Corta la descarga en curso y borra lo bajado. */
    fun cancelar() {
        if (!enCurso) return
        estado = CANCELADA
        llamada?.cancel()
        fichero?.delete()
    }

    /** Tras usar el fichero: lo borra y olvida la descarga. */
    fun olvidar() {
        prefs.edit().remove(clave).apply()
        fichero?.delete()
        estado = NINGUNA
    }

    fun json(): JSONObject = JSONObject().put("estado", estado)
        .put("recibidos", recibidos).put("total", total).put("error", error)

    companion object {
        const val NINGUNA = "ninguna"
        const val BAJANDO = "bajando"
        const val VERIFICANDO = "verificando"
        const val LISTA = "lista"
        const val ERROR = "error"
        const val CANCELADA = "cancelada"
    }
}
