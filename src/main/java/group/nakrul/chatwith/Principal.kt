package group.nakrul.chatwith

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

/** La pantalla: una WebView cuya página ve el puente [Anfitrion] como `window.__cw`. */
class Principal : Activity() {
    private lateinit var web: WebView
    private lateinit var anfitrion: Anfitrion
    private lateinit var raiz: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        raiz = File(getExternalFilesDir(null) ?: filesDir, "personajes")
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        anfitrion = Anfitrion(
            this, raiz,
            entregar = { js -> runOnUiThread { web.evaluateJavascript(js, null) } },
            alAbrirEnlace = { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
            alImportar = {
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), IMPORTAR)
            },
        )
        web.addJavascriptInterface(anfitrion, "__cw")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
    }

    /** El zip elegido en el selector se copia a un temporal y se instala como una descarga. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != IMPORTAR || resultCode != RESULT_OK || uri == null) return
        thread(name = "importar") {
            val tmp = File(cacheDir, "importar.zip")
            val r = try {
                contentResolver.openInputStream(uri)!!.use { ins -> tmp.outputStream().use { ins.copyTo(it) } }
                Descargas.instalarZip(tmp, raiz, null)
            } catch (e: Exception) {
                JSONObject().put("error", e.message ?: e.javaClass.simpleName)
            } finally {
                tmp.delete()
            }
            val texto = if (r.optBoolean("ok")) "ok: ${r.optString("id")}" else r.optString("error")
            runOnUiThread { Toast.makeText(this, texto, Toast.LENGTH_LONG).show() }
        }
    }

    override fun onDestroy() {
        anfitrion.liberarTodo()
        web.destroy()
        super.onDestroy()
    }

    private companion object {
        const val IMPORTAR = 1
    }
}
