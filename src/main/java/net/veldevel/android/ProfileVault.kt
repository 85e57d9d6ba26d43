/*
 * One secret text kept in a file of the app's private storage, encrypted with AES-256-GCM under a
 * key that never leaves the Android Keystore. The default file holds the imported vless link
 * (Home's import, QuickConnect, SangVpnService); AccountStore keeps the signed-in session in its own
 * file under its own key. Writes replace the file atomically, so a failed write keeps the old text.
 */
package net.veldevel.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class ProfileVault(
    context: Context,
    fileName: String = "profile.bin",
    private val keyAlias: String = "sang-profile-aes256-v1",
) {
    private val file = File(context.applicationContext.filesDir, fileName)

    /** The stored text, or null when nothing is stored. */
    fun read(): String? {
        if (!file.exists()) return null
        val data = file.readBytes()
        require(data.size > IV_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES).toString(Charsets.UTF_8)
    }

    /** Stores [text] in place of what was there. */
    fun write(text: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val sealed = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeBytes(cipher.iv + sealed)
        if (!temp.renameTo(file)) {
            temp.delete()
            error("vault write failed")
        }
    }

    /** Forgets the stored text. */
    fun delete() {
        if (file.exists() && !file.delete()) error("vault delete failed")
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
