/*
 * Runs the whole app under Robolectric and Compose: each test saves preferences, starts
 * MainActivity through the shared helpers, pushes GPS fixes with fix(), and checks the texts the
 * screen shows. Preferences are committed before the start, so they are in place from the first
 * frame. Fixes go through the shadow LocationManager, which the fused-location stub relays. One
 * test grants location only after the first start, one records a track against real time, and one
 * adds a rotation-vector sensor to check the heading shown while guiding to a saved POI.
 */
package com.example.mapnavigation

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class LocationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun fixShowsPositionInTheSavedProjection() {
        // The projection code is set before the start, so the first fix is already shown in it;
        // the expected X and Y are the same 5179 figures that ProjectorTest checks.
        prefs("app_prefs").edit().putString("epsg_code", "5179").commit()
        compose.start()
        fix(37.5665, 126.978, altitude = 35.5)
        compose.onNodeWithText("EPSG:5179  X: 198056.367  Y: 551885.031").assertExists()
        // fix() gives every location an accuracy of 1.5 m, and altitude 35.5 is shown with two
        // decimals.
        compose.onNodeWithText("고도: 35.50 m  정확도: 1.50 m").assertExists()
    }

    @Test
    fun fixesArriveOnceLocationIsGrantedAtTheFirstStart() {
        // Fine location is denied at launch, so the app has to ask for it; the NTRIP dialog that
        // every start without a caster shows is closed first.
        val scenario = launchApp(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.click("닫기")
        // The permission dialog pauses the screen; the user grants and it resumes.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            // An all-zero result array means PERMISSION_GRANTED for each permission, as if the
            // user had accepted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The fused stub ignores requests made before the grant, so this fix shows only if the app
        // requests updates again after the permission result.
        fix(37.0, 127.0, altitude = 12.0)
        compose.onNodeWithText("고도: 12.00 m  정확도: 1.50 m").assertExists()
    }

    @Test
    fun recordingKeepsFixesAtTheIntervalUntilStopped() {
        // The interval is measured on the wall clock.
        prefs("app_prefs").edit().putFloat("recording_interval", 2f).commit()
        compose.start()
        compose.click("기록 시작")
        // fix() moves only Robolectric's clock, so the second fix lands inside the 2 s interval
        // and is not kept; after a real 2.1 s sleep the third is kept, making 2.
        fix(37.0, 127.0)
        fix(37.001, 127.0)
        Thread.sleep(2100)
        fix(37.002, 127.0)
        compose.onNodeWithText("트랙 2", substring = true).assertExists()
        compose.click("기록 중지", "종료")
        compose.onNodeWithText("기록 시작").assertExists()
        // Once stopped, a fix past the interval must leave the track at 2.
        Thread.sleep(2100)
        fix(37.004, 127.0)
        compose.onNodeWithText("트랙 2", substring = true).assertExists()
    }

    @Test
    fun guidanceFollowsTheFixAndTheHeading() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensorManager).addSensor(rotation)
        prefs("app_prefs").edit().putString("pois", """[{"location":{"latitude":37.01,"longitude":127.0,"altitude":0.0,"time":0,"accuracy":0.0,"bearing":0.0},"name":"기준점"}]""").commit()
        compose.start()
        fix(37.0, 127.0)
        val target = Location("poi").apply { latitude = 37.01; longitude = 127.0 }
        // The expected label is built with the same distanceTo and one-decimal US format, so it
        // must match to the character.
        val distance = String.format(Locale.US, "%.1f m", Location("here").apply { latitude = 37.0; longitude = 127.0 }.distanceTo(target))
        compose.click("메뉴", "POI 안내")
        compose.click("기준점 ($distance)")
        // Before any sensor event the heading is north, so a target due north is at 0°.
        compose.onNodeWithText("기준점: $distance, 0°").assertExists()

        // Lying flat, turned to face east: a rotation of -90° about the vertical axis.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)).build())
        // Facing east, the due-north target lies 270° clockwise of the heading.
        compose.onNodeWithText("기준점: $distance, 270°").assertExists()

        compose.click("메뉴", "POI 안내")
        compose.click("안내 종료")
        // Ending guidance removes the guidance label entirely.
        compose.onNodeWithText("기준점:", substring = true).assertDoesNotExist()
    }
}
