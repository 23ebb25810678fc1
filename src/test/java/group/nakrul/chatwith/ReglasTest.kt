/*
 * Robolectric JUnit tests that pin down the rules the app's jobs rely on: catalogue parsing and
 * variant recommendation in Catalogo, manifest template checks in Paquetes, on-disk readiness in
 * Paquete, the search cascade in Buscadores, and version.json parsing and check timing in
 * Actualizacion. Small private helpers build JSON fixtures, and each test feeds them through the
 * real parsers, so the assertions fix exact error texts and exact ordering.
 */
package group.nakrul.chatwith

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    /**
     * Every variant gets the same 64-character sha256 and an installed size of 5; ram fills both
     * the usage and the recommended GiB, so one number decides whether a variant fits.
     */
    private fun variante(id: String, ram: Double, bytes: Long = 10) = JSONObject().put("id", id)
        .put("url", "https://x.example/$id.zip").put("bytes", bytes).put("sha256", "a".repeat(64))
        .put("bytes_instalado", 5).put("ram_uso_gib", ram).put("ram_recomendada_gib", ram)

    private fun personaje(id: String, vararg v: JSONObject) = JSONObject().put("id", id).put("nombre", "N")
        .put("descripcion", JSONObject().put("en", "d")).put("idioma", "es")
        .put("app_minima", JSONObject().put("version_code", 1)).put("variantes", JSONArray(v.toList()))

    /**
     * The catalogue is serialised to text and parsed again, so these tests go through the same
     * path as a downloaded catalogue.
     */
    private fun catalogo(vararg p: JSONObject) =
        Catalogo.analizar(JSONObject().put("formato", 1).put("personajes", JSONArray(p.toList())).toString())

    @Test
    fun catalogo_descartaLoRotoYRecomienda() {
        // Unreadable JSON and an unknown format each give exactly one error, since single() throws
        // on any other count.
        assertTrue(Catalogo.analizar("{").errores.single().startsWith("catálogo ilegible"))
        assertTrue(Catalogo.analizar("""{"formato":2}""").errores.single().contains("formato 2"))

        // Fixture: ana has three valid variants, mala repeats variant id v, and the second ana
        // repeats a character id.
        val r = catalogo(
            personaje("ana", variante("q4", 4.0, 3), variante("q8", 8.0), variante("q4b", 4.0, 5)),
            personaje("mala", variante("v", 1.0), variante("v", 2.0)),
            personaje("ana", variante("x", 1.0)),
        )
        assertEquals(listOf("ana"), r.personajes.map { it.id })
        // Errors appear in input order, and both faulty entries are dropped whole, so only the
        // first ana survives.
        assertEquals(listOf("mala: variante v: repetida", "ana: id repetido"), r.errores)

        val ana = r.personajes.single()
        // With 6 GiB the 8 GiB variant does not fit, and of the two 4 GiB ones the 5-byte q4b is
        // expected. With 2 GiB nothing fits, so the 3-byte q4 is expected and cabe is false.
        Catalogo.recomendada(ana, 6.0).let { assertEquals("q4b", it.variante.id); assertTrue(it.cabe) }
        Catalogo.recomendada(ana, 2.0).let { assertEquals("q4", it.variante.id); assertFalse(it.cabe) }
    }

    @Test
    fun paquetes_validarPlantillas() {
        val bueno = ConPrincipal.manifiesto("ana")
        assertEquals(emptyList<String>(), Paquetes.validar(bueno))
        bueno.getJSONObject("plantilla").put("usuario", "sin hueco")
        // Without {contenido}, the usuario template gives exactly this one error.
        assertEquals(listOf("plantilla sin {contenido}"), Paquetes.validar(bueno))

        val sistema = ConPrincipal.manifiesto("ana").apply { getJSONObject("plantilla").put("sistema", "S:{contenido}") }
        // A sistema template needs cabecera.fichero. Adding it clears the error, and a
        // sistema_fichero that differs from it is reported.
        assertEquals(listOf("plantilla.sistema sin cabecera.fichero"), Paquetes.validar(sistema))
        sistema.put("cabecera", JSONObject().put("fichero", "sistema.txt"))
        assertEquals(emptyList<String>(), Paquetes.validar(sistema))
        sistema.getJSONObject("plantilla").put("sistema_fichero", "otro.txt")
        assertEquals(listOf("plantilla.sistema_fichero ≠ cabecera.fichero"), Paquetes.validar(sistema))
    }

    @Test
    fun paquete_estadoPorTamanoYPendiente() {
        val dir = Files.createTempDirectory("pq").toFile()
        // "pesos" is 5 bytes, which the unmodified manifest is expected to accept.
        File(dir, "modelo.gguf").writeText("pesos")
        val man = ConPrincipal.manifiesto("ana")
        assertTrue(Paquete("ana", dir, man).estado().getBoolean("modelosListos"))

        // The same manifest object is mutated and a new Paquete is built each time, so every
        // estado() reflects the latest edit.
        man.getJSONObject("modelo").put("bytes", 6)
        val mal = Paquete("ana", dir, man).estado()
        assertFalse(mal.getBoolean("modelosListos"))
        assertFalse(mal.getJSONArray("ficheros").getJSONObject(0).getBoolean("tamanoOk"))

        // Even with matching sizes, estado "pendiente" keeps the models from being ready.
        man.getJSONObject("modelo").put("bytes", 5).put("estado", "pendiente")
        val pendiente = Paquete("ana", dir, man).estado()
        assertFalse(pendiente.getBoolean("modelosListos"))
        assertTrue(pendiente.getJSONArray("ficheros").getJSONObject(0).getBoolean("pendiente"))
    }

    /**
     * SearXNG-style results whose title and url are the same string.
     */
    private fun resultados(vararg urls: String) = JSONObject().put("results", JSONArray(urls.map {
        JSONObject().put("title", it).put("url", it).put("content", "c")
    })).toString()

    @Test
    fun buscadores_cascadaHastaDiez() {
        val fuentes = listOf(
            Buscadores.Conf("searxng", true, url = "https://s.example"),
            Buscadores.Conf("brave", true, clave = "k"),
            Buscadores.Conf("tavily", true, clave = "k"),
            Buscadores.Conf("wikipedia", true),
        )
        // Records each URL the fake transport receives, in call order.
        val pedidas = mutableListOf<String>()
        val r = Buscadores.buscar("q", fuentes, Buscadores.Idioma("es", null), { p, _ ->
            pedidas += p.url
            when {
                // The first engine returns three URLs, one of which differs only by a fragment.
                // Brave fails with code -1, and any other engine returns twelve.
                p.url.startsWith("https://s.example") ->
                    Buscadores.Resp(200, resultados("https://a.example/1", "https://a.example/1#x", "https://a.example/2"))
                p.url.contains("brave") -> Buscadores.Resp(-1, "", "caída")
                else -> Buscadores.Resp(200, resultados(*(1..12).map { "https://t.example/$it" }.toTypedArray()))
            }
        })
        val urls = r.getJSONArray("results").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("url") } }
        // The fragment duplicate is dropped, leaving 2 results; Tavily then supplies 8 more to
        // reach 10.
        assertEquals(10, urls.size)
        assertEquals(listOf("https://a.example/1", "https://a.example/2", "https://t.example/1"), urls.take(3))
        // A failed engine is reported as a [name, message] pair.
        assertEquals("""[["brave","caída"]]""", r.getJSONArray("unresponsive_engines").toString())
        assertEquals(3, pedidas.size) // wikipedia is never asked: ten were already there
        assertTrue(pedidas[2].startsWith("https://api.tavily.com"))
    }

    @Test
    fun actualizacion_analizarYCuandoComprobar() {
        val bien = JSONObject().put("version_code", 3).put("version", "1.2").put("url", "https://x.example/a.apk")
            .put("bytes", 10).put("sha256", "f".repeat(64))
        val (info, motivo) = Actualizacion.analizar(bien.toString())
        assertEquals(3, info!!.versionCode)
        assertNull(motivo)
        assertTrue(Actualizacion.analizar("no").second!!.startsWith("version.json ilegible"))
        // Each case breaks one field of a copy of bien and expects null info with that reason; the
        // string "10" and uppercase hex are both rejected.
        for ((k, v, porque) in listOf(
            Triple("version_code", 0, "version_code no válido"), Triple("version", " ", "falta version"),
            Triple("url", "ftp://x.example/a", "url no válida"), Triple("bytes", "10", "bytes no válido"),
            Triple("sha256", "F".repeat(64), "sha256 no válido"),
        )) assertEquals(null to porque, Actualizacion.analizar(JSONObject(bien.toString()).put(k, v).toString()))

        val dia = Actualizacion.DIA_MS
        // The first argument is the last check and the second is now. Never checked (0) is always
        // due, as is a now earlier than the last check. Within one day it is not due, and a full
        // day later it is.
        assertTrue(Actualizacion.tocaComprobar(0, 5))
        assertTrue(Actualizacion.tocaComprobar(10 * dia, 9 * dia)) // the clock went back
        assertFalse(Actualizacion.tocaComprobar(10 * dia, 10 * dia + 1))
        assertTrue(Actualizacion.tocaComprobar(10 * dia, 11 * dia))
        // The last path segment becomes version.json and the query string is dropped.
        assertEquals("https://h.example/ai/version.json", Actualizacion.urlDesdeCatalogo("https://h.example/ai/catalogo.json?v=2"))
    }
}
