package tech.dorravik.gstalk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Client for the REST API, holding a single access-token slot and the stored session.
 */
class Api {
    val http = OkHttpClient()
    private val prefs = Prefs.getInstance()

    @Volatile var accessToken: String? = null
        private set

    /** Serializes refresh attempts. */
    private val refreshLock = Mutex()

    private suspend fun refreshSession(failedToken: String?): Boolean = refreshLock.withLock {
        // Under the lock, a token that differs from the failed one means another caller already
        // refreshed, so it is reused without a second network call.
        if (accessToken != failedToken && !accessToken.isNullOrEmpty()) return@withLock true
        val stored = prefs.refreshToken ?: return@withLock false
        val response = try {
            val body = JSONObject().put("refresh_token", stored).put("device_label", "Android")
            // execute() blocks, so the call runs on the IO dispatcher.
            withContext(Dispatchers.IO) { http.newCall(build("POST", "/v1/auth/refresh", body, false)).execute() }
        } catch (_: Exception) {
            return@withLock false
        }
        try {
            response.use {
                if (!it.isSuccessful) return@withLock false
                val parsed = JSONObject(it.body?.string().orEmpty())
                val token = str(parsed, "access_token") ?: return@withLock false
                accessToken = token
                // The server may omit a new refresh token; the stored one is then kept.
                prefs.saveSession(token, str(parsed, "refresh_token") ?: stored)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    // --- Account ---

    suspend fun register(email: String, username: String, password: String): Profile {
        val body = JSONObject().put("email", email).put("username", username).put("password", password)
        return Profile.from(obj("POST", "/v1/accounts", body))
    }

    suspend fun login(email: String, password: String, remember: Boolean) {
        val body = JSONObject().put("email", email).put("password", password)
            .put("remember", remember).put("device_label", "Android")
        val response = obj("POST", "/v1/auth/login", body)
        val token = str(response, "access_token") ?: throw ApiException(500, "Token de acesso ausente.")
        accessToken = token
        // A refresh token is persisted only when remember is true, so the session cannot be
        // resumed later.
        prefs.saveSession(token, if (remember) str(response, "refresh_token") else null)
    }

    suspend fun resumeSession(): Boolean {
        // Without a stored refresh token no session is resumed, even if an access token is stored.
        if (prefs.refreshToken == null) return false
        // Reuses the stored access token; a refresh only happens when none is stored.
        accessToken = prefs.accessToken
        return if (refreshSession(null)) true else {
            accessToken = null
            false
        }
    }

    suspend fun logout() {
        // Server-side logout failures are ignored; the local session is always cleared afterwards.
        prefs.refreshToken?.takeIf { it.isNotBlank() }?.let { refresh ->
            try { send("POST", "/v1/auth/logout", JSONObject().put("refresh_token", refresh)) } catch (_: Exception) {}
        }
        accessToken = null
        prefs.saveSession(null, null)
    }

    // --- Auth / password ---

    suspend fun forgotPassword(email: String): String {
        val response = obj("POST", "/v1/auth/forgot-password", JSONObject().put("email", email))
        return str(response, "message") ?: "Solicitação enviada."
    }

    suspend fun changePassword(current: String, newPassword: String) {
        val body = JSONObject().put("current_password", current).put("new_password", newPassword)
        val response = obj("POST", "/v1/auth/change-password", body)
        str(response, "access_token")?.let {
            accessToken = it
            // Keeps the existing refresh token when the response carries none.
            prefs.saveSession(it, str(response, "refresh_token") ?: prefs.refreshToken)
        }
    }

    // --- Me ---

    suspend fun me(): Profile = Profile.from(obj("GET", "/v1/me"))

}
