package group.nakrul.chatwith

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.webkit.JavascriptInterface

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * El puente que la web ve como `window.__cw` (interfaz de JavaScript): paquetes,
 * motor de inferencia, red, buscador, descargas y actualización de la app.
 *
 * Los verbos síncronos devuelven su resultado al instante; los pesados (motor, red,
 * hash de ficheros grandes) corren en sus hilos y terminan siempre entregando
 * `window.__cw.fin(id, json)` a la ventana.
 */
class Anfitrion(
    private val ctx: Context,
    private val raiz: File,
    private val entregar: (js: String) -> Unit,
    /** Abre un enlace http(s) fuera de la ventana. */
    private val alAbrirEnlace: (String) -> Unit = {},
    /** "Importar desde archivo…": lo resuelve quien aloja la ventana. */
    private val alImportar: () -> Unit = {},
) {
    private val prefs = ctx.getSharedPreferences("chatwith", Context.MODE_PRIVATE)

    /** Un solo hilo para el motor: carga, descarga y genera de uno en uno. */
    private val motorHilo = Executors.newSingleThreadExecutor()

    // ── red ────────────────────────────────────────────────────────────────
    /** Cliente base: sigue redirecciones y no reintenta solo. */
    private val red: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(false)
        .build()

    private val llamadas = ConcurrentHashMap<Int, Call>()
    private val cuerpos = ConcurrentHashMap<Int, ByteArray>()

    // ── buscador ────────────────────────────────────────────────────────────
    private val busquedas = Executors.newCachedThreadPool()
    // id → las llamadas en vuelo de una búsqueda, para que `cancelar` las tumbe todas.
    private val llamadasBusqueda = ConcurrentHashMap<Int, MutableSet<Call>>()
    // Los ids de búsqueda cancelados: sus candidatos pendientes ya no salen y su
    // resultado se descarta.
    private val cancelados: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    // ── descargas y actualización ───────────────────────────────────────────
    private val infoApp = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    // A missing versionName is passed as "".
    private val descargas = Descargas(ctx, raiz, prefs, infoApp.versionName ?: "")
    private val instalador = Executors.newSingleThreadExecutor()
    private val actualizador = Actualizador(
        ctx, prefs, infoApp.versionCode, infoApp.versionName ?: "", raiz.parentFile ?: raiz,
    )

    /** El último catálogo de paquetes bajado por [catalogo]. */
    @Volatile private var catalogoActual: Catalogo.Resultado? = null

    // ── el motor ────────────────────────────────────────────────────────────
    /** El paquete activado; lo cambia `activar`. */
    @Volatile private var paquete: Paquete? = null
    @Volatile private var modelo = 0L
    @Volatile private var tokenizador = 0L
    @Volatile private var modeloFichero = ""

    private fun trozo(id: Int, texto: String) {
        // The `window.__cw&&` guard turns a delivery before the page defines __cw into a no-op.
        // `quote` makes the text a JS string literal.
        entregar("window.__cw&&__cw.trozo($id,${JSONObject.quote(texto)})")
    }

    private fun fin(id: Int, o: JSONObject) {
        // The JSON goes in as a string, so the page parses it.
        entregar("window.__cw&&__cw.fin($id,${JSONObject.quote(o.toString())})")
    }

    // ── paquetes ────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun raiz(): String = raiz.absolutePath

    @JavascriptInterface
    fun personajes(): String {
        // Creates the root on first run so listing an empty directory works.
        raiz.mkdirs()
        return JSONArray(Paquetes.listar(raiz).map { it.second }).toString()
    }

    /** Activa un paquete y devuelve su manifiesto, su estado y lo ya verificado. */
    @JavascriptInterface
    fun activar(id: String): String {
        val p = Paquetes.buscar(raiz, id)
            ?: return JSONObject().put("error", "no hay paquete «$id» en $raiz").toString()
        // Releasing only happens when the directory changes. Activating the same package again
        // keeps the loaded tokenizer and model.
        if (paquete?.dir != p.dir) { liberarTodo(); paquete = p }
        // Lo ya verificado de este paquete (fichero relativo → sha256).
        return JSONObject()
            .put("manifiesto", p.man).put("estado", p.estado())
            .put("verificados", verificadosDe(p))
            .toString()
    }

    private fun verificadosDe(p: Paquete): JSONObject {
        val out = JSONObject()
        for (f in Paquetes.declarados(p.man)) {
            // A null or missing sha256 counts as undeclared. Such files never appear among the
            // verified ones.
            val esp = if (f.isNull("sha256")) "" else f.optString("sha256")
            val file = p.fichero(f.optString("fichero")) ?: continue
            if (esp.length > 0 && file.isFile &&
                prefs.getString(Verificador.clave(file), null) == esp
            ) out.put(f.optString("fichero"), esp)
        }
        return out
    }

    /** Comprueba el sha256 de cada fichero declarado en el hilo del motor. Por el
     *  camino entrega `window.__cw.avance` para la barra de progreso; el resumen
     *  final cae por `fin`. */
    @JavascriptInterface
    fun verificar(id: Int) {
        val p = paquete ?: return fin(id, JSONObject().put("error", "sin personaje"))
        motorHilo.execute {
            val out = JSONObject()
            for (f in Paquetes.declarados(p.man)) {
                val esp = if (f.isNull("sha256")) "" else f.optString("sha256")
                val file = p.fichero(f.optString("fichero")) ?: continue
                // Files with no expected hash, or missing from disk, are left out of the result
                // entirely.
                if (esp.length == 0 || !file.isFile) continue
                // Ya verificado con el hash esperado → no se vuelve a calcular.
                val k = Verificador.clave(file)
                val ya = prefs.getString(k, null)
                // A stored value equal to the expected hash counts as proof and skips hashing.
                // Anything else, including no entry, forces a full read of the file.
                val sha = if (ya == esp) ya
                else {
                    val calc = Verificador.sha256(file) { acum ->
                        if (acum % (256L * 1024 * 1024) < 1024 * 1024) { // ≈ cada 256 MiB
                            entregar(
                                "window.__cw&&__cw.avance(${JSONObject.quote(f.optString("fichero"))},$acum,${file.length()})",
                            )
                        }
                    }
                    (if (calc == esp) prefs.edit().putString(k, calc) else prefs.edit().remove(k)).apply()
                    calc
                }
                out.put(f.optString("fichero"), JSONObject().put("sha256", sha).put("ok", sha == esp))
            }
            fin(id, out)
        }
    }

    /** ¿Está el fichero en el paquete activado? Para el tokenizador, además, que cargue. */
    @JavascriptInterface
    fun existe(rel: String): Boolean {
        val p = paquete ?: return false
        val f = p.fichero(rel) ?: return false
        if (!f.isFile) return false
        // For the tokenizer file, "exists" also means it loaded. A failed load reports false.
        if (rel == p.man.optJSONObject("tokenizador")?.optString("fichero"))
            return asegurarTokenizador() != 0L
        return true
    }

    @JavascriptInterface
    fun leerTexto(rel: String): String? {
        val p = paquete ?: return null
        val f = p.fichero(rel) ?: return null
        return if (f.isFile) f.readText(Charsets.UTF_8) else null
    }

    /** El tokenizador del paquete, cargado bajo demanda y compartido por contar y tokenizar. */
    @Synchronized
    private fun asegurarTokenizador(): Long {
        if (tokenizador != 0L) return tokenizador
        val p = paquete ?: return 0L
        val rel = p.man.optJSONObject("tokenizador")?.optString("fichero") ?: ""
        val f = p.fichero(rel) ?: return 0L
        if (!f.isFile) return 0L
        iniciarMotor()
        tokenizador = Motor.cargar(f, true, 0, 1)
        return tokenizador
    }

    /** Cuenta los tokens de varios textos en una pasada; sin tokenizador ni modelo
     *  devuelve una cadena vacía. */
    @JavascriptInterface
    @Synchronized
    fun contar(textosJson: String): String {
        // Falls back to the model's own vocabulary when the package's tokenizer is not loaded.
        val h = asegurarTokenizador().let { if (it != 0L) it else modelo }
        if (h == 0L) return ""
        val arr = JSONArray(textosJson)
        return JSONArray((0 until arr.length()).map { Motor.tokenizar(h, arr.getString(it)).size }).toString()
    }

    /** Los ids de los tokens de un texto; `[]` sin tokenizador ni modelo. */
    @JavascriptInterface
    @Synchronized
    fun tokenizar(texto: String): String {
        val h = asegurarTokenizador().let { if (it != 0L) it else modelo }
        if (h == 0L) return "[]"
        return JSONArray(Motor.tokenizar(h, texto).toList()).toString()
    }

    private fun iniciarMotor() = Motor.iniciar(ctx.applicationInfo.nativeLibraryDir)

    /** Datos del aparato y del motor para la pantalla de información. */
    @JavascriptInterface
    fun infoSistema(): String {
        iniciarMotor()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Bytes to GiB with 2^30. For example, 8,589,934,592 gives 8.0.
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        return JSONObject()
            .put("llama", Motor.infoSistema())
            .put("ramTotalGiB", mi.totalMem / 1073741824.0)
            .put("ramLibreGiB", mi.availMem / 1073741824.0)
            .put("nucleos", Runtime.getRuntime().availableProcessors())
            .put("modelo", modeloFichero)
            .put("raiz", raiz.absolutePath).put("version", infoApp.versionName).toString()
    }

    /** Carga el modelo declarado por el paquete activado. Si ya está cargado, vuelve al instante. */
    @JavascriptInterface
    fun cargarModelo(id: Int) {
        val p = paquete ?: return fin(id, JSONObject().put("error", "sin personaje"))
        motorHilo.execute {
            val rel = p.modelo()?.optString("fichero") ?: ""
            val f = p.fichero(rel)
            if (f == null || !f.isFile) { fin(id, JSONObject().put("error", "falta el modelo $rel (pendiente)")); return@execute }
            // The match is by absolute path. The same file is not loaded twice.
            if (modelo != 0L && modeloFichero == f.absolutePath) {
                fin(id, JSONObject().put("ok", true).put("fichero", rel).put("ms", 0)); return@execute
            }
            iniciarMotor()
            // The old model is freed before the new one loads, so two are never held at once.
            synchronized(this@Anfitrion) { if (modelo != 0L) { Motor.liberar(modelo); modelo = 0L; modeloFichero = "" } }
            val t0 = System.currentTimeMillis()
            // El tamaño de contexto lo declara el manifiesto; 8192 si no lo dice.
            val nCtx = p.man.optJSONObject("contexto")?.optInt("n_ctx", 8192) ?: 8192
            // The thread count is read at load time. A change in the settings only takes effect on
            // the next load.
            modelo = Motor.cargar(f, false, nCtx, hilos())
            if (modelo == 0L) {
                fin(id, JSONObject().put("error", "llama.cpp no pudo cargar $rel (¿memoria?)")); return@execute
            }
            modeloFichero = f.absolutePath
            fin(id, JSONObject().put("ok", true).put("fichero", rel).put("ms", System.currentTimeMillis() - t0))
        }
    }

    /** Libera el modelo cargado. */
    @JavascriptInterface
    fun descargarModelo() {
        motorHilo.execute {
            synchronized(this@Anfitrion) { if (modelo != 0L) { Motor.liberar(modelo); modelo = 0L; modeloFichero = "" } }
        }
    }

    /** Genera con el modelo cargado a partir del prompt ya formado. Los trozos salen
     *  por `window.__cw.trozo` y el resumen final por `fin`. */
    @JavascriptInterface
    fun generar(id: Int, prompt: String, muestreoJson: String) {
        motorHilo.execute {
            // Every free of `modelo` runs on motorHilo, so the handle stays valid for the whole
            // generation. A liberarTodo or descargarModelo waits until this task ends.
            val m = modelo
            if (m == 0L) return@execute fin(id, JSONObject().put("error", "no hay modelo cargado"))
            val muestreo = JSONObject(muestreoJson) // {temperatura, top_p, top_k, max_tokens, semilla, eos:[...]}
            val toks = Motor.tokenizar(m, prompt)
            val eosArr = muestreo.optJSONArray("eos") ?: JSONArray()
            val eos = IntArray(eosArr.length()) { eosArr.getInt(it) }
            // Sin semilla se toma una del reloj; se devuelve en el resumen.
            val semilla = if (!muestreo.isNull("semilla")) muestreo.getInt("semilla")
            else (System.nanoTime() and 0x7fffffffL).toInt()
            val r = Motor.generar(m, toks, muestreo.optInt("top_k", 0),
                muestreo.optDouble("top_p", 1.0).toFloat(),
                muestreo.optDouble("temperatura", 0.8).toFloat(),
                semilla, muestreo.optInt("max_tokens", 600), eos,
                object : Motor.Oyente {
                    override fun alTrozo(bytes: ByteArray) = trozo(id, String(bytes, Charsets.UTF_8))
                },
            )
            fin(id, JSONObject()
                .put("motivo", r.motivo)
                .put("tokensMensaje", r.tokensMensaje).put("tokensGenerados", r.tokensGenerados)
                .put("msMensaje", r.msMensaje).put("msGeneracion", r.msGeneracion)
                .put("semilla", semilla))
        }
    }

    /** Detiene la generación en curso. */
    @JavascriptInterface
    fun detener() = Motor.detener()

    // ── peticiones HTTP de la web ───────────────────────────────────────────

    /** GET; el cuerpo se guarda del lado nativo y se recoge con `cuerpo(id)`. */
    @JavascriptInterface
    fun peticion(id: Int, url: String, cabecerasJson: String, timeoutMs: Int, maxBytes: Int) {
        val petReq: Request.Builder = try {
            Request.Builder().url(url)
        } catch (e: IllegalArgumentException) {
            return fin(id, JSONObject()
                .put("error", "URL no válida: $url").put("codigo", "ERR_INVALID_URL"))
        }
        // `header` replaces any earlier value of the same name.
        for (clave in JSONObject(cabecerasJson).keys()) {
            petReq.header(clave, JSONObject(cabecerasJson).getString(clave))
        }
        val llamada = red.newBuilder()
            .callTimeout(timeoutMs.toLong().coerceAtLeast(1000L), TimeUnit.MILLISECONDS)
            .build().newCall(petReq.get().build())
        llamadas[id] = llamada
        llamada.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                llamadas.remove(id)
                val codigo = when {
                    // Cancellation also arrives as an IOException, so it is tested first. That way
                    // a `cancelar` reports ABORT and not TIMEOUT or another code.
                    // SocketTimeoutException is itself an InterruptedIOException, and OkHttp's
                    // call timeout surfaces as one too.
                    call.isCanceled() -> "ABORT"
                    e is SocketTimeoutException || e is InterruptedIOException -> "TIMEOUT"
                    e is UnknownHostException -> "ENOTFOUND"
                    e is ConnectException -> "ECONNREFUSED"
                    else -> "EFALLO"
                }
                fin(id, JSONObject().put("error", e.message ?: e.javaClass.simpleName).put("codigo", codigo))
            }

            override fun onResponse(call: Call, respuesta: Response) {
                try {
                    respuesta.use { r ->
                        // Cabeceras en minúsculas; los valores repetidos, unidos por comas.
                        val cab = JSONObject()
                        // Names are lowercased and repeated values are joined. For example, two
                        // Set-Cookie headers become one "set-cookie" entry with "a, b".
                        for (nombre in r.headers.names())
                            cab.put(nombre.lowercase(), r.headers.values(nombre).joinToString(", "))
                        val bruto = ByteArrayOutputStream()
                        r.body?.byteStream()?.use { ins ->
                            val buf = ByteArray(64 * 1024)
                            while (bruto.size() < maxBytes) {
                                // Each read asks for no more than what fits under maxBytes. For
                                // example, with maxBytes 100,000 it reads 65,536 and then 34,464.
                                // Anything past that is cut off silently, and with maxBytes ≤ 0
                                // the body is empty.
                                val leido = ins.read(buf, 0, minOf(buf.size, maxBytes - bruto.size()))
                                if (leido < 0) break
                                bruto.write(buf, 0, leido)
                            }
                        }
                        // The body is stored before `fin`, so the page can fetch it with
                        // `cuerpo(id)` as soon as it sees the result.
                        guardarCuerpo(id, bruto.toByteArray())
                        llamadas.remove(id)
                        fin(id, JSONObject()
                            .put("status", r.code)
                            .put("headers", cab)
                            .put("url", r.request.url.toString()))
                    }
                } catch (e: IOException) {
                    // A failure while reading the body is reported as ABORT if the call was
                    // cancelled. Every other failure here is reported as TIMEOUT.
                    llamadas.remove(id)
                    fin(id, JSONObject().put("error", e.message ?: "lectura")
                        .put("codigo", if (call.isCanceled()) "ABORT" else "TIMEOUT"))
                }
            }
        })
    }

    /** Guarda un cuerpo pendiente; se conservan como mucho 24, y se tiran los de id más bajo. */
    private fun guardarCuerpo(id: Int, b: ByteArray) {
        cuerpos[id] = b
        // Once there are more than 24 bodies, the lowest ids go first. For example, with ids 1..25
        // stored, id 1 is dropped. Each `?: break` stops the loop if another thread empties the
        // map or removes the key first, so it cannot spin.
        while (cuerpos.size > 24) cuerpos.remove(cuerpos.keys.minOrNull() ?: break) ?: break
    }

    // ── buscador ────────────────────────────────────────────────────────────

    /** Hace las peticiones de una búsqueda: las registra para poder cancelarlas y
     *  devuelve los fallos como un Resp con error, no como excepción. */
    private fun pedirPara(id: Int): (Buscadores.Peticion, Long) -> Buscadores.Resp = { pet, timeoutMs ->
        val conjunto = llamadasBusqueda[id]
        try {
            val petReq = Request.Builder().url(pet.url)
            for ((clave, valor) in pet.cabeceras) petReq.header(clave, valor)
            val cuerpo = pet.cuerpo
            if (cuerpo != null) petReq.post(cuerpo.toRequestBody(pet.tipo?.toMediaTypeOrNull()))
            else petReq.get()
            val llamada = red.newBuilder()
                .callTimeout(timeoutMs.coerceAtLeast(300L), TimeUnit.MILLISECONDS).build()
                .newCall(petReq.build())
            conjunto?.add(llamada)
            // The call is added to the set before cancelados is checked. cancelar marks the id
            // first and then cancels the set, so a call either is in the set when cancelar walks
            // it or sees the mark here, and is never missed.
            if (id in cancelados) llamada.cancel()
            try {
                llamada.execute().use { r ->
                    // Respuesta acotada a unos 3 MB.
                    val bruto = ByteArrayOutputStream()
                    r.body?.byteStream()?.use { ins ->
                        val buf = ByteArray(64 * 1024)
                        // The limit is checked only before each read, so the body can pass
                        // 3,000,000 by up to one buffer: at most 3,065,535 bytes.
                        while (bruto.size() < 3_000_000) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            bruto.write(buf, 0, n)
                        }
                    }
                    // The charset comes from the response Content-Type. It is UTF-8 when none is
                    // given.
                    val cs = r.body?.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                    Buscadores.Resp(r.code, String(bruto.toByteArray(), cs))
                }
            } finally {
                conjunto?.remove(llamada)
            }
        } catch (e: IOException) {
            // Failures come back with code -1 and an empty body. Any other exception still
            // propagates.
            Buscadores.Resp(-1, "", if (e is InterruptedIOException) "tiempo agotado" else (e.message ?: e.javaClass.simpleName))
        } catch (_: IllegalArgumentException) {
            Buscadores.Resp(-1, "", "URL no válida")
        }
    }

    /** Si la lupa arranca encendida para este personaje: lo guardado gana. */
    @JavascriptInterface
    fun lupa(id: String, personajeConLupa: Boolean): Boolean {
        // Unreadable settings behave like empty ones.
        val ajustes = try { JSONObject(ajustes()) } catch (_: Exception) { JSONObject() }
        // Null means never saved, which is different from saved as false.
        val guardado = "lupa:$id".let { if (prefs.contains(it)) prefs.getBoolean(it, true) else null }
        return Buscadores.lupaInicial(ajustes, guardado, personajeConLupa)
    }

    @JavascriptInterface
    fun guardarLupa(id: String, encendida: Boolean) {
        prefs.edit().putBoolean("lupa:$id", encendida).apply()
    }

    @JavascriptInterface
    fun lupaPorDefecto(): Boolean =
        try { Buscadores.lupaPorDefecto(JSONObject(ajustes())) } catch (_: Exception) { true }

    /** El idioma del dispositivo como etiqueta BCP-47 ("es-AR", "pt-BR"…). */
    @JavascriptInterface
    fun idiomaMovil(): String = Locale.getDefault().toLanguageTag()

    /** El idioma con el que consultar:
     *   · "personaje" o "": el que declara el paquete activo; si no declara, el del dispositivo.
     *   · "movil": el idioma del dispositivo.
     *   · cualquier otra etiqueta: esa misma. */
    private fun idiomaBusqueda(modo: String): Buscadores.Idioma = when (modo) {
        "movil" -> Buscadores.idioma(idiomaMovil())
        "personaje", "" -> {
            // A blank or missing declared language falls back to the device's.
            val declarado = (paquete?.man?.optJSONObject("lupa")?.optString("idioma")).orEmpty()
            Buscadores.idioma(declarado.ifBlank { idiomaMovil() })
        }
        else -> Buscadores.idioma(modo)
    }

    /** Las fuentes de búsqueda conocidas, para la pantalla de ajustes. */
    @JavascriptInterface
    fun catalogoBuscadores(): String = JSONArray(Buscadores.CATALOGO.map { fuente ->
        JSONObject().put("id", fuente.id).put("nombre", fuente.nombre)
            .put("campo", fuente.campo ?: JSONObject.NULL)
            .put("activa_defecto", fuente.activaPorDefecto)
            .put("nota", fuente.nota)
    }).toString()

    /** Busca con las fuentes encendidas en los ajustes. El resultado completo se
     *  recoge con `cuerpo(id)`; `fin` lleva el resumen. */
    @JavascriptInterface
    fun buscar(id: Int, q: String) {
        val ajustes = try { JSONObject(ajustes()) } catch (_: Exception) { JSONObject() }
        val confs = Buscadores.deAjustes(ajustes)
        val idioma = idiomaBusqueda(ajustes.optString("idioma_busqueda", "personaje"))
        // The set must exist before the task starts. cancelar only marks an id as cancelled when
        // it finds a set for it.
        llamadasBusqueda[id] = ConcurrentHashMap.newKeySet<Call>()
        busquedas.execute {
            val resumen = try {
                Buscadores.buscar(q, confs, idioma, pedirPara(id), cancelado = { id in cancelados })
            } catch (e: Exception) {
                JSONObject().put("results", JSONArray())
                    .put("unresponsive_engines", JSONArray().put(JSONArray().put("chatwith").put(e.message ?: "error")))
            }
            // The set is dropped before the check. A cancelar that arrives after this line finds
            // no set, marks nothing, and the result is still delivered. remove both tests and
            // clears the mark, so the id does not stay cancelled.
            llamadasBusqueda.remove(id)
            // Búsqueda cancelada: el resultado se descarta.
            if (cancelados.remove(id)) return@execute
            guardarCuerpo(id, resumen.toString().toByteArray(Charsets.UTF_8))
            fin(
                id,
                JSONObject()
                    .put("status", 200)
                    .put("headers", JSONObject().put("content-type", "application/json; charset=utf-8"))
                    .put("url", "buscador-en-el-movil")
                    .put("resumen", resumen.optJSONObject("chatwith") ?: JSONObject()),
            )
        }
    }

    /** Prueba una sola fuente con su clave/URL y una consulta de prueba en el idioma pedido. */
    @JavascriptInterface
    fun probarFuente(id: Int, confJson: String, modoIdioma: String) {
        val j = try { JSONObject(confJson) } catch (_: Exception) { return fin(id, JSONObject().put("ok", false).put("motivo", "ajuste ilegible")) }
        val conf = Buscadores.Conf(j.optString("id"), true, j.optString("clave").trim(), j.optString("url").trim())
        if (Buscadores.fuente(conf.id) == null) return fin(id, JSONObject().put("ok", false).put("motivo", "fuente desconocida"))
        val idioma = idiomaBusqueda(modoIdioma)
        llamadasBusqueda[id] = ConcurrentHashMap.newKeySet<Call>()
        busquedas.execute {
            val lectura = Buscadores.probar(conf, Buscadores.consultaPrueba(idioma), idioma, pedirPara(id))
            llamadasBusqueda.remove(id)
            fin(id, lectura)
        }
    }

    /** El cuerpo guardado de una petición, en base64; se entrega una sola vez. */
    @JavascriptInterface
    fun cuerpo(id: Int): String = cuerpos.remove(id)
        ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }.orEmpty()

    @JavascriptInterface
    fun cancelar(id: Int) {
        // Cancelling also throws away a stored body that was not yet collected.
        llamadas.remove(id)?.cancel()
        cuerpos.remove(id)
        // Una búsqueda: tumba sus llamadas en vuelo.
        llamadasBusqueda[id]?.let { conjunto ->
            cancelados.add(id) // los candidatos que aún no salieron ya no se disparan
            conjunto.forEach { it.cancel() }
        }
    }

    // ── catálogo de paquetes ────────────────────────────────────────────────

    @JavascriptInterface
    fun catalogoUrlDefecto(): String = PAQUETES_URL_DEFAULT

    /** La URL del catálogo: la de los ajustes si es http(s), si no la de por defecto. */
    private fun catalogoUrl(): String {
        val v = try { JSONObject(ajustes()).optString("catalogo_url").trim() } catch (_: Exception) { "" }
        // Only http or https settings are accepted. Anything else, including blank, uses the
        // default.
        return if (Regex("^https?://").containsMatchIn(v)) v else PAQUETES_URL_DEFAULT
    }

    private fun ramGib(): Double {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        return mi.totalMem / 1073741824.0
    }

    /** Si hay red con internet y si es de uso medido. */
    @JavascriptInterface
    fun red(): String {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        return JSONObject()
            .put("conectado", caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
            .put("medida", cm.isActiveNetworkMetered)
            .toString()
    }

    /** Baja y analiza el catálogo de paquetes y lo prepara para la interfaz, junto con
     *  las variantes ya instaladas, la RAM, el espacio libre y el estado de la red. */
    @JavascriptInterface
    fun catalogo(id: Int) {
        val url = catalogoUrl()
        // A bad URL is answered at once, without using the thread pool.
        val pide = try {
            Request.Builder().url(url).header("User-Agent", "ChatWith/${infoApp.versionName} (Android)").build()
        } catch (_: IllegalArgumentException) {
            return fin(id, JSONObject().put("error", "URL del catálogo no válida").put("url", url))
        }
        // Unlike the base client, this one lets OkHttp retry connection failures, with a 20 s cap
        // per call.
        val cliente = red.newBuilder()
            .retryOnConnectionFailure(true)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
        busquedas.execute {
            val out = try {
                // Un fallo de red se reintenta una vez tras una breve pausa.
                val respuesta = try {
                    cliente.newCall(pide).execute()
                } catch (_: IOException) {
                    // Only one manual retry. A second IOException falls through to the outer
                    // catch.
                    Thread.sleep(800)
                    cliente.newCall(pide).execute()
                }
                respuesta.use { r ->
                    if (r.code != 200) {
                        JSONObject().put("error", "el catálogo respondió HTTP ${r.code}")
                    } else {
                        val cat = Catalogo.analizar(r.body?.string().orEmpty())
                        // Kept only after a successful download and parse. `descargar` works only
                        // with the last catalogue cached here.
                        catalogoActual = cat
                        val instalados = buildMap<String, String?> {
                            for ((p, _) in Paquetes.listar(raiz)) p?.let {
                                // A blank variant is stored as null.
                                put(it.id, it.modelo()?.optString("variante")?.ifBlank { null })
                            }
                        }
                        val ram = ramGib()
                        JSONObject()
                            .put("personajes", Catalogo.paraInterfaz(cat, ram, infoApp.versionCode, instalados))
                            .put("errores", JSONArray(cat.errores))
                            .put("ram_gib", ram).put("libres", descargas.libres())
                            .put("version_code", infoApp.versionCode)
                            .put("red", JSONObject(red()))
                            .put("idioma", Locale.getDefault().language)
                    }
                }
            } catch (e: IOException) {
                JSONObject().put("error", "no se pudo bajar el catálogo: ${e.message ?: e.javaClass.simpleName}")
            }
            // Every outcome, error or not, carries the URL that was used.
            fin(id, out.put("url", url))
        }
    }

    /** Empieza a bajar una variante de un personaje del catálogo cargado; el progreso
     *  se lee con [estadoDescarga]. */
    @JavascriptInterface
    fun descargar(personaje: String, variante: String, permitirDatos: Boolean): String {
        val cat = catalogoActual
        val p = cat?.personajes?.find { it.id == personaje }
            ?: return JSONObject().put("error", "«$personaje» no está en el catálogo cargado").toString()
        val v = p.variante(variante)
            ?: return JSONObject().put("error", "variante «$variante» desconocida").toString()
        // Checked before any download starts, so an app too old for the package never fetches it.
        if (!Catalogo.appSuficiente(p, infoApp.versionCode)) {
            return JSONObject()
                .put("error", "«$personaje» necesita ChatWith ${p.json.optJSONObject("app_minima")?.optString("version") ?: ""}" +
                    " (versionCode ${p.appMinima}) o posterior")
                .put("motivo", "app_vieja").toString()
        }
        // The display name is taken in "es". The variant id is used when it is blank.
        val nombre = Catalogo.texto(v.json.optJSONObject("nombre"), "es")
        return descargas.iniciar(p, v, nombre.ifBlank { v.id }, permitirDatos).toString()
    }

    @JavascriptInterface
    fun estadoDescarga(): String = descargas.estado().toString()

    @JavascriptInterface
    fun cancelarDescarga() = descargas.cancelar()

    /** Instala una descarga terminada en el hilo del instalador. Si se instaló, se suelta
     *  lo cargado y el paquete activado. */
    @JavascriptInterface
    fun instalarDescarga(id: Int) {
        instalador.execute {
            val r = descargas.instalar()
            if (r.optBoolean("ok")) {
                // Once an install succeeds, the handles and the package no longer match the files
                // on disk. Clearing `paquete` makes the next `activar` load it afresh.
                liberarTodo()
                paquete = null
            }
            fin(id, r)
        }
    }

    // ── actualización de la app ─────────────────────────────────────────────

    @JavascriptInterface
    fun versionInstalada(): String = JSONObject()
        .put("version", infoApp.versionName).put("version_code", infoApp.versionCode).toString()

    /** Busca una actualización junto al catálogo. Si aún no toca comprobar y no se
     *  fuerza, responde con lo guardado en caché sin ir a la red. */
    @JavascriptInterface
    fun comprobarActualizacion(id: Int, forzar: Boolean) {
        val ahora = System.currentTimeMillis()
        val instalada = JSONObject(versionInstalada())
        // act_ultima is 0 when no check has ever been made.
        if (!forzar && !Actualizacion.tocaComprobar(prefs.getLong("act_ultima", 0), ahora)) {
            val cacheJson = prefs.getString("act_info", null)
            val info = cacheJson?.let { Actualizacion.analizar(it).first }
            return fin(id, respuestaActualizacion(instalada, info, prefs.getLong("act_ultima", 0))
                .put("cache", true))
        }
        val url = Actualizacion.urlDesdeCatalogo(catalogoUrl())
        val pide = try {
            Request.Builder().url(url)
                .header("User-Agent", "ChatWith/${infoApp.versionName} (Android)").build()
        } catch (_: IllegalArgumentException) {
            return fin(id, JSONObject().put("error", "dirección no válida: $url"))
        }
        val cliente = red.newBuilder().retryOnConnectionFailure(true).callTimeout(20, TimeUnit.SECONDS).build()
        busquedas.execute {
            val out = try {
                cliente.newCall(pide).execute().use { r ->
                    val json = r.body?.string().orEmpty()
                    if (r.code != 200) JSONObject().put("error", "version.json respondió HTTP ${r.code}")
                    else {
                        val (info, motivo) = Actualizacion.analizar(json)
                        if (info == null) JSONObject().put("error", motivo)
                        else {
                            // Time and JSON are stored only after a successful parse. A failed
                            // check leaves the previous cache as it is and tries again next time.
                            prefs.edit().putLong("act_ultima", ahora).putString("act_info", json).apply()
                            respuestaActualizacion(instalada, info, ahora)
                        }
                    }
                }
            } catch (e: IOException) {
                JSONObject().put("error", "sin conexión: ${e.message ?: e.javaClass.simpleName}")
            }
            fin(id, out.put("url", url))
        }
    }

    private fun respuestaActualizacion(instalada: JSONObject, info: Actualizacion.Info?, comprobado: Long) =
        JSONObject()
            .put("nueva", info != null && Actualizacion.hayNueva(info, infoApp.versionCode))
            .put("info", info?.json ?: JSONObject.NULL)
            .put("instalada", instalada).put("comprobado", comprobado)

    /** Empieza a bajar la actualización encontrada por la última comprobación. */
    @JavascriptInterface
    fun actualizar(): String {
        // Relies on the JSON cached by comprobarActualizacion. Without a prior successful check
        // there is nothing to install.
        val json = prefs.getString("act_info", null)
            ?: return JSONObject().put("error", "busca antes la actualización").toString()
        val info = Actualizacion.analizar(json).first
            ?: return JSONObject().put("error", "busca antes la actualización").toString()
        return actualizador.iniciar(info).toString()
    }

    @JavascriptInterface
    fun estadoActualizacion(): String = actualizador.estado().toString()

    @JavascriptInterface
    fun cancelarActualizacion() = actualizador.cancelar()

    /** Instala la actualización ya bajada en el hilo del instalador. */
    @JavascriptInterface
    fun instalarActualizacion(id: Int) {
        instalador.execute {
            val out = try {
                actualizador.instalar()
            } catch (e: Exception) {
                JSONObject().put("error", e.message ?: e.javaClass.simpleName)
            }
            fin(id, out)
        }
    }

    /** Abre el permiso de instalar apps de esta fuente. */
    @JavascriptInterface fun permitirInstalar() = actualizador.abrirPermiso()

    // ── ajustes globales ────────────────────────────────────────────────────

    @JavascriptInterface
    fun ajustes(): String =
        prefs.getString("ajustes", null)
            ?: JSONObject().put("lupa", true).put("buscadores", Buscadores.defecto())
                // Idioma de búsqueda: "personaje", "movil" o una etiqueta concreta.
                .put("idioma_busqueda", "personaje")
                .put("hilos", hilosDefecto())
                .put("guardia_b", JSONObject())
                .toString()

    @JavascriptInterface
    fun guardarAjustes(json: String) {
        // Parsing throws on invalid JSON or on a non-object such as an array, so nothing is saved
        // in that case.
        JSONObject(json) // que sea un Objeto válido
        prefs.edit().putString("ajustes", json).apply()
    }

    /** Hilos por defecto: los núcleos menos 2, entre 2 y 4. */
    private fun hilosDefecto(): Int = (Runtime.getRuntime().availableProcessors() - 2).coerceIn(2, 4)

    /** Los hilos del motor según los ajustes, entre 1 y 16. */
    private fun hilos(): Int =
        try { JSONObject(ajustes()).optInt("hilos", hilosDefecto()).coerceIn(1, 16) }
        catch (_: Exception) { hilosDefecto() }

    // ── enlaces, importación y portapapeles ─────────────────────────────────

    @JavascriptInterface
    fun abrirEnlace(url: String) {
        // Any scheme other than http or https is ignored.
        if (Regex("^https?://").containsMatchIn(url)) alAbrirEnlace(url)
    }

    @JavascriptInterface
    fun importarPaquete() = alImportar()

    @JavascriptInterface
    fun copiar(texto: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("ChatWith", texto))
    }

    /** Suelta el tokenizador y el modelo cargados. */
    fun liberarTodo() {
        // The tokenizer is freed at once under the lock that asegurarTokenizador, contar and
        // tokenizar hold, so a load or a use never interleaves with a free. The model is freed on
        // motorHilo, behind any task already queued, under the same lock.
        synchronized(this) { if (tokenizador != 0L) { Motor.liberar(tokenizador); tokenizador = 0L } }
        motorHilo.execute { synchronized(this@Anfitrion) { if (modelo != 0L) { Motor.liberar(modelo); modelo = 0L; modeloFichero = "" } } }
    }

    private companion object {
        const val PAQUETES_URL_DEFAULT = "https://paquetes.example/ai/chatwith/catalogo.json"
    }

}
