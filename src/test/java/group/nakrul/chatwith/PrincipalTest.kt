package group.nakrul.chatwith

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrincipalTest : ConPrincipal() {
    @Test
    fun j1_laPaginaAbreConElPuente() {
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        paquete("ana")
        val lista = JSONArray(cw.personajes())
        assertEquals("ana", lista.getJSONObject(0).getJSONObject("manifiesto").getString("id"))
    }
}
