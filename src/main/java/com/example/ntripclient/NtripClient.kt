/*
 * Bridges a Bluetooth GNSS receiver and an NTRIP caster over two background threads. connect
 * validates the saved settings, replaces any running Session and starts a caster thread. That
 * thread opens the receiver socket, sends the NTRIP request, checks the ICY reply, then copies
 * correction bytes to the receiver. Once the caster accepts, a second thread reads NMEA lines from
 * the receiver, parses GGA sentences and sends them back to the caster. All events are posted to
 * the main looper and dropped once their session is no longer current, and whichever thread
 * finishes first closes both sockets, which ends the other.
 */
package com.example.ntripclient

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** One GGA sentence: degrees signed by hemisphere, altitude in metres; empty fields are null. */
data class NmeaData(
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val hdop: Double?,
    val fixQuality: Int?,
    val satellites: Int?
)

/** What one connection reports; every event has an empty default. Events arrive on the main thread. */
interface ConnectionCallbacks {
    fun onConnecting() {}
    fun onConnected() {}
    fun onDisconnected() {}
    fun onError(message: String) {}
    fun onStatusChanged(status: String) {}
    fun onRtkStatusChanged(rtkStatus: String) {}
    fun onRtcmData(size: Int) {}
    fun onRtcmDataReceived(gga: String?) {}
    fun onRawRtcmDataReceived(data: ByteArray, length: Int) {}
}

/**
 * Builds a ConnectionCallbacks from lambdas, so callers pass only the events they need; each
 * override forwards to the lambda of the same name.
 */
fun ConnectionCallbacks(
    onConnecting: () -> Unit = {},
    onConnected: () -> Unit = {},
    onDisconnected: () -> Unit = {},
    onError: (String) -> Unit = {},
    onStatusChanged: (String) -> Unit = {},
    onRtkStatusChanged: (String) -> Unit = {},
    onRtcmData: (Int) -> Unit = {},
    onRtcmDataReceived: (String?) -> Unit = {},
    onRawRtcmDataReceived: (ByteArray, Int) -> Unit = { _, _ -> }
): ConnectionCallbacks = object : ConnectionCallbacks {
    override fun onConnecting() = onConnecting.invoke()
    override fun onConnected() = onConnected.invoke()
    override fun onDisconnected() = onDisconnected.invoke()
    override fun onError(message: String) = onError.invoke(message)
    override fun onStatusChanged(status: String) = onStatusChanged.invoke(status)
    override fun onRtkStatusChanged(rtkStatus: String) = onRtkStatusChanged.invoke(rtkStatus)
    override fun onRtcmData(size: Int) = onRtcmData.invoke(size)
    override fun onRtcmDataReceived(gga: String?) = onRtcmDataReceived.invoke(gga)
    override fun onRawRtcmDataReceived(data: ByteArray, length: Int) = onRawRtcmDataReceived.invoke(data, length)
}

/**
 * Links a Bluetooth GNSS receiver (serial port profile) with an NTRIP 1.0 caster: the caster's
 * RTCM corrections go to the receiver, the receiver's GGA sentences go to the caster. Both the
 * constructor's lambdas and the callbacks given to connect hear each event.
 */
class NtripClient(
    private val onNmeaData: (NmeaData) -> Unit = {},
    private val onNmeaSentence: (String) -> Unit = {},
    private val onConnecting: () -> Unit = {},
    private val onConnected: () -> Unit = {},
    private val onDisconnected: () -> Unit = {},
    private val onError: (String) -> Unit = {},
    private val onRtcmData: (Int) -> Unit = {}
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    // Both worker threads read this through post, so it is volatile; a Session is the live one
    // only while it is identical to this value.
    @Volatile
    private var session: Session? = null

    /** Reads the caster settings saved in `ntrip_settings` and connects to the bonded receiver at [deviceAddress]. */
    fun connect(context: Context, deviceAddress: String, callbacks: ConnectionCallbacks) {
        val prefs = context.getSharedPreferences("ntrip_settings", Context.MODE_PRIVATE)
        val server = prefs.getString("ntrip_server", "") ?: ""
        val port = (prefs.getString("ntrip_port", "2101") ?: "2101").toIntOrNull()
        val mount = prefs.getString("ntrip_mountpoint", "") ?: ""
        val device = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.firstOrNull { it.address == deviceAddress }
        } catch (e: SecurityException) {
            null
        }
        // Checks run in this order, so a blank server together with a bad port reports only the
        // settings message. A missing Bluetooth permission shows up as a device that cannot be
        // found, because the SecurityException yields null.
        val problem = when {
            server.isBlank() || mount.isBlank() -> "NTRIP 서버와 마운트포인트를 설정하세요"
            port == null -> "NTRIP 포트가 숫자가 아닙니다"
            device == null -> "블루투스 수신기를 찾을 수 없습니다: $deviceAddress"
            else -> null
        }
        if (problem != null) {
            // These errors are reported directly on the calling thread, not through the main
            // handler, and no session is started.
            onError(problem)
            callbacks.onError(problem)
            return
        }
        // port and device are non-null here, because problem would otherwise have been set; user
        // and password default to empty strings.
        connect(server, port!!, prefs.getString("ntrip_user", "") ?: "", prefs.getString("ntrip_password", "") ?: "", mount, device!!, callbacks)
    }

    fun connect(server: String, port: Int, user: String, pass: String, mount: String, device: BluetoothDevice, callbacks: ConnectionCallbacks) {
        // Disconnecting first makes the old session stop being current, so its late events are
        // dropped before the new session is stored.
        disconnect()
        val newSession = Session(callbacks)
        session = newSession
        thread(isDaemon = true, name = "ntrip-caster") { newSession.run(server, port, user, pass, mount, device) }
    }

    /** Closes both links without reporting onDisconnected. */
    fun disconnect() {
        // Clearing session before closing means the closing session posts nothing more, and
        // close() sets ended so its end() returns at once.
        val old = session ?: return
        session = null
        old.close()
    }

    private inner class Session(val callbacks: ConnectionCallbacks) {
        private var receiver: BluetoothSocket? = null
        private var caster: Socket? = null
        /**
         * Set by close() or by the first end(); it lets exactly one of the two worker threads do
         * the closing and reporting.
         */
        private val ended = AtomicBoolean(false)
        @Volatile
        private var connected = false
        @Volatile
        private var lastGga: String? = null

        /** Runs [event] on the main thread, unless this session was replaced or disconnected. */
        fun post(event: () -> Unit) {
            // The check happens when the event is queued, so events posted just before a
            // disconnect can still arrive after it.
            if (session === this) mainHandler.post(event)
        }

        /** Closes both links for disconnect(): nothing more is reported. */
        fun close() {
            ended.set(true)
            closeSockets()
        }

        private fun closeSockets() {
            runCatching { receiver?.close() }
            runCatching { caster?.close() }
        }

        /** Ends the link once: both sockets close, and a dropped link reports onDisconnected, a failed one onError. */
        fun end(error: Exception?) {
            // Both the caster loop and the receiver thread call this, since closing the sockets
            // makes the other thread's blocking read throw; only the first caller gets past here.
            if (!ended.compareAndSet(false, true)) return
            closeSockets()
            if (connected) {
                post { onDisconnected(); callbacks.onDisconnected() }
            } else {
                // error.toString() covers exceptions that have no message.
                val message = error?.message ?: error.toString()
                post { onError(message); callbacks.onError(message) }
            }
        }

        fun run(server: String, port: Int, user: String, pass: String, mount: String, device: BluetoothDevice) {
            try {
                post { onConnecting(); callbacks.onConnecting(); callbacks.onStatusChanged("블루투스 수신기 연결중...") }
                // receiver is stored before the blocking connect, so close() from another thread
                // can abort it.
                val bluetooth = device.createRfcommSocketToServiceRecord(SPP_UUID)
                receiver = bluetooth
                bluetooth.connect()
                post { callbacks.onStatusChanged("NTRIP 캐스터 연결중: $server:$port/$mount") }
                val socket = Socket(server, port)
                caster = socket
                // close() may have run while Socket was still connecting, before caster was set,
                // so this recheck closes the new socket instead of using it.
                if (ended.get()) return closeSockets()
                val auth = Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
                socket.getOutputStream().write(
                    "GET /$mount HTTP/1.0\r\nUser-Agent: NTRIP MapNavigation/1.0\r\nAccept: */*\r\nAuthorization: Basic $auth\r\n\r\n".toByteArray()
                )
                val input = socket.getInputStream()
                val answer = readLine(input)
                // Only a status line starting with ICY 200 OK counts as accepted. Otherwise the
                // caster's first line becomes the error, or a fixed message when the caster sent
                // nothing.
                if (answer?.startsWith("ICY 200 OK") != true) throw IOException(answer?.ifEmpty { null } ?: "캐스터가 응답하지 않습니다")
                connected = true
                post { onConnected(); callbacks.onConnected() }
                thread(isDaemon = true, name = "ntrip-receiver") { forwardSentences(bluetooth.inputStream, socket) }
                val buffer = ByteArray(4096)
                while (true) {
                    val length = input.read(buffer)
                    if (length < 0) break
                    bluetooth.outputStream.write(buffer, 0, length)
                    bluetooth.outputStream.flush()
                    // The copy is needed because the next read overwrites buffer while the posted
                    // event waits for the main thread; gga likewise captures the latest sentence
                    // at this moment.
                    val data = buffer.copyOf(length)
                    val gga = lastGga
                    post {
                        onRtcmData(length)
                        callbacks.onRtcmData(length)
                        callbacks.onRawRtcmDataReceived(data, length)
                        callbacks.onRtcmDataReceived(gga)
                    }
                }
                end(null)
            } catch (e: Exception) {
                end(e)
            }
        }

        /** Each receiver line goes to onNmeaSentence; a GGA is parsed, reported and sent on to the caster. */
        private fun forwardSentences(input: InputStream, socket: Socket) {
            try {
                input.bufferedReader(Charsets.US_ASCII).forEachLine { raw ->
                    val line = raw.trim()
                    if (line.isEmpty()) return@forEachLine
                    post { onNmeaSentence(line) }
                    // Matches any talker, for example $GPGGA or $GNGGA, by the three letters after
                    // the two-letter talker ID.
                    if (line.startsWith("$") && line.length > 6 && line.substring(3, 6) == "GGA") {
                        val data = parseGga(line)
                        lastGga = line
                        // This thread only writes the caster's output stream, while the caster
                        // thread only reads its input.
                        socket.getOutputStream().write("$line\r\n".toByteArray(Charsets.US_ASCII))
                        post { onNmeaData(data); callbacks.onRtkStatusChanged(rtkStatus(data.fixQuality)) }
                    }
                }
                end(null)
            } catch (e: Exception) {
                end(e)
            }
        }
    }

    companion object {
        /**
         * The standard Serial Port Profile service UUID used for RFCOMM serial links.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Maps GGA fix quality 0–8 to display text; null or any other value gets the unknown text.
         */
        fun getFixQualityDescription(fixQuality: Int?): String = when (fixQuality) {
            0 -> "측위불가"
            1 -> "단독측위(GPS)"
            2 -> "DGPS"
            3 -> "PPS"
            4 -> "RTK고정(FIX)"
            5 -> "RTK부동(FLOAT)"
            6 -> "추정항법(DR)"
            7 -> "수동입력"
            8 -> "시뮬레이션"
            else -> "알 수 없음"
        }

        /**
         * Shorter label for onRtkStatusChanged; only qualities 0, 1, 2, 4 and 5 have their own
         * label.
         */
        private fun rtkStatus(fixQuality: Int?): String = when (fixQuality) {
            4 -> "RTK FIX"
            5 -> "RTK FLOAT"
            2 -> "DGPS"
            1 -> "GPS"
            0 -> "NO FIX"
            else -> "UNKNOWN"
        }

        /** Reads one CRLF- or LF-ended line byte by byte, so no stream data after it is buffered away. */
        private fun readLine(input: InputStream): String? {
            val line = StringBuilder()
            while (true) {
                val b = input.read()
                if (b < 0) return if (line.isEmpty()) null else line.toString()
                // A CR before the LF is trimmed, so CRLF and LF lines both come back bare.
                if (b == '\n'.code) return line.toString().trimEnd('\r')
                line.append(b.toChar())
            }
        }

        internal fun parseGga(sentence: String): NmeaData {
            // Text from * onward (the checksum) is dropped. The fields used are 2 latitude, 3 N/S,
            // 4 longitude, 5 E/W, 6 fix quality, 7 satellites, 8 HDOP and 9 altitude.
            val fields = sentence.substringBefore('*').split(',')
            fun field(index: Int) = fields.getOrNull(index)?.takeIf { it.isNotEmpty() }
            // ddmm.mmmm or dddmm.mmmm: the two digits before the point and what follows are minutes.
            fun degrees(index: Int): Double? {
                val value = field(index) ?: return null
                val point = value.indexOf('.').let { if (it < 0) value.length else it }
                // With fewer than two digits before the point there is no room for the minutes, so
                // the field counts as missing.
                if (point < 2) return null
                val degrees = value.substring(0, point - 2).ifEmpty { "0" }.toDoubleOrNull() ?: return null
                val minutes = value.substring(point - 2).toDoubleOrNull() ?: return null
                val sign = if (field(index + 1) == "S" || field(index + 1) == "W") -1 else 1
                // For example, 12658.6800 with W splits at point − 2 into 126 degrees and 58.68
                // minutes; 126 + 58.68/60 = 126.978, then negated to −126.978.
                return sign * (degrees + minutes / 60)
            }
            return NmeaData(
                latitude = degrees(2),
                longitude = degrees(4),
                altitude = field(9)?.toDoubleOrNull(),
                hdop = field(8)?.toDoubleOrNull(),
                fixQuality = field(6)?.toIntOrNull(),
                satellites = field(7)?.toIntOrNull()
            )
        }
    }
}
