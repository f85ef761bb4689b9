package tech.dorravik.gstalk

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP do GS Talk (OkHttp), com parsing manual em org.json.
 */
class Api(
    private val prefs: Prefs,
    baseUrl: String = "https://api.relay.example",
    client: OkHttpClient? = null
) {
    /**
     * The trim keeps base + "/v1/..." from producing "//".
     */
    private val base = baseUrl.trimEnd('/')
    private val json = "application/json; charset=utf-8".toMediaType()

    private val http = client ?: OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // Cliente com readTimeout um pouco maior, para streams.
    private val streamHttp = http.newBuilder()
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    // Cliente para pedidos demorados (readTimeout longo).
    private val longHttp = http.newBuilder()
        .readTimeout(130, TimeUnit.SECONDS)
        .build()

    private val refreshLock = Mutex()

    // Sem timeout de leitura/escrita (0 = sem limite), para transferências de ficheiros.
    private val fileHttp = http.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.SECONDS)
        .build()

    // Token de acesso da sessão, em memória.
    @Volatile
    var accessToken: String? = null

    val isAuthenticated get() = !accessToken.isNullOrEmpty()

    /** Callback global: o relay exigiu update obrigatório (HTTP 426).
     *  Parâmetro = última versão informada pelo servidor (ou null, se não veio). */
    var onUpdateRequired: ((String?) -> Unit)? = null

    /** Callback global: a conta foi desativada (HTTP 401 + X-GSTalk-Removed).
     *  Parâmetro = mensagem. */
    var onAccountRemoved: ((String) -> Unit)? = null

    /** Callback global: HTTP 401 fora de /v1/auth/ sem que a sessão pudesse ser renovada. */
    var onSessionExpired: (() -> Unit)? = null

    private var lastHistoryEpoch: String? = null

    /**
     * URLEncoder form-encodes spaces as "+", so "a b" would become "a+b"; switching to %20 gives
     * "a%20b", which also reads correctly in a path.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    private fun build(method: String, path: String, body: JSONObject?, auth: Boolean): Request {
        val b = Request.Builder().url(base + path)
            .header("X-GSTalk-Client-Version", "1.2.1")
            .header("X-GSTalk-Platform", "android")
            .header("Accept", "application/json")
        if (auth) accessToken?.let { b.header("Authorization", "Bearer $it") }
        val req = body?.let { it.toString().toRequestBody(json) }
            ?: if (method == "GET" || method == "DELETE") null else "".toRequestBody(json)
        return b.method(method, req).build()
    }

    /** Extrai mensagem amigável do corpo de erro ({"detail": ...}). */
    private fun errorMessage(code: Int, text: String): String {
        try {
            val d = JSONObject(text).opt("detail")
            when (d) {
                is String -> if (d.isNotBlank()) return d
                is JSONArray -> if (d.length() > 0) {
                    val msg = d.optJSONObject(0)?.optString("msg").orEmpty()
                    if (msg.isNotBlank()) return msg
                }
            }
        } catch (_: Exception) { /* não-JSON */ }
        return when (code) {
            401 -> "Sessão expirada."
            403 -> "Você não tem permissão para isso."
            404 -> "Não encontrado."
            409 -> "Conflito: tente de novo."
            429 -> "Muitas tentativas. Aguarde um pouco."
            else -> "Falha ao comunicar com o servidor ($code)."
        }
    }

    private suspend fun send(
        method: String, path: String, body: JSONObject? = null,
        client: OkHttpClient = http, retry: Boolean = true
    ): String = withContext(Dispatchers.IO) {
        // The token is captured before the call, so the one that got the 401 is what gets passed
        // to the refresh, even if accessToken changes while the request is in flight.
        val sentToken = accessToken
        val resp = try {
            client.newCall(build(method, path, body, auth = true)).execute()
        } catch (e: IOException) {
            // Code 0 marks a network failure with no HTTP status.
            throw ApiException(0, "Sem conexão com o servidor.")
        }
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (r.code == 401) {
                // A removed account is reported before any refresh attempt and is never retried.
                if (r.header("X-GSTalk-Removed") != null) {
                    onAccountRemoved?.invoke(errorMessage(401, text))
                    throw ApiException(401, errorMessage(401, text))
                }
                // Auth routes never trigger a refresh or onSessionExpired, so a failed login or
                // refresh returns a plain 401 error.
                val isAuthCall = path.startsWith("/v1/auth/")   // rota de autenticação
                if (retry && !isAuthCall) {
                    val novo = refreshSession(sentToken)        // renova e refaz UMA vez
                    // The repeat runs with retry = false, so a second 401 cannot start another
                    // refresh; the session is renewed and the request redone at most once.
                    if (novo) return@withContext send(method, path, body, client, retry = false)
                }
                // After this, the 401 still fails below as ApiException(401).
                if (!isAuthCall) onSessionExpired?.invoke()     // sem renovação
            }
            // 426 = update obrigatório: avisa a última versão e falha.
            if (r.code == 426) {
                val latest = try { JSONObject(text).str("latest_version") } catch (_: Exception) { null }
                onUpdateRequired?.invoke(latest)
                throw ApiException(426, errorMessage(426, text))
            }
            if (!r.isSuccessful) throw ApiException(r.code, errorMessage(r.code, text))
            text
        }
    }

    private suspend fun obj(
        method: String, path: String, body: JSONObject? = null,
        client: OkHttpClient = http
    ): JSONObject {
        val t = send(method, path, body, client)
        // A blank or non-object reply yields an empty object instead of a parse error.
        return if (t.isBlank()) JSONObject() else if (t.trim().startsWith("{")) JSONObject(t) else JSONObject()
    }

    private suspend fun arr(
        path: String, client: OkHttpClient = http
    ): JSONArray {
        val t = send("GET", path, client = client)
        return if (t.isBlank()) JSONArray() else if (t.trim().startsWith("[")) JSONArray(t) else JSONArray()
    }

    private suspend fun bytes(path: String): ByteArray = withContext(Dispatchers.IO) {
        val resp = try {
            // This call bypasses send, so 401 and 426 get no refresh or callbacks. Any failure
            // reads as unavailable audio.
            http.newCall(build("GET", path, null, auth = true)).execute()
        } catch (e: IOException) {
            throw ApiException(0, "Sem conexão com o servidor.")
        }
        resp.use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "Áudio indisponível.")
            r.body?.bytes() ?: ByteArray(0)
        }
    }
}
