package group.nakrul.chatwith

import java.io.File

/** Puente de bajo nivel al motor nativo. */
object Motor {
    // The library loads on first access to Motor, before any native call can run.
    init {
        System.loadLibrary("chatwith")
    }

    /**
     * Volatile lets reads outside the lock see the flag, and the synchronized iniciar runs the
     * native setup only once.
     */
    @Volatile
    private var iniciado = false

    data class Resultado(val motivo: String, val tokensMensaje: Long, val tokensGenerados: Long, val msMensaje: Long, val msGeneracion: Long)

    interface Oyente {
        /** Un trozo de texto UTF-8 nuevo. */
        fun alTrozo(bytes: ByteArray)
    }

    @Synchronized
    fun iniciar(dirLibs: String) {
        if (!iniciado) { iniciarNativo(dirLibs); iniciado = true }
    }

    /** Cadena con la información del sistema que da el motor nativo. */
    fun infoSistema(): String = infoSistemaNativo()

    /** Carga un modelo y devuelve su handle. `soloVocab=true` pide cargar solo
        el vocabulario; `nCtx` e `hilos` se pasan tal cual al motor nativo. */
    fun cargar(ruta: File, soloVocab: Boolean, nCtx: Int, hilos: Int): Long =
        cargarNativo(ruta.absolutePath, soloVocab, nCtx, hilos)

    fun liberar(h: Long) {
        // A handle of 0 is skipped, so calling liberar(0) is harmless.
        if (h != 0L) liberarNativo(h)
    }

    /** Tokens de `texto`, pasado al motor en UTF-8. */
    fun tokenizar(h: Long, texto: String): IntArray =
        tokenizarNativo(h, texto.toByteArray(Charsets.UTF_8))

    /** Pide cancelar la generación en curso. */
    fun detener() = detenerNativo()

    /** Genera a partir de `ids`, mandando los trozos a `oyente`. El primer valor
        devuelto por el motor es el código del motivo de parada; los demás, los
        contadores de tokens y tiempos. */
    fun generar(h: Long, ids: IntArray, topK: Int, topP: Float, temp: Float,
                semilla: Int, maxTokens: Int, eos: IntArray, oyente: Oyente): Resultado {
        val r = generarNativo(h, ids, topK, topP, temp, semilla, maxTokens, eos, oyente)
        // Only codes 0, 1, 2 and 4 have names; any other code becomes "error".
        val motivo = when (r[0].toInt()) {
            0 -> "eos"; 1 -> "tope"; 2 -> "detenido"; 4 -> "sin_contexto"; else -> "error"
        }
        // The returned array must hold at least five values: message tokens, generated tokens,
        // message ms and generation ms follow the code.
        return Resultado(motivo, r[1], r[2], r[3], r[4])
    }

    // firmas nativas
    private external fun iniciarNativo(dirLibs: String)
    private external fun infoSistemaNativo(): String
    private external fun cargarNativo(ruta: String, soloVocab: Boolean, nCtx: Int, hilos: Int): Long
    private external fun liberarNativo(h: Long)
    private external fun tokenizarNativo(h: Long, texto: ByteArray): IntArray
    private external fun detenerNativo()
    private external fun generarNativo(h: Long, ids: IntArray, topK: Int, topP: Float,
        temp: Float, semilla: Int, maxTokens: Int, eos: IntArray, oyente: Oyente): LongArray
}
