/*
 * Reads the tip, do and podpis query parameters from the opening link, hands them to
 * KodyDostupa.sohranit, shows a toast with the result, then opens the app's launcher screen and
 * closes itself.
 */
package ru.valrevia.avtokonserzh

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/**
 * Принимает ссылку с кодом доступа (параметры tip, do, podpis),
 * сохраняет код и возвращается в приложение.
 */
class KodPriemActivity : Activity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val uri = intent?.data
        // A missing parameter becomes an empty string, and an absent or non-numeric "do" becomes
        // -1; with no link data the code counts as rejected.
        val ok = if (uri == null) false else KodyDostupa.sohranit(
            this,
            uri.getQueryParameter("tip") ?: "",
            uri.getQueryParameter("do")?.toLongOrNull() ?: -1L,
            uri.getQueryParameter("podpis") ?: "",
        )
        Toast.makeText(
            this,
            if (ok) "✅ Код принят — доступ ${KodyDostupa.opisanie(this)}"
            else "Код не принят: ссылка повреждена",
            Toast.LENGTH_LONG
        ).show()
        // Null if the package has no launcher activity; then the activity only finishes.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }
}
