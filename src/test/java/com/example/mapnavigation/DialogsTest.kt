/*
 * Drives the app's Compose dialogs in Android JUnit tests. It checks that settings are validated,
 * saved and read back, that the NTRIP connection comes up against a local caster, and that the
 * POI, altitude-profile and about dialogs show the expected numbers. Preferences written before
 * start() are what the app finds on launch.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DialogsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Replaces the whole text of the field found by its label text.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    @Test
    fun settingsAreSavedReadBackAndConnectTheClient() {
        val device = bondReceiver()
        // The caster listens on a local port, which the test types into the port field so that the
        // later connect reaches it.
        Caster().use { caster ->
            compose.start()
            compose.click("메뉴", "설정")
            type("NTRIP 서버", "127.0.0.1")
            type("포트", "${caster.port}")
            type("사용자", "user")
            type("비밀번호", "pass")
            type("마운트포인트", "MOUNT")
            compose.onNodeWithText("GNSS").performScrollTo().performClick()
            compose.onNodeWithText("좌표계 EPSG:5186").performScrollTo().performClick()
            compose.click("5179")
            type("기록 간격 (초)", "3")
            type("지도 오프셋 X", "1.5")
            type("지도 오프셋 Y", "-2")
            compose.click("저장")
            // The status line formats the offsets with two decimals, so 1.5 and -2 appear as 1.50
            // and -2.00.
            compose.onNodeWithText("트랙 0  POI 0  오프셋 1.50, -2.00").assertExists()
            fix(37.5665, 126.978)
            compose.onNodeWithText("EPSG:5179", substring = true).assertExists()
            assertEquals(device.address, prefs("app_prefs").getString("bluetooth_device_address", null))
            assertEquals(3f, prefs("app_prefs").getFloat("recording_interval", 0f))

            compose.click("메뉴", "설정")
            compose.onNodeWithText("127.0.0.1").assertExists()
            compose.onNodeWithText("MOUNT").assertExists()
            compose.click("연결")
            // The connected status appears only after the connection completes, so the test polls
            // for it for up to ten seconds.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("NTRIP 연결됨").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun entriesThatAreNoNumberAndBlankNamesAreRefused() {
        compose.start()
        compose.click("메뉴", "설정")
        // The letter o in place of a zero makes the port not a number, so saving is refused and
        // the stored port keeps its default.
        type("포트", "21o1")
        compose.click("저장")
        compose.onNodeWithText("숫자가 아니어서 저장하지 않았습니다: 포트").assertExists()
        assertEquals("2101", prefs("ntrip_settings").getString("ntrip_port", "2101"))
        compose.click("취소")

        fix(37.5, 127.0)
        compose.click("POI 추가")
        type("이름", "   ")
        // A name of only spaces counts as blank, so the add button stays disabled.
        compose.onNodeWithText("추가").assertIsNotEnabled()
    }

    @Test
    fun poiIsAddedWithItsNameAtTheProjectedPosition() {
        prefs("app_prefs").edit().putString("epsg_code", "5179").commit()
        compose.start()
        fix(38.0, 127.0, altitude = 12.0)
        compose.click("POI 추가")
        // the position line and the dialog
        compose.onAllNodesWithText("EPSG:5179  X: 200000.000  Y: 600000.000").assertCountEquals(2)
        compose.onNodeWithText("고도: 12.00 m").assertExists()
        type("이름", "우물")
        compose.click("추가")
        compose.onNodeWithText("POI 1", substring = true).assertExists()
        compose.click("메뉴", "POI 안내")
        // The POI sits at the current fix, so its listed distance is 0.0 m.
        compose.onNodeWithText("우물 (0.0 m)").assertExists()
    }

    @Test
    fun altitudeProfileAndAboutShowTheirNumbers() {
        val points = listOf(Triple(37.0, 127.0, 10.0), Triple(37.001, 127.0, 30.0), Triple(37.002, 127.001, 20.0))
        prefs("app_prefs").edit().putString("tracks", points.joinToString(",", "[", "]") { (lat, lon, alt) ->
            """{"latitude":$lat,"longitude":$lon,"altitude":$alt,"time":0,"accuracy":1.0,"bearing":0.0}"""
        }).commit()
        val locations = points.map { (lat, lon) -> Location("t").apply { latitude = lat; longitude = lon } }
        // The expected distance is the sum of the two legs from Location.distanceTo, formatted to
        // one decimal in Locale.US so that the decimal separator is a point.
        val distance = locations[0].distanceTo(locations[1]) + locations[1].distanceTo(locations[2]).toDouble()
        compose.start()
        compose.click("메뉴", "고도 프로파일")
        compose.onNodeWithText(String.format(Locale.US, "최저 10.0 m  최고 30.0 m  거리 %.1f m", distance)).assertExists()
        compose.click("확인")
        compose.click("메뉴", "정보")
        compose.onNodeWithText("MapNavigation\n버전 1.0").assertExists()
    }
}
