/*
 * Lets the signed-in user pick an image and upload it as a profile photo, and shows another
 * profile's photo in a dialog. In choose, the picked file is encoded off the main thread by
 * encode, which shrinks it and re-compresses it as JPEG within MAX_BYTES. The result is then
 * uploaded, and Core.me is replaced with the server's profile. The account id is checked before
 * and after the upload, so a result from a previous account is dropped.
 */
package tech.dorravik.gstalk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProfilePhotos {
  /**
   * Upper size limit for an uploaded JPEG: 512 * 1024 = 524288 bytes.
   */
  const val MAX_BYTES = 512 * 1024

  fun choose(act: MainActivity) {
    act.pickFile(arrayOf("image/jpeg", "image/png", "image/webp"), optional = true) { uri, _, _, _ ->
      act.lifecycleScopeLaunch {
        // With no signed-in profile, the picked file is ignored and nothing is uploaded.
        val id = Core.me.value?.id ?: return@lifecycleScopeLaunch
        try {
          val bytes = withContext(Dispatchers.IO) { encode(act, uri) }
          // The signed-in account may have changed while the photo was being encoded.
          if (Core.me.value?.id != id) return@lifecycleScopeLaunch
          val updated = Core.api.uploadPhoto("image/jpeg", bytes)
          // Checked again after the network call, so a response that arrives after an account
          // switch never overwrites the new account's profile.
          if (Core.me.value?.id == id) {
            Core.me.value = updated
            Core.say("Foto de perfil atualizada.", true)
          }
        } catch (e: Exception) {
          Core.say("Não foi possível atualizar a foto: ${e.message}", true)
        }
      }
    }
  }

  fun show(act: MainActivity, person: Profile) {
    act.lifecycleScopeLaunch {
      try {
        val bytes = Core.api.photoBytes(person.id)
        val bitmap = withContext(Dispatchers.IO) {
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } ?: throw IllegalArgumentException("Foto indisponível.")
        val content = ImageView(act).apply {
          setImageBitmap(bitmap)
          adjustViewBounds = true
          contentDescription = "Foto de perfil de ${person.label}"
          minimumHeight = Ui.dp(act, 180)
        }
        val dialog = MaterialAlertDialogBuilder(act)
          .setTitle("Foto de ${person.label}")
          .setView(content)
          .setPositiveButton("Fechar", null)
          .show()
        Appearance.dialog(dialog)
        // The drawable is cleared before recycling so the ImageView never draws a recycled bitmap.
        dialog.setOnDismissListener {
          content.setImageDrawable(null)
          bitmap.recycle()
        }
      } catch (e: Exception) {
        Core.say("Não foi possível abrir a foto: ${e.message}", true)
      }
    }
  }

  internal fun encode(act: MainActivity, uri: Uri): ByteArray {
    val resolver = act.contentResolver
    // This first pass only reads the image dimensions and allocates no pixels; non-positive sizes
    // mean the stream could not be decoded.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri).use { input ->
      if (input == null) throw IllegalStateException("Não foi possível abrir a foto.")
      BitmapFactory.decodeStream(input, null, bounds)
    }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      throw IllegalArgumentException("Escolha uma foto válida em JPG, PNG ou WEBP.")
    }
    // Downsample by powers of two until the longest side is at most 1024 px.
    var sample = 1
    // For example, 4000x3000 gives 4000 > 1024, then 2000 > 1024, then 1000 ≤ 1024, so sample is
    // 4.
    while (max(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
    val decoded = BitmapFactory.Options().apply { inSampleSize = sample }
    val bitmap = resolver.openInputStream(uri).use { input ->
      BitmapFactory.decodeStream(input, null, decoded)
    } ?: throw IllegalArgumentException("Não foi possível ler a foto.")
    try {
      // Lower the JPEG quality step by step until the result fits the size limit.
      for (quality in listOf(90, 75, 60, 40)) {
        val out = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
          throw IllegalStateException("Não foi possível preparar a foto.")
        }
        val encoded = out.toByteArray()
        // The first quality whose output is between 32 and MAX_BYTES bytes is returned, trying
        // higher qualities first.
        if (encoded.size in 32..MAX_BYTES) return encoded
      }
      throw IllegalArgumentException("A foto continua acima de 512 KiB. Escolha uma imagem menor.")
    } finally {
      // Runs on every exit, including the throws above, so the decoded pixels are always released.
      bitmap.recycle()
    }
  }
}
