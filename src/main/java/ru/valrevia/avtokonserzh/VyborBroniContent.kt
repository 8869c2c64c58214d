/*
 * Lists bookings as full-width buttons in a scrollable column. Tapping one calls
 * Predlozheniya.smenitBron with the record's id and that booking's klyuch, shows a short toast
 * naming the booking's gost, and then calls zakryt. Each button's label comes from
 * VyborBroniLabel, which compares klyuch with the record's bron.
 */
package ru.valrevia.avtokonserzh

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun VyborBroniContent(
    broni: List<Bron>,
    c: Context,
    z: Zhurnal.Zapis,
    zakryt: () -> Unit,
) {
    // Height is capped at 420 dp, so a long list scrolls inside the column rather than growing
    // past it.
    Column(
        verticalArrangement = Arrangement.Top,
        modifier =
            Modifier.heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState()),
    ) {
        // At most 60 bookings get buttons. With 75 bookings, only the first 60 in list order
        // appear.
        broni.take(60).forEach { b ->
            TextButton(
                onClick = {
                    Predlozheniya.smenitBron(c, z.id, b.klyuch)
                    Toast.makeText(
                            c,
                            "Запомнил: этот чат — ${b.gost}",
                            Toast.LENGTH_SHORT,
                        )
                        .show()
                    zakryt()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                VyborBroniLabel(b, z)
            }
        }
    }
}

/** The booking's short line; the one the record is already bound to is marked. */
@Composable
private fun VyborBroniLabel(b: Bron, z: Zhurnal.Zapis) {
    Text(if (b.klyuch == z.bron) "✓ ${b.kratko()}" else b.kratko())
}
