package ru.valrevia.avtokonserzh

import androidx.compose.runtime.Composable

/**
 * Holds no state; it only renders the activity's own Ekran.
 */
@Composable
private fun GlavnayaContent(activity: GlavnayaActivity) {
    activity.Ekran()
}
