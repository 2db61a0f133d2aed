/*
 * The helpers share global state: the player list and the Robolectric shadows, so launchApp clears
 * the players on each launch. A test usually saves preferences, bonds a receiver and starts a
 * Caster if it needs NTRIP, launches, then advances the main looper with fix or waitFor.
 */
package com.example.mapnavigation

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.Closeable
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// The tests' one helper: starts MainActivity as a user would, after granting the permissions it
// asks for and telling Robolectric's MediaPlayer the app's clips; feeds it GNSS fixes; stands up
// the NTRIP caster (Debian's rtklib) and the Bluetooth receiver (Robolectric's shadow).

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The players the app created, to see which clip was started. */
val players = mutableListOf<ShadowMediaPlayer>()

/**
 * Denials are applied after the grants, so a permission named in denied ends up denied.
 */
fun launchApp(vararg denied: String): ActivityScenario<MainActivity> {
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.BLUETOOTH_CONNECT
    )
    shadowOf(app).denyPermissions(*denied)
    // The shadow player needs media info for every data source it is given; each clip is 150 ms
    // long, with no preparation delay.
    for (clip in listOf(R.raw.ring, R.raw.rtkfix, R.raw.disconnected)) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$clip"), ShadowMediaPlayer.MediaInfo(150, 0))
    }
    players.clear()
    // The listener catches every player the app creates after this point, which is what started()
    // inspects.
    ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Starts the app and closes the NTRIP dialog that a start without a caster shows. */
fun ComposeTestRule.start(): ActivityScenario<MainActivity> = launchApp().also { click("닫기") }

/** Taps each text in turn, e.g. the menu and one of its items. */
fun ComposeTestRule.click(vararg texts: String) = texts.forEach { onNodeWithText(it).performClick() }

/**
 * A clip counts if any player on its URI is playing or has finished, since a 150 ms clip can be
 * over before this is asked.
 */
fun started(clip: Int) = players.any {
    it.dataSource == DataSource.toDataSource("android.resource://${app.packageName}/$clip") &&
        it.state in listOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
}

fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/** A GPS fix, a second on the device's clock after the one before, as the location manager hands it on. */
fun fix(latitude: Double, longitude: Double, altitude: Double = 0.0) {
    // Advancing the looper clock by one second first gives each fix a later elapsed-realtime stamp
    // than the one before.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; this.altitude = altitude
        accuracy = 1.5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    // Idling afterwards runs the delivered callbacks, so the screen is updated before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until [condition] holds, for up to ten seconds. */
fun waitFor(condition: () -> Boolean) {
    // The deadline is ten seconds in nanoseconds; past it, check throws IllegalStateException with
    // "timed out".
    val end = System.nanoTime() + 10_000_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** rtklib's str2str as an NTRIP caster on 127.0.0.1: what [source] writes goes to the caster's clients, what they send comes back to it. */
class Caster(val port: Int = freePort(), private val sourcePort: Int = freePort()) : Closeable {
    /**
     * str2str serves the TCP server on sourcePort as an NTRIP caster on port with user, pass and
     * MOUNT, matching saveSettings' defaults; its output is discarded so an unread pipe cannot
     * stall it.
     */
    private val process = ProcessBuilder("str2str", "-in", "tcpsvr://:$sourcePort", "-out", "ntripc://user:pass@:$port/MOUNT", "-b", "1")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    /**
     * Tries up to 100 connections 50 ms apart, about five seconds, while str2str starts listening;
     * if all fail, firstNotNullOf throws NoSuchElementException.
     */
    val source: Socket = (1..100).firstNotNullOf { runCatching { Socket("127.0.0.1", sourcePort) }.getOrNull() ?: null.also { Thread.sleep(50) } }
        .apply { soTimeout = 10_000 }

    /** The same caster again, on the same ports. */
    fun restart() = Caster(port, sourcePort)

    /**
     * Closing the source, then killing the process and waiting for it to end, releases both ports
     * for restart.
     */
    override fun close() {
        source.close()
        process.destroyForcibly()
        process.waitFor()
    }

    companion object {
        /**
         * Binding port 0 lets the system pick a free port; the socket is closed and only its
         * number is kept.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}

/** The receiver: a bonded Bluetooth device and the serial socket the app will open on it. */
fun bondReceiver(): BluetoothDevice {
    // Shadow device state is reset first, then this named device becomes the adapter's only bonded
    // one.
    ShadowBluetoothDevice.reset()
    val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    shadowOf(device).setName("GNSS")
    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(device))
    return device
}

/**
 * The tests rely on this returning the socket the app opened on the device, so they can feed its
 * input and read what the app wrote.
 */
fun receiverSocket(device: BluetoothDevice) = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

/** Points the NTRIP settings at [port] of 127.0.0.1 with [password], and the app at the receiver. */
fun saveSettings(port: Int, device: BluetoothDevice, password: String = "pass", mountpoint: String = "MOUNT") {
    // commit() writes synchronously, so the values are stored before the app is launched.
    prefs("ntrip_settings").edit().putString("ntrip_server", "127.0.0.1").putString("ntrip_port", "$port")
        .putString("ntrip_user", "user").putString("ntrip_password", password).putString("ntrip_mountpoint", mountpoint).commit()
    prefs("app_prefs").edit().putString("bluetooth_device_address", device.address).commit()
}
