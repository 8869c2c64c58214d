/*
 * A single walk through the main screen with no seeded data. It checks the title and the
 * missing-access banner, writes a PNG of the root to target/screenshots, and presses the settings
 * button. It then visits each tab's key element and re-checks access after returning to the app.
 * NATIVE graphics mode lets captureToImage render real pixels under Robolectric, and the fixed
 * qualifiers give the picture a stable screen size.
 */
package ru.valrevia.avtokonserzh

import android.graphics.Bitmap
import android.provider.Settings
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: the main screen under Robolectric, with the stand-ins up; writes target/screenshots/glavnaya.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class GlavnayaActivityTest {
    @get:Rule(order = 0) val okr = Okruzhenie()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<GlavnayaActivity>()

    @Test fun glavnyiEkran() {
        rule.onNodeWithText("🛎 Автоконсьерж").assertExists()
        rule.onNodeWithText("Нет доступа к уведомлениям").assertExists()
        // PNG is lossless, so the quality value 100 has no effect on the file.
        val shot = rule.onRoot().captureToImage().asAndroidBitmap()
        File("target/screenshots/glavnaya.png").apply { parentFile!!.mkdirs() }
            .outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }

        rule.onNodeWithText("Открыть настройки").performClick()
        // Only the intent is checked: Robolectric records the started activity without opening it.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
            shadowOf(rule.activity.application).nextStartedActivity.action)

        rule.onNodeWithText("Квартиры").performClick()
        rule.onNodeWithText("Сделать основной").performScrollTo().assertExists()
        rule.onNodeWithText("Ответы").performClick()
        rule.onNodeWithText("Wi-Fi").performScrollTo().assertExists()
        rule.onNodeWithText("Ещё").performClick()
        rule.onNodeWithText("Доступ к уведомлениям: ⛔ выключен").performScrollTo().assertExists()
        rule.onNodeWithText("Сообщения").performClick()
        rule.onNodeWithText("Пока пусто", substring = true).assertExists()

        // Access granted in the system settings: back in the app, onResume re-checks it.
        Settings.Secure.putString(rule.activity.contentResolver, "enabled_notification_listeners",
            "ru.valrevia.avtokonserzh/ru.valrevia.avtokonserzh.Slushatel")
        // Stepping back to STARTED and then to RESUMED runs onPause and onResume, so the screen
        // re-reads access without being recreated.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Нет доступа к уведомлениям").assertDoesNotExist()
        rule.onNodeWithText("Ещё").performClick()
        rule.onNodeWithText("Доступ к уведомлениям: ✅ включён").performScrollTo().assertExists()
    }
}
