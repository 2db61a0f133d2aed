package com.example.mapnavigation

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// The tests' one helper: starts MainActivity as a user would, after granting the permissions it
// asks for and telling Robolectric's MediaPlayer the app's clips, and feeds it GNSS fixes.

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The players the app created, to see which clip was started. */
val players = mutableListOf<ShadowMediaPlayer>()

fun launchApp(): ActivityScenario<MainActivity> {
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.BLUETOOTH_CONNECT
    )
    for (clip in listOf(R.raw.ring, R.raw.rtkfix, R.raw.disconnected)) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$clip"), ShadowMediaPlayer.MediaInfo(150, 0))
    }
    players.clear()
    ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    return ActivityScenario.launch(MainActivity::class.java)
}

fun started(clip: Int) = players.any {
    it.dataSource == DataSource.toDataSource("android.resource://${app.packageName}/$clip") &&
        it.state in listOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
}

fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/** A GPS fix at [seconds] on the device's clock, as the location manager hands it on. */
fun fix(latitude: Double, longitude: Double, altitude: Double = 0.0, seconds: Long = 0) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; this.altitude = altitude
        accuracy = 1.5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = seconds * 1_000_000_000
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    shadowOf(Looper.getMainLooper()).idle()
}
