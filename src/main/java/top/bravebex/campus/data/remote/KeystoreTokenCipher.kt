/*
 * Encrypts and decrypts strings with AES-GCM, using a 256-bit key held in AndroidKeyStore under
 * the given alias and created on first use. Encrypted output is the 12-byte IV followed by the
 * ciphertext and its tag, Base64-encoded without line wraps, and decrypt splits the bytes the same
 * way.
 */
package top.bravebex.campus.data.remote

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** 用系统密钥库（AndroidKeyStore）里的 AES 密钥做 AES/GCM；密文为 Base64(iv + 密文)。 */
class KeystoreTokenCipher(private val alias: String = "campus_session") : TokenCipher {
    /**
     * Loads the keystore on every call. It returns the existing key for the alias, and otherwise
     * creates one restricted to GCM without padding.
     */
    private fun key(): SecretKey {
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        gen.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return gen.generateKey()
    }

    override fun encrypt(plain: String): String {
        // No IV is supplied, so the cipher makes a new one for each call, and the same text
        // encrypts differently every time.
        val c = Cipher.getInstance(TRANSFORM).apply { init(Cipher.ENCRYPT_MODE, key()) }
        return Base64.encodeToString(c.iv + c.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    override fun decrypt(blob: String): String {
        val raw = Base64.decode(blob, Base64.NO_WRAP)
        // The tag length is 128 bits, and the IV is taken from the first 12 bytes of the decoded
        // data.
        val c = Cipher.getInstance(TRANSFORM).apply { init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, raw, 0, IV_BYTES)) }
        // The rest of the data is the ciphertext with its 16-byte tag at the end. doFinal throws
        // if those bytes were changed or the key under the alias differs.
        return String(c.doFinal(raw, IV_BYTES, raw.size - IV_BYTES), Charsets.UTF_8)
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val TRANSFORM = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
    }
}
