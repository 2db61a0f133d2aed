/*
 * Tests NTRIP against a real rtklib caster and a shadowed Bluetooth receiver. GGA sentences from
 * the receiver must reach the caster, RTCM bytes from the caster must reach the receiver, and fix
 * quality must show both on screen and in the callbacks. The first test goes through the UI,
 * including losing the caster and reconnecting. The others call NtripClient directly. Every check
 * polls with a ten-second limit, because data crosses real sockets to another process.
 */
package com.example.mapnavigation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NtripTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Fix quality 4 in this sentence is what the app reports as RTK FIX.
     */
    private val fixGga = "\$GNGGA,123519,3724.0000,N,12700.0000,E,4,12,0.8,50.0,M,25.0,M,1.0,0000*4A"

    /**
     * Substring matching lets status texts that carry a suffix count as found.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun screenFollowsRtkFixAndOffersReconnectWhenTheCasterGoes() {
        val device = bondReceiver()
        val caster = Caster()
        saveSettings(caster.port, device)
        launchApp()
        waitForText("NTRIP 연결됨")
        // Writing into the shadow socket's input stands in for the receiver sending a sentence.
        shadowOf(receiverSocket(device)).inputStreamFeeder.write("$fixGga\r\n".toByteArray())
        waitForText("NTRIP 연결됨 (RTK FIX)")
        assertTrue(started(R.raw.rtkfix))

        // 40 bytes written by the source reach the app through the caster, and the status dialog
        // must count them.
        caster.source.getOutputStream().write(ByteArray(40) { it.toByte() })
        compose.click("NTRIP 연결됨 (RTK FIX)")
        waitForText("40 bytes 수신")
        compose.onNodeWithText(fixGga).assertExists()
        compose.click("확인")

        // Dropping the caster must bring up a reconnect button, play the disconnected clip and
        // clear the connected status.
        caster.close()
        waitForText("다시 연결")
        assertTrue(started(R.raw.disconnected))
        compose.onNodeWithText("NTRIP 연결됨", substring = true).assertDoesNotExist()
        // restart reuses both ports, so the saved settings still point at the new caster.
        caster.restart().use {
            bondReceiver()
            compose.click("다시 연결")
            // The reconnect button disappearing marks the end of the attempt; only then is the
            // status checked.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("다시 연결").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("NTRIP 연결됨").assertExists()
        }
    }

    @Test
    fun clientParsesGgaAndRelaysBothWays() {
        val device = bondReceiver()
        Caster().use { caster ->
            saveSettings(caster.port, device)
            val events = mutableListOf<String>()
            val fixes = mutableListOf<NmeaData>()
            val client = NtripClient(onNmeaData = { fixes.add(it) })
            client.connect(app, device.address, ConnectionCallbacks(
                onConnected = { events.add("connected") },
                onRtkStatusChanged = { events.add(it) },
                onRtcmDataReceived = { events.add("rtcm after $it") }
            ))
            waitFor { "connected" in events }
            val receiver = shadowOf(receiverSocket(device))
            // Two sentences arrive in one write; the second has empty altitude, HDOP and satellite
            // fields, which parse to null.
            receiver.inputStreamFeeder.write("$fixGga\r\n\$GPGGA,123520,3330.0000,S,07030.0000,W,1,,,,M,,M,,*5B\r\n".toByteArray())
            waitFor { fixes.size == 2 }
            // 3724.0000,N is 37° 24' = 37.4°; S and W turn the second sentence negative, so
            // 3330.0000,S gives -33.5.
            assertEquals(NmeaData(37.4, 127.0, 50.0, 0.8, 4, 12), fixes[0])
            assertEquals(NmeaData(-33.5, -70.5, null, null, 1, null), fixes[1])
            assertEquals(listOf("connected", "RTK FIX", "GPS"), events)
            // The client forwards the receiver's first sentence to the caster unchanged.
            assertEquals(fixGga, caster.source.getInputStream().bufferedReader().readLine())

            val rtcm = byteArrayOf(0xD3.toByte(), 0, 19, 1, 2, 3)
            caster.source.getOutputStream().write(rtcm)
            val relayed = ByteArray(rtcm.size)
            // The sink is read only after all 6 bytes have arrived, so the relay is compared as
            // one block.
            waitFor { receiver.outputStreamSink.available() == rtcm.size }
            receiver.outputStreamSink.read(relayed)
            assertArrayEquals(rtcm, relayed)
            waitFor { events.any { it.startsWith("rtcm after") } }
            // The RTCM callback's argument starts with the $GPGGA sentence, which was the last one
            // the receiver sent.
            assertTrue("rtcm after \$GPGGA" in events.last())
            client.disconnect()
        }
    }

    @Test
    fun refusedLoginAndIncompleteSettingsAreReported() {
        val device = bondReceiver()
        Caster().use { caster ->
            val errors = mutableListOf<String>()
            val callbacks = ConnectionCallbacks(onError = { errors.add(it) })
            // An empty mountpoint is reported at once, before any socket is opened, so no waiting
            // is needed.
            saveSettings(caster.port, device, mountpoint = "")
            NtripClient().connect(app, device.address, callbacks)
            assertEquals(listOf("NTRIP 서버와 마운트포인트를 설정하세요"), errors)
            assertFalse(receiverSocket(device).isConnected)

            saveSettings(caster.port, device, password = "wrong")
            NtripClient().connect(app, device.address, callbacks)
            waitFor { errors.size == 2 }
            // A wrong password makes the caster answer 401, and the client reports that status
            // line as the error while leaving the receiver socket closed.
            assertEquals("HTTP/1.0 401 Unauthorized", errors[1])
            assertFalse(receiverSocket(device).isConnected)
        }
    }
}
