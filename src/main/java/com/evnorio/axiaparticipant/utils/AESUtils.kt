package com.evnorio.axiaparticipant.utils

import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256/CBC for the credentials kept for fingerprint sign-in. Each value gets a random IV, stored
 * in front of the cipher text; the result is Base64.
 */
object AESUtils {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_SIZE = 16

    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("com.evnorio.axiaparticipant.credentials".toByteArray()),
        "AES"
    )

    fun encrypt(plainText: String?): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val encrypted = cipher.doFinal(plainText.orEmpty().toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    /**
     * "" for an empty or missing value.
     */
    fun decrypt(cipherText: String?): String {
        if (cipherText.isNullOrEmpty()) return ""
        val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }
}
