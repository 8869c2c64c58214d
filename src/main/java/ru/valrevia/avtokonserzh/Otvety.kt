/*
 * tekst reads the owner's text for a theme from the "otvety" preferences and falls back to the
 * theme's default. sohranit writes it with apply.
 */
package ru.valrevia.avtokonserzh

import android.content.Context

/**
 * Свои тексты ответов хозяина по темам. Хранятся в SharedPreferences под ident темы;
 * пока своего текста нет, берётся стандартный ответ темы.
 */
object Otvety {

    private const val PREFS = "otvety"

    fun tekst(c: Context, tema: Tema): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(tema.ident, null) ?: tema.otvet

    fun sohranit(c: Context, tema: Tema, tekst: String) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(tema.ident, tekst).apply()
    }

    /** Свой ли текст: сохранён и отличается от стандартного. */
    fun svoy(c: Context, tema: Tema): Boolean = tekst(c, tema) != tema.otvet
}
