package group.nakrul.chatwith

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts [Principal] as the host would and reaches its bridge through the WebView. */
@RunWith(RobolectricTestRunner::class)
abstract class ConPrincipal {
    lateinit var control: ActivityController<Principal>
    lateinit var web: WebView
    lateinit var cw: Anfitrion
    lateinit var raiz: File
    /** Every script delivered to the page, in order. */
    val entregas = mutableListOf<String>()
    private var ultima: String? = null

    @Before
    fun arrancar() {
        // On a phone the package manager sets it; here it is the folder of the built stand-in.
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("target/nativo").absolutePath
        control = Robolectric.buildActivity(Principal::class.java).setup()
        web = control.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        cw = shadowOf(web).getJavascriptInterface("__cw") as Anfitrion
        raiz = File(cw.raiz())
    }

    @After
    fun cerrar() = control.destroy().let { }

    /** Runs the UI thread's queue, noting each script it hands to the page. */
    fun recoger() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            // A verb called on the UI thread delivers at once, without a task.
            val js = shadowOf(web).lastEvaluatedJavascript
            if (js != null && js !== ultima) { entregas += js; ultima = js }
        } while (!looper.isIdle && looper.runOneTask().let { true })
    }

    /** The arguments of each delivery to [receptor] (`fin`, `trozo`, `avance`). */
    fun llamadas(receptor: String): List<JSONArray> = entregas
        .filter { it.startsWith("window.__cw&&__cw.$receptor(") }
        .map { JSONArray("[" + it.substringAfter("(").removeSuffix(")") + "]") }

    /** Waits for `fin(id, json)` and returns its JSON. */
    fun fin(id: Int, ms: Long = 10_000): JSONObject {
        val hasta = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < hasta) {
            recoger()
            llamadas("fin").lastOrNull { it.getInt(0) == id }?.let { return JSONObject(it.getString(1)) }
            Thread.sleep(10)
        }
        throw AssertionError("no fin($id) in $ms ms; delivered: $entregas")
    }

    /** Waits until [cond] holds. */
    fun hastaQue(ms: Long = 10_000, cond: () -> Boolean) {
        val hasta = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > hasta) throw AssertionError("timed out")
            recoger(); Thread.sleep(10)
        }
    }

    /** A valid package (per Paquetes.validar) written into [raiz], with its files. */
    fun paquete(id: String, ficheros: Map<String, String> = mapOf("modelo.gguf" to "pesos", "vocab.txt" to "v"),
                cambios: JSONObject.() -> Unit = {}): File {
        val dir = File(raiz, id).apply { mkdirs() }
        ficheros.forEach { (n, t) -> File(dir, n).writeText(t) }
        val man = manifiesto(id).apply(cambios)
        File(dir, "manifiesto.json").writeText(man.toString())
        return dir
    }

    companion object {
        fun manifiesto(id: String): JSONObject = JSONObject("""{"formato":1,"id":"$id","nombre":"N $id",
            "modelo":{"fichero":"modelo.gguf","bytes":5,"sha256":"${"a".repeat(64)}"},
            "tokenizador":{"fichero":"vocab.txt"},
            "plantilla":{"usuario":"U:{contenido}","asistente":"A:{contenido}"},
            "muestreo":{"temperatura":0.7,"max_tokens":64,"eos":[10]},
            "contexto":{"n_ctx":512},"logica":{"fichero":"logica.js","api":1}}""")
    }
}
