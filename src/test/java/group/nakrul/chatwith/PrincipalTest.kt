package group.nakrul.chatwith

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrincipalTest : ConPrincipal() {
    @Test
    fun laPaginaAbreConElPuente() {
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        paquete("ana")
        val lista = JSONArray(cw.personajes())
        assertEquals("ana", lista.getJSONObject(0).getJSONObject("manifiesto").getString("id"))
    }

    @Test
    fun listaSanosYRotosYActiva() {
        paquete("ana")
        File(raiz, "rota").mkdirs()
        File(raiz, "rota/manifiesto.json").writeText("""{"formato":2}""")
        val lista = JSONArray(cw.personajes())
        assertEquals(2, lista.length())
        assertTrue(lista.getJSONObject(0).has("estado"))
        assertTrue(lista.getJSONObject(1).getJSONArray("errores").toString().contains("formato"))

        val a = JSONObject(cw.activar("ana"))
        assertEquals("N ana", a.getJSONObject("manifiesto").getString("nombre"))
        assertTrue(a.getJSONObject("estado").has("modelosListos"))
        assertTrue(JSONObject(cw.activar("nadie")).getString("error").contains("nadie"))
    }

    @Test
    fun leeSoloDentroDelPaquete() {
        paquete("ana"); paquete("beto")
        cw.activar("ana")
        assertTrue(cw.existe("modelo.gguf"))
        assertEquals("pesos", cw.leerTexto("modelo.gguf"))
        assertNull(cw.leerTexto("../beto/modelo.gguf"))
        assertNull(cw.leerTexto(File(raiz, "ana/modelo.gguf").absolutePath))
        assertFalse(cw.existe("../beto/modelo.gguf"))
    }

    @Test
    fun verificaYRecuerdaLoBueno() {
        val bueno = Verificador.sha256(File(paquete("ana"), "modelo.gguf"))
        File(raiz, "ana/manifiesto.json").writeText(manifiesto("ana").apply {
            getJSONObject("modelo").put("sha256", bueno)
            getJSONObject("tokenizador").put("sha256", "0".repeat(64))
        }.toString())
        cw.activar("ana")
        cw.verificar(1)
        val r = fin(1)
        assertTrue(r.getJSONObject("modelo.gguf").getBoolean("ok"))
        assertFalse(r.getJSONObject("vocab.txt").getBoolean("ok"))
        assertEquals("modelo.gguf", llamadas("avance").first().getString(0))
        val verificados = JSONObject(cw.activar("ana")).getJSONObject("verificados")
        assertEquals(bueno, verificados.getString("modelo.gguf"))
        assertFalse(verificados.has("vocab.txt"))
    }

    @Test
    fun cuentaYTokenizaConElTokenizador() {
        paquete("ana")
        paquete("sin") { remove("tokenizador") }
        cw.activar("ana")
        assertEquals("[4,2]", cw.contar("""["hola","ñu"]"""))
        assertEquals("[104,233]", cw.tokenizar("hé"))
        cw.activar("sin")
        assertEquals("", cw.contar("""["hola"]"""))
        assertEquals("[]", cw.tokenizar("hola"))
    }

    @Test
    fun infoDelSistema() {
        val info = JSONObject(cw.infoSistema())
        assertTrue(info.getString("llama").contains("stand-in"))
        assertEquals(raiz.absolutePath, info.getString("raiz"))
    }

    @Test
    fun cargaYDescargaElModelo() {
        paquete("sin") { remove("tokenizador") }
        paquete("hueco", mapOf("vocab.txt" to "v"))
        cw.activar("sin")
        cw.cargarModelo(1)
        assertTrue(fin(1).getBoolean("ok"))
        assertEquals("[97]", cw.tokenizar("a")) // through the loaded model
        cw.descargarModelo()
        cw.generar(2, "a", "{}")
        assertEquals("no hay modelo cargado", fin(2).getString("error"))
        cw.activar("hueco")
        cw.cargarModelo(3)
        assertTrue(fin(3).getString("error").contains("modelo.gguf"))
    }

    @Test
    fun generaPorTrozosHastaElTope() {
        paquete("ana")
        cw.activar("ana")
        cw.cargarModelo(1)
        fin(1)
        cw.generar(2, "hola mundo", """{"max_tokens":4,"semilla":7,"eos":[]}""")
        val r = fin(2)
        assertEquals("hola", llamadas("trozo").filter { it.getInt(0) == 2 }.joinToString("") { it.getString(1) })
        assertEquals("tope", r.getString("motivo"))
        assertEquals(10, r.getInt("tokensMensaje"))
        assertEquals(4, r.getInt("tokensGenerados"))
        assertEquals(7, r.getInt("semilla"))
    }

    @Test
    fun lupaYFuentes() {
        assertTrue(cw.lupaPorDefecto())
        assertTrue(cw.lupa("ana", true))
        assertFalse(cw.lupa("ana", false))
        cw.guardarLupa("ana", false)
        assertFalse(cw.lupa("ana", true))
        val ids = JSONArray(cw.catalogoBuscadores()).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
        assertTrue(ids.containsAll(listOf("searxng", "tavily", "wikipedia")))
        assertEquals(Locale.getDefault().toLanguageTag(), cw.idiomaMovil())
    }

    @Test
    fun guardaLosAjustes() {
        val defecto = JSONObject(cw.ajustes())
        assertEquals("personaje", defecto.getString("idioma_busqueda"))
        assertTrue(defecto.getInt("hilos") in 2..4)
        try {
            cw.guardarAjustes("[1]"); fail()
        } catch (_: JSONException) {
        }
        assertEquals(defecto.toString(), cw.ajustes())
        cw.guardarAjustes("""{"hilos":3}""")
        assertEquals(3, JSONObject(cw.ajustes()).getInt("hilos"))
    }

    @Test
    fun redEnlacesYPortapapeles() {
        val red = JSONObject(cw.red())
        assertTrue(red.has("conectado") && red.has("medida"))

        cw.abrirEnlace("https://ejemplo.example/a")
        val abierto = shadowOf(control.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("https://ejemplo.example/a", abierto.dataString)
        cw.abrirEnlace("javascript:alert(1)")
        assertNull(shadowOf(control.get()).nextStartedActivity)

        cw.copiar("hola")
        val cm = control.get().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hola", cm.primaryClip!!.getItemAt(0).text.toString())
    }
}
