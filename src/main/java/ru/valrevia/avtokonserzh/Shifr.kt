/*
 * Every call opens the "shifr" file anew through EncryptedSharedPreferences, with an AES-256-GCM
 * master key. Preference names are encrypted deterministically with AES-SIV, so lookups by name
 * still work; values are encrypted with AES-GCM. vzyat cannot tell a missing value from a stored
 * empty one.
 */
package ru.valrevia.avtokonserzh

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Логины и ключи подключений: хранятся в телефоне зашифрованными
 * (EncryptedSharedPreferences, ключ — в Android Keystore).
 */
object Shifr {

    private const val PREFS = "shifr"

    private fun prefs(c: Context): SharedPreferences = EncryptedSharedPreferences.create(
        c, PREFS,
        MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /** Значение или "", если его нет. */
    fun vzyat(c: Context, klyuch: String): String = prefs(c).getString(klyuch, "") ?: ""

    fun polozhit(c: Context, klyuch: String, znachenie: String) {
        prefs(c).edit().putString(klyuch, znachenie).apply()
    }
}
