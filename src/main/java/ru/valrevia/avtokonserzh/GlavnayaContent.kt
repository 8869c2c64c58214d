/*
 * Compose entry point that just draws the given activity's Ekran content.
 */
package ru.valrevia.avtokonserzh

import androidx.compose.runtime.Composable

@Composable
internal fun GlavnayaContent(activity: GlavnayaActivity) {
    activity.Ekran()
}
