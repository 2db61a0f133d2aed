/*
 * Checks the first screen and the back-button exit on a real rendered frame: native graphics mode
 * lets the decor view be drawn into a bitmap, saved as a PNG. Then back opens the exit
 * confirmation, and 확인 finishes the activity.
 */
package com.example.mapnavigation

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The start: also the README's start command, which leaves the first screen in target/main-screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsTheMainScreenAndBackAsksBeforeExit() {
        val scenario = compose.start()
        listOf("NTRIP 비활성", "메뉴", "기록 시작", "POI 추가", "현재 위치").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the laid-out view's size; the target folder must already exist, or
            // opening the file throws.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        Espresso.pressBack()
        compose.onNodeWithText("앱 종료").assertIsDisplayed()
        compose.click("확인")
        // isFinishing proves that finish() was called after the confirmation.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
