package group.nakrul.chatwith

import org.json.JSONArray
import org.json.JSONObject

/**
 * Catálogo de personajes de chatWith: un JSON con la lista de personajes y sus
 * variantes descargables.
 *
 * Ante un catálogo ruidoso:
 *  - catálogo ilegible o formato no reconocido: nada, con un error que lo dice.
 *  - un personaje entero se descarta si le falta id, nombre, descripción, idioma,
 *    versión mínima o variantes, o si alguna de sus variantes no es válida.
 *  - una variante no es válida si le falta su id, url, bytes, sha256 o GiB de RAM,
 *    o si repite id.
 *
 * recomendada() solo ve personajes ya validados, con todas sus variantes sanas.
 */
object Catalogo {

    const val URL_DEFECTO = "https://catalogo.example/ai/chatwith/catalogo.json"
    const val FORMATO = 1

    /** Margen de espacio libre que se pide además de la descarga y lo instalado: 256 MiB. */
    const val MARGEN_BYTES = 256L * 1024 * 1024

    private val ID = Regex("^[a-z0-9_]{1,40}$")
    private val ID_VARIANTE = Regex("^[a-z0-9_]{1,20}$")
    internal val SHA = Regex("^[0-9a-f]{64}$")
    internal val URL = Regex("^https?://[^\\s\"<>]+$")

    /** Una variante sana. [json] es la suya tal cual. */
    class Variante(
        val id: String,
        val url: String,
        val bytes: Long,
        val sha256: String,
        val bytesInstalado: Long,
        val ramUsoGib: Double,
        val ramRecomendadaGib: Double,
        val json: JSONObject,
    ) {
        /** Lo libre que hace falta para instalarla, con su margen. */
        val espacioNecesario: Long get() = bytes + bytesInstalado + MARGEN_BYTES
    }

    /** Un personaje sano, con su versión mínima de la app y sus variantes sanas. */
    class Personaje(
        val id: String,
        val nombre: String,
        val appMinima: Int,
        val variantes: List<Variante>,
        val json: JSONObject,
    ) {
        /**
         * Variant ids within a character are unique, so this is the only match.
         */
        fun variante(id: String) = variantes.firstOrNull { it.id == id }
    }

    /** El resultado de leer: lo que sirve, y el porqué de lo que no. */
    class Resultado(val personajes: List<Personaje>, val errores: List<String>)

    fun analizar(texto: String): Resultado {
        val obj = try {
            JSONObject(texto)
        } catch (e: Exception) {
            return Resultado(emptyList(), listOf("catálogo ilegible: ${e.message}"))
        }
        // A missing "formato" reads as -1, so it is reported like any other unknown format.
        if (obj.optInt("formato", -1) != FORMATO) {
            return Resultado(
                emptyList(),
                listOf("catálogo de formato ${obj.opt("formato")} (esta app lee el $FORMATO): actualiza la app"),
            )
        }
        val arr = obj.optJSONArray("personajes")
            ?: return Resultado(emptyList(), listOf("el catálogo no tiene «personajes»"))
        val out = mutableListOf<Personaje>()
        val errores = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val pj = arr.optJSONObject(i)
            if (pj == null) {
                errores.add("personajes[$i]: no es un objeto")
                continue
            }
            val (personaje, problemas) = personaje(pj)
            // Falls back to the array position when the id is blank, so the error still says where
            // it is.
            val nombre = pj.optString("id").ifBlank { "personajes[$i]" }
            // On a repeated id, the first valid character is kept and later ones become errors.
            if (personaje == null) errores.add("$nombre: ${problemas.joinToString("; ")}")
            else if (out.any { it.id == personaje.id }) errores.add("$nombre: id repetido")
            else out.add(personaje)
        }
        return Resultado(out, errores)
    }

    /**
     * Valida un personaje: lo devuelve si no hay fallos, o null con la lista de
     * fallos encontrados.
     */
    private fun personaje(pj: JSONObject): Pair<Personaje?, List<String>> {
        val fallos = mutableListOf<String>()
        val id = pj.optString("id")
        if (!ID.matches(id)) fallos.add("id no válido")
        if (pj.optString("nombre").isBlank()) fallos.add("falta nombre")
        // "es" is only the preferred key; any non-blank language in the object satisfies this
        // check.
        if (texto(pj.optJSONObject("descripcion"), "es").isBlank()) fallos.add("falta descripcion {es|en}")
        if (pj.optString("idioma").isBlank()) fallos.add("falta idioma")
        // A missing app_minima or version_code gives -1, which fails the check below.
        val appMinima = pj.optJSONObject("app_minima")?.optInt("version_code", -1) ?: -1
        if (appMinima < 1) fallos.add("falta app_minima.version_code")
        val variantesJson = pj.optJSONArray("variantes")
        val variantesVale = mutableListOf<Variante>()
        if (variantesJson == null || variantesJson.length() == 0) {
            fallos.add("sin variantes")
        } else for (i in 0 until variantesJson.length()) {
            val v = variantesJson.optJSONObject(i)
            if (v == null) {
                fallos.add("variantes[$i]: no es un objeto"); continue
            }
            val disco = mutableListOf<String>()
            val vid = v.optString("id")
            if (!ID_VARIANTE.matches(vid)) disco.add("id no válido")
            val vurl = v.optString("url")
            if (!URL.matches(vurl)) disco.add("url no válida")
            val vbytes = entero(v, "bytes")
            val vinst = entero(v, "bytes_instalado")
            if (vbytes <= 0) disco.add("bytes no válido")
            if (vinst <= 0) disco.add("bytes_instalado no válido")
            val vsha = v.optString("sha256")
            if (!SHA.matches(vsha)) disco.add("sha256 no válido")
            val vuso = v.optDouble("ram_uso_gib", Double.NaN)
            val vrec = v.optDouble("ram_recomendada_gib", Double.NaN)
            // The NaN default marks a missing or non-numeric value; the NaN test is needed because
            // NaN < 0 is false.
            if (vuso.isNaN() || vuso < 0) disco.add("ram_uso_gib no válido")
            if (vrec.isNaN() || vrec < 0) disco.add("ram_recomendada_gib no válido")
            // This is checked only against variants already accepted, so an id that first appeared
            // in an invalid variant is not reported as repeated.
            if (variantesVale.any { it.id == vid }) disco.add("repetida")
            if (disco.isEmpty()) variantesVale.add(
                Variante(vid, vurl, vbytes, vsha, vinst, vuso, vrec, v)
            ) else {
                val nombre = if (vid.isBlank()) "[$i]" else vid
                fallos.add("variante $nombre: ${disco.joinToString(", ")}")
            }
        }
        val porDefecto = pj.optString("variante_por_defecto")
        // An empty variante_por_defecto asks for nothing; otherwise it must name a variant that
        // passed validation.
        if (porDefecto.isNotEmpty() && variantesVale.none { it.id == porDefecto })
            fallos.add("variante_por_defecto «$porDefecto» no está en variantes")
        if (fallos.isNotEmpty()) return null to fallos
        // getString cannot fail here because nombre was checked as non-blank above.
        return Personaje(id, pj.getString("nombre"), appMinima, variantesVale, pj) to emptyList()
    }

    /** Un número entero del JSON, o -1 si no lo es (un string no vale). */
    internal fun entero(o: JSONObject, k: String): Long {
        // Only an Int or Long counts, so a string like "3" or a value with a decimal part gives -1
        // and the variant is rejected.
        return when (val v = o.opt(k)) {
            is Int -> v.toLong()
            is Long -> v
            else -> -1
        }
    }

    /** El texto de un objeto {es|en}: el idioma pedido, español, inglés, o lo que haya. */
    fun texto(o: JSONObject?, idioma: String): String {
        if (o == null) return ""
        for (k in listOf(idioma, "es", "en")) {
            val v = o.optString(k)
            if (v.isNotBlank()) return v
        }
        // Last resort: the first non-blank value in whatever order keys() yields.
        for (k in o.keys()) {
            val v = o.optString(k)
            if (v.isNotBlank()) return v
        }
        return ""
    }

    /** Una variante y si la RAM de este teléfono le llega de verdad. */
    class Eleccion(val variante: Variante, val cabe: Boolean)

    /**
     * La variante a recomendar: la mayor que cabe (mayor ram_recomendada, y a igual
     * RAM la más pesada); si ninguna cabe, la más ligera, con cabe en false.
     */
    fun recomendada(p: Personaje, ramGib: Double): Eleccion {
        val cabe = p.variantes.filter { it.ramRecomendadaGib <= ramGib }
        if (cabe.isNotEmpty())
            // Highest ram_recomendada wins, and bytes breaks ties. For example, with 6 GiB of RAM
            // and two 4 GiB variants of 2 GB and 3 GB, the 3 GB one is chosen.
            return Eleccion(cabe.maxWith(compareBy({ it.ramRecomendadaGib }, { it.bytes })), true)
        // This never fails on an empty list: personaje() rejects characters without a valid
        // variant.
        val ligera = p.variantes.minWith(compareBy({ it.ramRecomendadaGib }, { it.bytes }))
        return Eleccion(ligera, false)
    }

    /** ¿Sirve para esta versión de la app? */
    fun appSuficiente(p: Personaje, versionCode: Int) = p.appMinima <= versionCode

    /**
     * El catálogo como lo pide la interfaz: cada personaje con sus claves calculadas
     * (recomendada, cabe, app_vieja, instalado).
     */
    fun paraInterfaz(
        r: Resultado,
        ramGib: Double,
        versionCode: Int,
        instalados: Map<String, String?>,
    ): JSONArray {
        val salida = r.personajes.map { p ->
            val eleccion = recomendada(p, ramGib)
            // Copies through text so the put calls below never touch p.json, which stays as read
            // from the catalogue.
            JSONObject(p.json.toString())
                .put("recomendada", eleccion.variante.id)
                .put("cabe", eleccion.cabe)
                .put("app_vieja", !appSuficiente(p, versionCode))
                .put(
                    "instalado",
                    if (instalados.containsKey(p.id)) JSONObject()
                        .put("variante", instalados[p.id] ?: JSONObject.NULL)
                    else JSONObject.NULL,
                )
        }
        return JSONArray(salida)
    }
}
