package group.nakrul.chatwith

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

class RedTest : ConPrincipal() {
    private val server = MockWebServer()

    @Before
    fun servir() {
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        cw.guardarAjustes(JSONObject().put("catalogo_url", server.url("/cat/catalogo.json").toString()).toString())
    }

    @After
    fun parar() = server.shutdown()

    private fun zip(vararg ficheros: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> ficheros.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }.toByteArray()

    private fun paqueteZip(id: String) = zip("manifiesto.json" to manifiesto(id).toString(), "modelo.gguf" to "pesos")

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun variante(id: String, url: String, bytes: Int, sha: String, ram: Double = 0.0, instalado: Long = 100) =
        JSONObject().put("id", id).put("url", url).put("bytes", bytes).put("sha256", sha)
            .put("bytes_instalado", instalado).put("ram_uso_gib", ram).put("ram_recomendada_gib", ram)

    private fun personaje(id: String, vararg variantes: JSONObject, appMinima: Int = 1) = JSONObject()
        .put("id", id).put("nombre", "N $id").put("descripcion", JSONObject().put("es", "d")).put("idioma", "es")
        .put("app_minima", JSONObject().put("version_code", appMinima)).put("variantes", JSONArray(variantes.toList()))

    /** Serves a catalogue and has the bridge load it. */
    private fun catalogo(vararg personajes: JSONObject): JSONObject {
        server.enqueue(MockResponse().setBody(JSONObject().put("formato", 1).put("personajes", JSONArray(personajes.toList())).toString()))
        cw.catalogo(90)
        return fin(90)
    }

    @Test
    fun peticionYCuerpo() {
        server.enqueue(MockResponse().setBody("hola").addHeader("X-Uno", "1"))
        cw.peticion(1, server.url("/a").toString(), """{"Accept":"text/plain"}""", 5000, 1000)
        val r = fin(1)
        assertEquals(200, r.getInt("status"))
        assertEquals("1", r.getJSONObject("headers").getString("x-uno"))
        assertEquals("text/plain", server.takeRequest().getHeader("Accept"))
        assertEquals("hola", String(Base64.decode(cw.cuerpo(1), Base64.NO_WRAP)))
        assertEquals("", cw.cuerpo(1))
        cw.peticion(2, "no es url", "{}", 5000, 1000)
        assertEquals("ERR_INVALID_URL", fin(2).getString("codigo"))
    }

    private fun searxng(n: Int) = MockResponse().setBody(JSONObject().put("results", JSONArray((1..n).map {
        JSONObject().put("title", "t$it").put("url", "https://r.example/$it").put("content", "c")
    })).toString())

    @Test
    fun buscaYPruebaUnaFuente() {
        val url = server.url("").toString().trimEnd('/')
        cw.guardarAjustes(JSONObject().put("searxng", url).toString())
        server.enqueue(searxng(12))
        cw.buscar(1, "gatos")
        assertEquals(200, fin(1).getInt("status"))
        val todo = JSONObject(String(Base64.decode(cw.cuerpo(1), Base64.NO_WRAP)))
        assertEquals(10, todo.getJSONArray("results").length())
        assertEquals(1, server.requestCount) // ten from the first source: the cascade stops there
        assertTrue(server.takeRequest().path!!.startsWith("/search?q="))

        server.enqueue(searxng(5))
        cw.probarFuente(2, JSONObject().put("id", "searxng").put("url", url).toString(), "movil")
        val p = fin(2)
        assertTrue(p.isNull("motivo"))
        assertEquals(3, p.getJSONArray("titulos").length())
    }

    @Test
    fun bajaElCatalogo() {
        val bien = personaje("ana", variante("peq", "https://x.example/p.zip", 10, "a".repeat(64)),
            variante("grande", "https://x.example/g.zip", 20, "b".repeat(64), ram = 1e6))
        val r = catalogo(bien, personaje("vieja", variante("v", "https://x.example/v.zip", 1, "c".repeat(64)), appMinima = 99),
            personaje("rota", variante("v", "https://x.example/r.zip", 1, "corto")))
        val ps = r.getJSONArray("personajes")
        assertEquals(2, ps.length())
        assertEquals("peq", ps.getJSONObject(0).getString("recomendada"))
        assertTrue(ps.getJSONObject(0).getBoolean("cabe"))
        assertTrue(ps.getJSONObject(1).getBoolean("app_vieja"))
        assertTrue(r.getJSONArray("errores").getString(0).startsWith("rota: variante v: sha256"))
        assertEquals(server.url("/cat/catalogo.json").toString(), r.getString("url"))

        server.enqueue(MockResponse().setResponseCode(404))
        cw.catalogo(2)
        val e = fin(2)
        assertTrue(e.getString("error").contains("HTTP 404"))
        assertTrue(e.getString("url").endsWith("/cat/catalogo.json"))
    }

    private fun esperarDescarga(estado: String) = hastaQue { JSONObject(cw.estadoDescarga()).getString("estado") == estado }

    @Test
    fun bajaEInstalaUnPersonaje() {
        val z = paqueteZip("ana")
        catalogo(personaje("ana", variante("v1", server.url("/ana.zip").toString(), z.size, sha(z))),
            personaje("beto", variante("v1", server.url("/beto.zip").toString(), z.size, "0".repeat(64))))
        server.enqueue(MockResponse().setBody(okio.Buffer().write(z)))
        cw.descargar("beto", "v1", true)
        esperarDescarga("error")
        assertTrue(JSONObject(cw.estadoDescarga()).getString("error").contains("sha256"))
        cw.instalarDescarga(1)
        assertTrue(fin(1).has("error"))
        assertFalse(File(raiz, "beto").exists())

        server.enqueue(MockResponse().setBody(okio.Buffer().write(z)))
        assertTrue(JSONObject(cw.descargar("ana", "v1", true)).getBoolean("ok"))
        esperarDescarga("lista")
        control.destroy(); arrancar() // the app restarts: the ready download is kept
        assertEquals("ana", JSONObject(cw.estadoDescarga()).getString("personaje"))
        cw.instalarDescarga(2)
        assertEquals("ana", fin(2).getString("id"))
        assertEquals("ana", JSONArray(cw.personajes()).getJSONObject(0).getString("dir"))
        server.takeRequest(); server.takeRequest()
        assertTrue(server.takeRequest(1, TimeUnit.SECONDS)!!.getHeader("User-Agent")!!.startsWith("ChatWith/"))
    }

    @Test
    fun descargasRechazadas() {
        val z = paqueteZip("ana")
        catalogo(personaje("ana", variante("v1", server.url("/ana.zip").toString(), z.size, sha(z))),
            personaje("enorme", variante("v1", server.url("/e.zip").toString(), 1, "0".repeat(64), instalado = Long.MAX_VALUE / 2)))
        assertEquals("espacio", JSONObject(cw.descargar("enorme", "v1", true)).getString("motivo"))

        val cm = control.get().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setDefaultNetworkActive(true)
        assertEquals("datos", JSONObject(cw.descargar("ana", "v1", false)).getString("motivo"))

        server.enqueue(MockResponse().setBody(okio.Buffer().write(z)).setBodyDelay(5, TimeUnit.SECONDS))
        cw.descargar("ana", "v1", true)
        assertEquals("en_curso", JSONObject(cw.descargar("ana", "v1", true)).getString("motivo"))
        cw.cancelarDescarga()
        assertEquals("cancelada", JSONObject(cw.estadoDescarga()).getString("estado"))

        val fuera = File.createTempFile("fuera", ".zip").apply { writeBytes(zip("../../escapa.txt" to "x")) }
        assertTrue(Descargas.instalarZip(fuera, raiz, null).getString("error").contains("escapa"))
        assertFalse(File(raiz.parentFile, "escapa.txt").exists())
    }

    @Test
    fun importaUnPaqueteDesdeArchivo() {
        val z = File.createTempFile("importado", ".zip").apply { writeBytes(paqueteZip("carla")) }
        cw.importarPaquete()
        val pedido = shadowOf(control.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.action)
        shadowOf(control.get()).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(z)))
        hastaQue { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("ok: carla", ShadowToast.getTextOfLatestToast())
        assertTrue(File(raiz, "carla/manifiesto.json").isFile)
    }

    @Test
    fun actualizaLaApp() {
        val apk = "apk nueva".toByteArray()
        server.enqueue(MockResponse().setBody(JSONObject().put("version_code", 2).put("version", "2.0")
            .put("url", server.url("/app.apk").toString()).put("bytes", apk.size).put("sha256", sha(apk)).toString()))
        cw.comprobarActualizacion(1, true)
        assertTrue(fin(1).getBoolean("nueva"))
        assertEquals("/cat/version.json", server.takeRequest().path)

        server.enqueue(MockResponse().setBody(okio.Buffer().write(apk)))
        assertTrue(JSONObject(cw.actualizar()).getBoolean("ok"))
        hastaQue { JSONObject(cw.estadoActualizacion()).getString("estado") == "lista" }
        cw.instalarActualizacion(2)
        assertEquals("permiso", fin(2).getString("motivo"))

        shadowOf(control.get().packageManager).setCanRequestPackageInstalls(true)
        cw.instalarActualizacion(3)
        assertTrue(fin(3).getBoolean("ok"))
        val instalador = shadowOf(control.get()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertEquals("content", instalador.data!!.scheme)
        assertEquals("apk nueva", control.get().contentResolver.openInputStream(instalador.data!!)!!.reader().readText())

        cw.comprobarActualizacion(4, false)
        assertTrue(fin(4).getBoolean("cache"))
        assertEquals(2, server.requestCount)
    }
}
