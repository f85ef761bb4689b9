/*
 * Keeps the app's settings as typed properties over one private SharedPreferences file. Each
 * getter supplies a default, and each setter writes asynchronously with apply(). A few properties
 * clamp values or run a one-time migration on read. The access and refresh tokens are stored only
 * as AES-GCM ciphertext: saveSession encrypts them through encrypt, the getters decrypt them, and
 * both paths get the same Keystore key from key(), which creates it on first use.
 */
package tech.dorravik.gstalk

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Preferências genéricas em SharedPreferences e a sessão (access + refresh)
 * cifrada pela Android Keystore.
 */
class Prefs(context: Context) {
    /**
     * Every property and helper below reads and writes this one file, so two properties sharing a
     * key name would overwrite each other.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("gstalk", Context.MODE_PRIVATE)

    var historyEpoch: String?
        get() = sp.getString("history_epoch", null)
        set(v) = sp.edit().putString("history_epoch", v).apply()

    /** Endereço do servidor (relay). */
    var serverUrl: String
        get() = sp.getString("server_url", "https://api.relay.example") ?: "https://api.relay.example"
        set(v) = sp.edit().putString("server_url", v).apply()

    var theme: String
        get() = sp.getString("appearance_theme", "dark") ?: "dark"
        set(v) = sp.edit().putString("appearance_theme", v).apply()

    /** Dispositivo de áudio preferido para voz. */
    var voiceAudioDevice: String?
        get() = sp.getString("voice_audio_device", null)
        set(v) = sp.edit().putString("voice_audio_device", v).apply()

    // Aparência e acessibilidade.
    var fontScale: Int
        get() = sp.getInt("font_scale", 100).coerceIn(100, 200)
        set(v) = sp.edit().putInt("font_scale", v.coerceIn(100, 200)).apply()

    var textSpacing: Boolean
        get() = sp.getBoolean("text_spacing", false)
        set(v) = sp.edit().putBoolean("text_spacing", v).apply()

    var ultraFocus: Boolean
        get() = sp.getBoolean("ultra_focus", true)
        set(v) = sp.edit().putBoolean("ultra_focus", v).apply()

    var reducedMotion: Boolean
        get() = sp.getBoolean("reduced_motion", true)
        set(v) = sp.edit().putBoolean("reduced_motion", v).apply()

    var speechEnabled: Boolean
        get() = sp.getBoolean("integrated_speech", false)
        set(v) = sp.edit().putBoolean("integrated_speech", v).apply()

    /** Anunciar a barra de espaço. Padrão desligado. */
    var speakSpace: Boolean
        get() = sp.getBoolean("speak_space", false)
        set(v) = sp.edit().putBoolean("speak_space", v).apply()

    var lastEmail: String?
        get() = sp.getString("last_email", null)
        set(v) = sp.edit().putString("last_email", v).apply()

    var rememberLogin: Boolean
        get() = sp.getBoolean("remember", true)
        set(v) = sp.edit().putBoolean("remember", v).apply()

    var earconsEnabled: Boolean
        get() = sp.getBoolean("earcons", true)
        set(v) = sp.edit().putBoolean("earcons", v).apply()

    // Volume dos avisos (0–100). Padrão 70.
    var earconVolume: Int
        get() = sp.getInt("earcon_volume", 70)
        set(v) = sp.edit().putInt("earcon_volume", v.coerceIn(0, 100)).apply()

    // Anúncios por categoria.
    var announceRoomMessages: Boolean
        get() = sp.getBoolean("announce_room", true)
        set(v) = sp.edit().putBoolean("announce_room", v).apply()

    var announceConnections: Boolean
        get() = sp.getBoolean("announce_connections", true)
        set(v) = sp.edit().putBoolean("announce_connections", v).apply()

    var announcePrivateMessages: Boolean
        get() = sp.getBoolean("announce_private", true)
        set(v) = sp.edit().putBoolean("announce_private", v).apply()

    // Privacidade — ignorar silêncio (ligado por padrão).
    var ignoreSilence: Boolean
        get() = sp.getBoolean("ignore_silence", true)
        set(v) = sp.edit().putBoolean("ignore_silence", v).apply()

    // Transmissão do microfone. O padrão é 128 kbps; a migração grava esse
    // valor uma vez, mesmo sobre um bitrate já salvo.
    var bitrate: Int
        get() {
            // The first read, with the flag missing, overwrites any stored bitrate with 128 and
            // sets the flag. The setter also sets the flag, so a value the user chose before that
            // first read survives it.
            if (!sp.getBoolean("qualidade_128_aplicada", false)) {
                sp.edit()
                    .putInt("bitrate", 128)
                    .putBoolean("qualidade_128_aplicada", true)
                    .apply()
            }
            // apply() updates the in-memory map at once, so this read already sees the 128 just
            // written.
            return sp.getInt("bitrate", 128)
        }
        set(v) = sp.edit()
            .putInt("bitrate", v)
            .putBoolean("qualidade_128_aplicada", true)
            .apply()

    // Nome dado por slot de efeito (chave efeito_nome_<N>).
    fun effectName(slot: Int): String? = sp.getString("efeito_nome_$slot", null)

    fun setEffectName(slot: Int, name: String?) {
        val e = sp.edit()
        // Passing null deletes the slot's key, so effectName returns null for that slot again.
        if (name == null) e.remove("efeito_nome_$slot") else e.putString("efeito_nome_$slot", name)
        e.apply()
    }

    // Música da sala silenciada. O valor fica só neste aparelho.
    var roomMusicMuted: Boolean
        get() = sp.getBoolean("music_muted", false)
        set(v) = sp.edit().putBoolean("music_muted", v).apply()

    // ----- Sessão cifrada pela Keystore (access + refresh) -----

    var accessToken: String?
        get() = decrypt(sp.getString("access", null))
        /**
         * The setter is private, so tokens are written only through saveSession. encrypt returns
         * null for a null or empty token, and putString with null removes the key, which clears
         * the stored value.
         */
        private set(v) = sp.edit().putString("access", encrypt(v)).apply()

    var refreshToken: String?
        get() = decrypt(sp.getString("refresh", null))
        private set(v) = sp.edit().putString("refresh", encrypt(v)).apply()

    /**
     * The two tokens are written by separate apply() calls; passing null for both clears the
     * session.
     */
    fun saveSession(access: String?, refresh: String?) {
        accessToken = access
        refreshToken = refresh
    }

    // ----- Cifra AES-GCM com chave na Android Keystore -----

    private fun key(): SecretKey {
        // The AndroidKeyStore must be loaded with a null parameter before any alias can be
        // queried.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Reuses the key under this alias when one exists. A new key is generated only when the
        // lookup yields no SecretKey, and generation stores it under the same alias so later calls
        // find it.
        return (ks.getKey("gstalk-sessao", null) as? SecretKey) ?: run {
            val kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
            )
            // The key is restricted to GCM without padding and to encrypt/decrypt, matching the
            // "AES/GCM/NoPadding" transformation used below.
            kg.init(
                KeyGenParameterSpec.Builder(
                    "gstalk-sessao",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            kg.generateKey()
        }
    }

    // Formato: base64(iv) + ":" + base64(texto cifrado).
    private fun encrypt(value: String?): String? {
        if (value.isNullOrEmpty()) return null
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is supplied, so the cipher generates a fresh one on each call. It is read back
            // from c.iv and stored beside the ciphertext, because decryption needs it.
            c.init(Cipher.ENCRYPT_MODE, key())
            // toByteArray here and String(bytes) in decrypt both use UTF-8, so the text
            // round-trips; the GCM tag is appended to ct.
            val ct = c.doFinal(value.toByteArray())
            Base64.encodeToString(c.iv, Base64.NO_WRAP) + ":" +
                Base64.encodeToString(ct, Base64.NO_WRAP)
        } catch (e: Exception) { null }
    }

    private fun decrypt(value: String?): String? {
        if (value.isNullOrEmpty()) return null
        return try {
            // Base64 output contains no colon, so a well-formed value splits into exactly two
            // parts. A value without a colon makes the destructuring throw, and the catch turns
            // that into null.
            val (ivB64, ctB64) = value.split(":")
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length must match the one produced at encryption. A wrong key or
            // altered ciphertext makes doFinal throw, and the getter then returns null.
            c.init(
                Cipher.DECRYPT_MODE, key(),
                GCMParameterSpec(128, Base64.decode(ivB64, Base64.NO_WRAP))
            )
            String(c.doFinal(Base64.decode(ctB64, Base64.NO_WRAP)))
        } catch (e: Exception) { null }
    }
}
