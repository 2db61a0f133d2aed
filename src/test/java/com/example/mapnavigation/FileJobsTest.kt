/*
 * Checks the app's file work end to end. It covers GPX and CSV export through the document picker,
 * GPX import, restoring and clearing the tracks and POIs kept as JSON in app_prefs, and keeping
 * the chosen map and theme files. pick answers the picker opened by the latest click with a file
 * Uri. Each export is confirmed by its completion toast before the file is read.
 */
package com.example.mapnavigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class FileJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Set by start() and replaced on each restart, so pick and close always act on the current
     * activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start() {
        scenario = compose.start()
    }

    /** Answers the document picker that the app opened with [file]. */
    private fun pick(file: File) = scenario.onActivity {
        // Takes the activity-for-result intent the app started last and delivers RESULT_OK with
        // the file's Uri as the picked document.
        val request = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun saved(json: String, pois: String = "[]") =
        prefs("app_prefs").edit().putString("tracks", json).putString("pois", pois).commit()

    /**
     * One stored location in the SerializableLocation JSON shape, always at altitude 5.0.
     */
    private fun point(lat: Double, lon: Double) = """{"latitude":$lat,"longitude":$lon,"altitude":5.0,"time":0,"accuracy":1.0,"bearing":0.0}"""

    /**
     * The first name holds <, & and quotes to test escaping, the second holds a comma to test CSV
     * quoting; both points sit at 38°N 127°E.
     */
    private val twoPois = """[{"location":${point(38.0, 127.0)},"name":"a<b & \"c\""},{"location":${point(38.0, 127.0)},"name":"x,y"}]"""

    @Test
    fun trackGpxHoldsTheSavedAndTheRecordingPoints() {
        saved("[${point(37.0, 127.0)},${point(37.1, 127.1)}]")
        start()
        compose.click("기록 시작")
        fix(37.2, 127.2)
        // The two saved points plus the one recorded during this run make three.
        compose.onNodeWithText("트랙 3", substring = true).assertExists()
        compose.click("메뉴", "데이터 저장", "트랙 (.gpx)")
        val file = folder.newFile("track.gpx")
        pick(file)
        waitFor { ShadowToast.getTextOfLatestToast() == "트랙 저장 완료" }
        val gpx = file.readText()
        listOf("lat=\"37.0\" lon=\"127.0\"", "lat=\"37.1\" lon=\"127.1\"", "lat=\"37.2\" lon=\"127.2\"").forEach { assertTrue(it, "<trkpt $it>" in gpx) }
    }

    private fun savePois(format: String): String {
        saved("[]", twoPois)
        prefs("app_prefs").edit().putString("epsg_code", "5179").commit()
        start()
        compose.click("메뉴", "데이터 저장", "POI (.gpx/.csv)", format)
        val file = folder.newFile()
        pick(file)
        waitFor { ShadowToast.getTextOfLatestToast() == "POI 저장 완료" }
        return file.readText()
    }

    @Test
    fun poiGpxEscapesNames() {
        // <, & and " must appear as &lt;, &amp; and &quot; inside the name element.
        assertTrue("<wpt lat=\"38.0\" lon=\"127.0\"><ele>5.0</ele><name>a&lt;b &amp; &quot;c&quot;</name></wpt>" in savePois("GPX 파일로 저장"))
    }

    @Test
    fun poiCsvHoldsProjectedCoordinatesAndQuotedNames() {
        val lines = savePois("CSV 파일로 저장").lines()
        // The quoted name doubles its inner quotes, and the line ends with altitude, latitude and
        // longitude.
        assertTrue(lines[1], lines[1].startsWith("\"a<b & \"\"c\"\"\",") && lines[1].endsWith(",5.0,38.0,127.0"))
        // The comma inside the quoted name must not split it; for 38°N 127°E, X and Y are expected
        // at 200000 and 600000.
        val (name, x, y) = splitCsvLine(lines[2])
        assertEquals("x,y", name)
        assertEquals(200000.0, x.toDouble(), 0.001)
        assertEquals(600000.0, y.toDouble(), 0.001)
    }

    @Test
    fun loadedGpxIsAppendedWithTheParserRules() {
        saved("[${point(37.0, 127.0)}]")
        val file = folder.newFile("in.gpx")
        file.writeText(
            """<gpx><wpt lat="37.5" lon="127.5"><name>샘</name></wpt><wpt lat="37.6" lon="127.6"/>
            <trk><trkseg><trkpt lat="37.1" lon="127.1"><ele>9.5</ele></trkpt><trkpt lon="127.2"/></trkseg></trk></gpx>"""
        )
        start()
        compose.click("메뉴", "GPX 불러오기")
        pick(file)
        // One saved point plus two trkpt elements make three track points, and the two wpt
        // elements make two POIs.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("트랙 3  POI 2", substring = true).fetchSemanticsNodes().isNotEmpty() }
        scenario.close()
        val pois = prefs("app_prefs").getString("pois", "")!!
        // A wpt without a name element is stored with an empty name.
        assertTrue(pois, "\"name\":\"샘\"" in pois && "\"name\":\"\"" in pois)
        // A trkpt without lat is stored with latitude 0.0.
        assertTrue("\"latitude\":0.0,\"longitude\":127.2" in prefs("app_prefs").getString("tracks", "")!!)
    }

    @Test
    fun tracksAndPoisComeBackAfterARestart() {
        start()
        compose.click("기록 시작")
        fix(37.0, 127.0)
        compose.click("POI 추가")
        compose.onNodeWithText("이름").performTextReplacement("문")
        compose.click("추가")
        scenario.close()
        start()
        // The restored counts show that the recorded point and the POI survived closing the
        // activity.
        compose.onNodeWithText("트랙 1  POI 1", substring = true).assertExists()
    }

    @Test
    fun unreadableDataIsReportedAndDropped() {
        saved("{not json", twoPois)
        start()
        // Unparseable tracks JSON brings up the restore-error toast, and both stored keys are then
        // gone, including the valid POIs.
        assertEquals("데이터 복원 오류", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs("app_prefs").contains("tracks") || prefs("app_prefs").contains("pois"))
    }

    @Test
    fun deleteAllEmptiesTracksAndPois() {
        saved("[${point(37.0, 127.0)}]", twoPois)
        start()
        compose.onNodeWithText("트랙 1  POI 2", substring = true).assertExists()
        // The last click answers the confirmation that the delete entry asks for.
        compose.click("메뉴", "모든 데이터 삭제", "삭제")
        compose.onNodeWithText("트랙 0  POI 0", substring = true).assertExists()
        assertFalse(prefs("app_prefs").contains("tracks") || prefs("app_prefs").contains("pois"))
    }

    @Test
    fun mapAndThemeFilesAreKeptAcrossARestart() {
        start()
        compose.click("메뉴", "지도 열기")
        pick(folder.newFile("seoul.map"))
        compose.click("메뉴", "테마 열기")
        pick(folder.newFile("day.xml"))
        compose.onNodeWithText("지도: seoul.map  테마: day.xml").assertExists()
        scenario.close()
        start()
        compose.onNodeWithText("지도: seoul.map  테마: day.xml").assertExists()
    }
}
