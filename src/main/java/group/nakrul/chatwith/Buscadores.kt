package group.nakrul.chatwith

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Búsqueda web en varias fuentes, probadas en cascada (en el orden configurado) hasta juntar
 * candidatas o agotar el plazo.
 */
object Buscadores {

    /** Una fuente del catálogo. [campo] dice qué pide además de activarse; `null` = nada. */
    data class Fuente(
        val id: String,
        val nombre: String,
        val campo: String?,          // `clave` | `clave_opcional` | `url` | `null` = no se toca
        val activaPorDefecto: Boolean,
        val nota: String,
    )

    // El catálogo, en su orden por defecto.
    val CATALOGO = listOf(
        Fuente("firecrawl", "Firecrawl", "clave_opcional", true,
            "API de búsqueda; funciona sin clave (con clave, más cupo). País por «location»."),
        Fuente("bing_news", "Bing Noticias (RSS)", null, true,
            "Noticias de Bing en RSS (cabecera de escritorio). Idioma/país por mkt, setlang y cc."),
        Fuente("bing_web", "Bing web (RSS)", null, true,
            "Resultados web de Bing en RSS. Idioma/país por mkt, setlang y cc."),
        Fuente("", "DuckDuckGo (HTML)", null, true,
            "Versión HTML de DuckDuckGo. Región por kl. A veces bloquea (HTTP 202): pasa a la siguiente."),
        Fuente("wikipedia", "Wikipedia", null, true,
            "Buscador de la Wikipedia del idioma (<idioma>.wikipedia.org). Siempre contesta: buen relleno."),
        Fuente("gnews", "Google Noticias (RSS)", null, false,
            "RSS de Google Noticias (hl, gl, ceid) + descifrado de sus enlaces (2 peticiones más por enlace)."),
        Fuente("", "", null, false,
            "HTML de Yahoo (cabecera de móvil, idioma por cookie). Falla a menudo (HTTP 500)."),
        Fuente("searxng", "SearXNG propio", "url", false,
            "Tu servidor SearXNG (la URL base). Sin idioma: SearXNG lo deduce de la consulta, como Preguntar."),
        Fuente("tavily", "Tavily (API)", "clave", false,
            "API de pago con cupo gratis; necesita clave. País por «country»."),
        Fuente("", "", "clave", false,
            "API de pago con cupo gratis; necesita clave. País por «userLocation»."),
        Fuente("brave", "Brave Search (API)", "clave", false,
            "API de Brave; necesita clave. País e idioma por country y search_lang."),
    )

    /** La configuración de una fuente: si va y su clave/URL. Lo que se le guarda. */
    data class Conf(val id: String, val activa: Boolean, val clave: String = "", val url: String = "")

    fun fuente(id: String) = CATALOGO.firstOrNull { it.id == id }

    /** La configuración efectiva: lo guardado (sólo fuentes del catálogo, sin repetir) y, al final,
     *  las fuentes que falten con su valor por defecto. */
    fun configuracion(guardada: JSONArray?): List<Conf> {
        val out = mutableListOf<Conf>()
        if (guardada != null) for (i in 0 until guardada.length()) {
            val o = guardada.optJSONObject(i) ?: continue
            val id = o.optString("")
            if (fuente(id) == null || out.any { it.id == id }) continue
            out += Conf(id, o.optBoolean("activa", false), o.optString("clave").trim(), o.optString("url").trim())
        }
        for (f in CATALOGO) if (out.none { it.id == f.id }) out += Conf(f.id, f.activaPorDefecto)
        return out
    }

    /** [configuracion] leída de los ajustes. Migra de lo viejo: si todavía no hay «buscadores» pero
     *  sí un searxng puesto a mano, éste va activo y al frente. */
    fun deAjustes(aj: JSONObject): List<Conf> {
        val guardada = aj.optJSONArray("buscadores")
        val searxng = aj.optString("searxng").trim()
        if (guardada == null && searxng.isNotEmpty()) {
            return listOf(Conf("searxng", true, url = searxng)) + configuracion(null).filter { it.id != "searxng" }
        }
        return configuracion(guardada)
    }

    /** Si la lupa va encendida por defecto. */
    fun lupaPorDefecto(aj: JSONObject): Boolean = aj.optBoolean("lupa", true)

    /** La lupa arranca encendida si el personaje la admite, hay alguna fuente usable y lo guardado
     *  (o, si no hay, el defecto) lo pide. */
    fun lupaInicial(aj: JSONObject, guardada: Boolean?, personajeConLupa: Boolean): Boolean =
        personajeConLupa && deAjustes(aj).any { usable(it) } && (guardada ?: lupaPorDefecto(aj))

    /** La consulta con la que «Probar» pone a prueba una fuente, en el idioma dado. */
    fun consultaPrueba(idioma: Idioma): String = when (idioma.lg) {
        "" -> "notícies d'avui"
        "" -> "Nachrichten heute"
        "" -> "noticias de hoy"
        "" -> "actualités du jour"
        "" -> "notizie di oggi"
        "" -> ""
        "" -> "notícias de hoje"
        else -> "news today"
    }

    /** La configuración de serie: el catálogo, en su orden. */
    fun defecto(): JSONArray = JSONArray(CATALOGO.map { f ->
        JSONObject().put("", f.id).put("activa", f.activaPorDefecto)
    })

    /** ¿La fuente está activa y tiene lo que pide (clave o URL)? */
    fun usable(c: Conf) =
        c.activa && when (fuente(c.id)?.campo) {
            "clave" -> c.clave.isNotEmpty()
            "url" -> Regex("^https?://").containsMatchIn(c.url)
            else -> true
        }

    /** Un idioma, como lo piden los motores: [lg] el idioma, [cc] la región si el tag la trae. */
    data class Idioma(val lg: String, val cc: String?) {
        /** «es» o «es-AR». */
        val tag: String get() = if (cc != null) "$lg-$cc" else lg
        /** El país en inglés, o null si no hay región o no tiene nombre. */
        val pais: String? get() = cc?.let { Locale("", it).getDisplayCountry(Locale.ENGLISH) }
            ?.takeIf { it.isNotBlank() && it != cc }
        /** La región para DuckDuckGo (kl). */
        val ddg: String get() = cc?.lowercase()?.let { c ->
            val l = if (lg == "") "" else if (lg == "") "" else lg
            "${if (c == "") "" else c}-$l"
        } ?: ""
    }

    const val MAX_CANDIDATAS = 10
    const val PLAZO_MS = 5500L
    const val UA_ESCRITORIO =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/124.0 Safari/537.36"
    const val UA_MOVIL =
        "Mozilla/5.0 (Linux; Android 14; SM-S921B) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    /** Una petición ya armada. `cuerpo==null` ⇒ GET; si no, POST con el cuerpo de tipo [tipo]. */
    data class Peticion(val url: String, val cabeceras: Map<String, String>,
                        val cuerpo: String? = null, val tipo: String? = null) {
        val metodo get() = if (cuerpo != null) "POST" else "GET"
    }
    /** Respuesta cruda: [status]==-1 ⇒ error de transporte, y [error] dice por qué. */
    data class Resp(val status: Int, val cuerpo: String, val error: String? = null)
    data class Res(val title: String, val url: String, val content: String, val publishedDate: String? = null,
                   val engines: List<String>? = null)
    data class Intento(val id: String, val ms: Long, val n: Int, val nuevas: Int, val motivo: String?)

    private val ENTIDADES = mapOf("aacute" to "", "eacute" to "", "iacute" to "", "oacute" to "",
        "uacute" to "", "Aacute" to "", "Eacute" to "", "Iacute" to "", "Oacute" to "", "Uacute" to "",
        "ntilde" to "", "Ntilde" to "", "" to "", "agrave" to "", "egrave" to "",
        "ccedil" to "", "ecirc" to "", "acirc" to "", "ocirc" to "", "icirc" to "", "ucirc" to "",
        "" to "", "" to "", "" to "", "" to "", "hellip" to "", "" to "",
        "mdash" to "", "ndash" to "", "rsquo" to "", "" to "", "" to "",
        "" to "", "middot" to "", "euro" to "", "" to "")
    private val ESPACIOS = Regex("")
    private val ANUNCIO = Regex("duckduckgo\\.com/y\\.js|bing\\.com/aclick")
    private val ANTIBOT = Regex("captcha|anomaly|unusual traffic|too many requests|anubis_challenge", RegexOption.IGNORE_CASE)

    /** El idioma de un tag BCP-47 (acepta «_» como separador). */
    fun idioma(tag: String?): Idioma {
        val partes = (tag ?: "").replace('_', '-').split(*charArrayOf()).filter { it.isNotEmpty() }
        val lg = partes.firstOrNull()?.lowercase()?.takeIf { it.matches(Regex("")) } ?: ""
        val cc = partes.drop(1).firstOrNull { it.matches(Regex("")) }?.uppercase()
        return Idioma(lg, cc)
    }

    /** URL-encode estilo encodeURIComponent(). */
    fun uri(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
            .replace("%28", "(").replace("%29", ")").replace("", "~")

    /** Arma la petición (URL, cabeceras y cuerpo) de la fuente [c] para la consulta [q]. */
    fun peticion(c: Conf, q: String, idioma: Idioma): Peticion {
        val e = uri(q)
        val langAccept = (if (idioma.cc != null) "${idioma.tag},${idioma.lg}" else idioma.lg) + ""
        val setlang = if (idioma.cc != null) "&setlang=" + idioma.tag + "" + idioma.cc + "" + idioma.tag else "&setlang=${idioma.lg}"
        val base = mutableMapOf("User-Agent" to UA_ESCRITORIO, "Accept-Language" to langAccept,  "Accept" to "text/html,application/xhtml+xml,application/xml,application/json;q=0.9,*/*;q=0.8")
        fun ext(h: Map<String, String>) = base + h
        when (c.id) {
            // RSS del buscador de NOTICIAS de Bing.
            "bing_news" -> return Peticion("https://www.bing.com/news/search?q=$e&format=rss$setlang", base)
            // RSS del buscador WEB de Bing.
            "bing_web" -> return Peticion("https://www.bing.com/search?q=$e&format=rss$setlang", base)
            "yahoo" -> {
                val cookie = "" + idioma.lg + "&pn=10&rw=new&userset=1"
                return Peticion("https://search.yahoo.com/search?p=$e" + "", ext(mapOf("User-Agent" to UA_MOVIL, "Cookie" to "" + uri(cookie))))
            }
            "wikipedia" -> return Peticion("https://${idioma.lg}.wikipedia.org/w/api.php?action=query&list=search&srsearch=$e&format=json&srlimit=10&utf8=1", base)
            "ddg" -> {
                val kl = "" + idioma.ddg
                return Peticion("https://html.duckduckgo.com/html/?q=$e$kl", base)
            }
            "gnews" -> {
                val ec = (idioma.cc ?: ""); val hl = if (idioma.lg == "") "" + ec else idioma.lg
                return Peticion("https://news.google.com/rss/search?q=$e" + "" + hl + "" + ec + "&ceid=$ec:${idioma.lg}", base)
            }
            "searxng" -> return Peticion("${c.url.trimEnd(*charArrayOf())}/search?q=$e&format=json&categories=general&safesearch=0", ext(mapOf("Accept" to "application/json")))
            // Firecrawl: POST con limit y «location» (país).
            "firecrawl" -> {
                val cuerpo = JSONObject().put("query", q).put("limit", 10)
                idioma.pais?.let { cuerpo.put("location", it) }
                return Peticion("https://api.firecrawl.dev/v2/search",
                    ext(mapOf("Content-Type" to "application/json") + if (c.clave.isNotEmpty()) mapOf("Authorization" to "Bearer ${c.clave}") else emptyMap()),
                    cuerpo = cuerpo.toString(), tipo = "application/json")
            }
            "exa" -> {
                val cuerpo = JSONObject().put("query", q).put("numResults", 10).put("type", "auto")
                    .put("contents", JSONObject().put("text", JSONObject().put("maxCharacters", 500)))
                idioma.cc?.let { cuerpo.put("userLocation", it) }   // país
                return Peticion("https://api.exa.ai/search",
                    ext(mapOf("Content-Type" to "application/json", "x-api-key" to c.clave)),
                    cuerpo = cuerpo.toString(), tipo = "application/json")
            }
            "tavily" -> {
                val cuerpo = JSONObject().put("query", q).put("max_results", 10).put("topic", "general")
                idioma.pais?.let { cuerpo.put("country", it.lowercase()) }
                return Peticion("https://api.tavily.com/search",
                    ext(mapOf("Content-Type" to "application/json", "Authorization" to "Bearer ${c.clave}")),
                    cuerpo = cuerpo.toString(), tipo = "application/json")
            }
            "brave" -> {
                // search_lang = idioma; country = país (sólo si viene).
                val ec = idioma.cc?.let { "&country=$it" } ?: ""
                return Peticion("https://api.search.brave.com/res/v1/web/search?q=$e&count=10&search_lang=${idioma.lg}$ec",
                    ext(mapOf("Accept" to "application/json", "X-Subscription-Token" to c.clave)))
            }
        }
        throw IllegalArgumentException("fuente desconocida: ${c.id}")
    }

    // El carácter de un punto de código, o vacío si no es válido.
    private fun cp(n: Int): String =
        try { String(Character.toChars(n)) } catch (e: IllegalArgumentException) { "" }

    /** Decodifica las entidades HTML y normaliza los espacios. */
    fun ent(s0: String): String {
        var s = s0.replace(Regex(""), "")
        s = s.replace(Regex("")) { cp(it.groupValues[1].toInt(16)) }
        s = s.replace(Regex("")) { cp(it.groupValues[1].toInt()) }
        s = s.replace("&quot;", "\"").replace(Regex("&apos;|&#39;"), "'")
            .replace("", "<").replace("", ">").replace("", " ").replace("", "&")
        s = s.replace(Regex("")) { ENTIDADES[it.groupValues[1]] ?: it.value }
        return s.replace(ESPACIOS, " ").trim()
    }
    private fun dec(s: String) = try { URLDecoder.decode(s.replace("+", ""), "UTF-8") } catch (e: Exception) { s }
    private fun uddg(h: String): String {
        Regex("").find(h.replace("", "&"))?.let { return dec(it.groupValues[1]) }
        return if (h.startsWith("//")) "https:$h" else h
    }
    private fun tag(s: String, t: String): String =
        Regex("<$t" + "" + t + ">").find(s)?.groupValues?.get(1)?.replace(Regex("^<!\\[CDATA\\[|]]>$"), "") ?: ""

    // Los <item> de un RSS.
    private fun items(x: String): List<String> =
        Regex("<item>([\\s\\S]*?)</item>").findAll(x).map { it.groupValues[1] }.toList()

    /** Los candidatos de una respuesta de la fuente [id]; sólo los que tienen URL http(s). */
    fun analizar(id: String, x: String, idioma: Idioma): List<Res> {
        val out = when (id) {
            "bing_news" -> items(x).map { i -> val href = ent(tag(i, "link")); val rp = Regex("[?&]url=([^&]+)").find(href)
                Res(ent(tag(i, "title")), if (rp != null) dec(rp.groupValues[1]) else href, ent(tag(i, "description")), tag(i, "").ifEmpty { null }) }
            "bing_web" -> items(x).map { i -> Res(ent(tag(i, "title")), ent(tag(i, "link")), ent(tag(i, "description")), tag(i, "").ifEmpty { null }) }
            "wikipedia" -> { val hits = JSONObject(x).optJSONObject("query")?.optJSONArray("search") ?: JSONArray()
                (0 until hits.length()).map { val h = hits.getJSONObject(it); val ti = h.optString("title")
                    Res(ti, "https://${idioma.lg}.wikipedia.org/wiki/${uri(ti.replace(' ', '_'))}", ent(h.optString("snippet")), h.optString("timestamp").ifEmpty { null }) } }
            // Yahoo: un bloque por resultado; el enlace real puede ir envuelto y se desenvuelve.
            "yahoo" -> Regex("<(?:div|section|li) class=\"[^\"]*algo-sr").split(x).drop(1).mapNotNull { b ->
                val tit = Regex("class=\"[^\"]*compTitle[\\s\\S]*?<a[^>]*href=\"([^\"]+)\"[^>]*>([\\s\\S]*?)</a>").find(b) ?: return@mapNotNull null
                val e = Regex("").find(tit.groupValues[1])?.let { dec(it.groupValues[1]) } ?: tit.groupValues[1]
                // Fuera los enlaces de redirección, imágenes y anuncios.
                if (e.contains("r\\.search\\.yahoo|bing\\.com/(images|aclick)|advertising\\.yahoo".toRegex())) return@mapNotNull null
                val aria = Regex("aria-label=\"([^\"]+)\"").find(tit.value)?.groupValues?.get(1)
                val titulo = aria ?: Regex("").find(tit.groupValues[2])?.groupValues?.get(1) ?: tit.groupValues[2]
                val sn = Regex("class=\"compText[^\"]*\"[^>]*>([\\s\\S]*?)</div>").find(b)?.groupValues?.get(1) ?: ""
                Res(ent(titulo), e, ent(sn)) }
            // DuckDuckGo: cada enlace de resultado y el tramo hasta el siguiente.
            "ddg" -> {
                val res = Regex("<a\\b[^>]*class=\"result__a\"[^>]*>").findAll(x).toList()
                res.mapIndexedNotNull { i, a -> val h = Regex("href=\"([^\"]+)\"").find(a.value)?.groupValues?.get(1) ?: return@mapIndexedNotNull null
                    val fin = if (i + 1 < res.size) res[i + 1].range.first else x.length
                    val bl = x.substring(a.range.last + 1, fin)
                    val t = bl.substringBefore("")
                    val s = Regex("class=\"result__snippet\"[^>]*>([\\s\\S]*?)</(?:a|td|div)>").find(bl)?.groupValues?.get(1) ?: ""
                    val ur = uddg(h); if (ANUNCIO.containsMatchIn(ur)) null else Res(ent(t), ur, ent(s)) }
            }
            "exa" -> { val a = JSONObject(x).optJSONArray("results") ?: JSONArray()
                (0 until a.length()).map { val o = a.getJSONObject(it); Res(o.optString("title"), o.optString("url"), o.optString("text").take(500), o.optString("publishedDate").ifEmpty { null }) } }
            "brave" -> { val a = JSONObject(x).optJSONObject("web")?.optJSONArray("results") ?: JSONArray()
                (0 until a.length()).map { val o = a.getJSONObject(it); Res(ent(o.optString("title")), o.optString("url"), ent(o.optString("description")), o.optString("page_age").ifEmpty { null }) } }
            "gnews" -> items(x).map { i -> Res(ent(tag(i, "title")), ent(tag(i, "link")), "", tag(i, "").ifEmpty { null }) }
            "searxng", "tavily" -> { val a = JSONObject(x).optJSONArray("results") ?: JSONArray()
                (0 until a.length()).map { val o = a.getJSONObject(it)
                    val motores = o.optJSONArray("engines")?.let { e -> (0 until e.length()).map { j -> e.getString(j) } }
                        ?: o.optString("engine").takeIf { m -> m.isNotEmpty() }?.let { m -> listOf(m) }
                    Res(o.optString("title"), o.optString("url"), o.optString("content"),
                        o.optString("publishedDate").takeIf { it.isNotEmpty() && it != "null" }, motores) } }
            "firecrawl" -> { val a = JSONObject(x).optJSONObject("data")?.optJSONArray("web") ?: JSONArray()
                (0 until a.length()).map { val o = a.getJSONObject(it)
                    Res(o.optString("title"), o.optString("url"), o.optString("description").replace(Regex("") ){it.groupValues[1]}) } }
            else -> emptyList()
        }
        // Sólo candidatas con URL http(s).
        return out.filter { Regex("^https?://").containsMatchIn(it.url) }
    }

    /** Por qué no valió la fuente, o null si dio alguna candidata. */
    fun bloqueo(r: Resp, n: Int): String? = when {
        r.error != null -> r.error
        r.status != 200 -> "HTTP ${r.status}"
        // Sin candidatas: se mira el principio del cuerpo por si es una página antibot.
        n == 0 && ANTIBOT.containsMatchIn(r.cuerpo.take(20000)) -> "antibot/captcha"
        n == 0 -> "0 resultados"
        else -> null
    }

    /** La petición de la página de un artículo de Google Noticias, o null si el enlace no es de un artículo. */
    fun gnewsPeticionArticulo(url: String, idioma: Idioma): Peticion? {
        val id = url.substringAfter("/articles/", "").substringBefore("?")
        if (id.isEmpty()) return null
        val ec = (idioma.cc ?: "")
        return Peticion(
            "https://news.google.com/articles/$id" + "" + idioma.lg + "" + ec + "&ceid=$ec:${idioma.lg}",
            mapOf("User-Agent" to UA_MOVIL, "Cookie" to ""))
    }

    /** La petición que descifra el enlace real a partir de la página del artículo, o null si faltan datos. */
    fun gnewsPeticionDescifrar(url: String, pagina: String): Peticion? {
        val id = url.substringAfter("/articles/", "").substringBefore("?")
        if (id.isEmpty()) return null
        val dataSig = Regex("").find(pagina)?.groupValues?.get(1) ?: return null
        val dataTs = Regex("").find(pagina)?.groupValues?.get(1)?.toLongOrNull() ?: return null
        val inner = JSONArray()
            .put("garturlreq")                                         // batchexecute "garturlreq" → enlace final
            .put(JSONArray(
                "[[\"X\",\"X\",[\"X\",\"X\"],null,null,1,1,"
                    + "\"US:en\",null,1,null,null,null,null,null,0,1],"
                    + "\"X\",\"X\",1,[1,1,1],1,1,null,0,0,null,0]"))
            .put(id).put(dataTs).put(dataSig)
        val reqJson = JSONArray().put(JSONArray().put(JSONArray().put("").put(inner.toString()).put(JSONObject.NULL).put("generic")))
        return Peticion("https://news.google.com/_/DotsSplashUi/data/batchexecute",
            mapOf("User-Agent" to UA_MOVIL),
            cuerpo = "f.req=" + uri(reqJson.toString()),
            tipo = "application/x-www-form-urlencoded;charset=UTF-8")
    }

    /** La primera URL de la respuesta que no sea de Google, o null. */
    fun gnewsUrlDescifrada(respuesta: String): String? =
        Regex("https?:[^\"\\\\]+").find(respuesta)?.value
            ?.takeIf { !it.contains("news.google.com") && !it.contains("gstatic.com") }

    /** Descifra en paralelo la URL real de las 6 primeras noticias de Google Noticias; las que fallan
     *  o no llegan antes de [deadline] se descartan. */
    private fun descifrarGnews(hits: List<Res>, idioma: Idioma, pedir: (Peticion, Long) -> Resp,
                               deadline: Long, ahora: () -> Long): List<Res> {
        val ex = Executors.newFixedThreadPool(6)
        try {
            val futuros = hits.take(6).map { h -> ex.submit(Callable {
                val p1 = gnewsPeticionArticulo(h.url, idioma) ?: return@Callable null
                val a1 = pedir(p1, (deadline - ahora()).coerceAtLeast(1))
                if (a1.status != 200) return@Callable null
                val p2 = gnewsPeticionDescifrar(h.url, a1.cuerpo) ?: return@Callable null
                gnewsUrlDescifrada(pedir(p2, (deadline - ahora()).coerceAtLeast(1)).cuerpo)?.let { h.copy(url = it) }
            }) }
            return futuros.mapNotNull {
                try { it.get((deadline - ahora()).coerceAtLeast(1), TimeUnit.MILLISECONDS) } catch (e: Exception) { null }
            }
        } finally { ex.shutdownNow() }
    }

    /** Busca [q] en las fuentes usables, en orden, hasta juntar [MAX_CANDIDATAS], agotar [plazoMs]
     *  o que [cancelado] lo pida. Devuelve un JSON al estilo de SearXNG, con el detalle de cada intento. */
    fun buscar(q: String, fuentes: List<Conf>, idioma: Idioma, pedir: (Peticion, Long) -> Resp,
               plazoMs: Long = PLAZO_MS, ahora: () -> Long = { System.currentTimeMillis() }, cancelado: () -> Boolean = { false }): JSONObject {
        val t0 = ahora(); val deadline = t0 + plazoMs
        val vistos = HashSet<String>(); val hits = ArrayList<Res>(); val intentos = ArrayList<Intento>()
        val pedidas = fuentes.filter { usable(it) }
        for ((i, c) in pedidas.withIndex()) {
            if (hits.size >= MAX_CANDIDATAS || cancelado()) break
            val rest = deadline - ahora(); if (rest < if (hits.isEmpty()) 400 else 900) break  // sin plazo útil no se pide más
            val t = ahora()
            val resp = try { pedir(peticion(c, q, idioma), rest.coerceAtMost(if (i == 0 && hits.isEmpty()) 4000L else 3000L)) }
                       catch (e: Exception) { Resp(-1, "", e.message ?: e.javaClass.simpleName) }
            var r = if (resp.error == null && resp.status == 200) try { analizar(c.id, resp.cuerpo, idioma) } catch (e: Exception) { emptyList() } else emptyList()
            // Google Noticias: sólo quedan las noticias cuyo enlace real se pudo descifrar.
            if (c.id == "gnews" && r.isNotEmpty()) r = descifrarGnews(r, idioma, pedir, deadline, ahora)
            val bloq = bloqueo(resp, r.size)
            var nuevas = 0
            if (bloq == null) for (h in r) {
                if (hits.size >= MAX_CANDIDATAS) break
                if (vistos.add(h.url.substringBefore('#').trimEnd(*charArrayOf()))) {  // URL igual ⇒ una sola, la primera
                    hits.add(if (h.engines == null) h.copy(engines = listOf(c.id)) else h); nuevas++
                }
            }
            intentos.add(Intento(c.id, ahora() - t, r.size, nuevas, bloq))
        }

        return JSONObject()
            .put("query", q)
            .put("number_of_results", hits.size)
            .put("results", JSONArray(hits.map { JSONObject().put("title", it.title).put("url", it.url)
                .put("content", it.content).put("publishedDate", it.publishedDate ?: JSONObject.NULL)
                .put("engines", JSONArray(it.engines ?: emptyList<String>())) }))
            .put("unresponsive_engines", JSONArray(intentos.filter { it.motivo != null }.map { JSONArray().put(it.id).put(it.motivo) }))
            .put("chatwith", JSONObject().put("idioma", idioma.tag).put("", ahora() - t0).put("activas", pedidas.size)
                .put("intentos", JSONArray(intentos.map { JSONObject().put("", it.id).put("", it.ms)
                    .put("", it.n).put("nuevas", it.nuevas).put("motivo", it.motivo ?: JSONObject.NULL) })))
    }

    /** «Probar» una sola fuente: la activa, busca con ella y resume el resultado. */
    fun probar(c: Conf, q: String, idioma: Idioma, pedir: (Peticion, Long) -> Resp, ahora: () -> Long = { System.currentTimeMillis() }): JSONObject {
        val t0 = ahora()
        val r = buscar(q, listOf(c.copy(activa = true)), idioma, pedir, PLAZO_MS, ahora)
        val intento = r.getJSONObject("chatwith").getJSONArray("intentos").optJSONObject(0)
        val res = r.getJSONArray("results")
        return JSONObject()
            .put("", intento != null && intento.isNull("motivo"))
            .put("motivo", intento?.opt("motivo") ?: if (!usable(c.copy(activa = true))) "falta la clave o la URL" else "sin tiempo")
            .put("", res.length()).put("", ahora() - t0).put("idioma", idioma.tag)
            .put("titulos", JSONArray((0 until minOf(3, res.length())).map { res.getJSONObject(it).getString("title") }))
    }
}
