/*
 * Main screen of a GNSS navigation app. It combines three inputs into Compose state: fused
 * location updates every 1000 ms, a heading from the rotation-vector sensor, and NTRIP client
 * callbacks that report connection and RTK status. Fixes drive the status lines, projected
 * coordinates, guidance toward a chosen POI, and track recording. Both the location path and the
 * RTK path record, throttled by one shared lastRecordingTime. Tracks and POIs are stored as Gson
 * JSON in "app_prefs", restored once on entry and written on pause. GPX/CSV export and GPX import
 * go through system document pickers and run on Dispatchers.IO, reading or writing the state
 * holders passed to them.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.util.Xml
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/**
 * Initial great-circle bearing from start to end, in degrees in [0, 360). For example, atan2
 * giving -90° yields (-90 + 360) % 360 = 270.
 */
fun calculateBearing(start: Location, end: Location): Float { val lat1 = Math.toRadians(start.latitude); val lon1 = Math.toRadians(start.longitude); val lat2 = Math.toRadians(end.latitude); val lon2 = Math.toRadians(end.longitude); val dLon = lon2 - lon1; val y = sin(dLon) * cos(lat2); val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon); val bearingRad = atan2(y, x); return ((Math.toDegrees(bearingRad) + 360) % 360).toFloat() }
/**
 * Returns (x, y) for the given EPSG code string. Unknown codes fall through to (longitude,
 * latitude) in degrees, so x is then the longitude.
 */
fun locationToProjected(location: Location, epsgCode: String): Pair<Double, Double> {
    // The branches cover the same ten codes that the settings dialog offers. The four older codes
    // map directly onto a Projector TM datum, and 5187 maps onto a UTM-K datum.
    return when (epsgCode) {
        // 구 좌표계 예시
        "5181" -> Projector.toTm(location.altitude, location.latitude, location.longitude, Projector.TmDatum.JEJU)
        "2097" -> Projector.toTm(location.altitude, location.latitude, location.longitude, Projector.TmDatum.WEST_ORIGIN)
        "5174" -> Projector.toTm(location.altitude, location.latitude, location.longitude, Projector.TmDatum.EAST_ORIGIN)
        "5179" -> Projector.toTm(location.altitude, location.latitude, location.longitude, Projector.TmDatum.CENTRAL_ORIGIN)
        // 프로젝션 법 (분리)
        "5187" -> Projector.toUtmk(location.altitude, location.latitude, location.longitude, Projector.UtmkDatum.SEOUL)
        "5186" -> {
            // Codes 5186, 5185, 5184, 5183 and 5188 all project with KM_DEFAULT. They then shift x
            // by a constant plus a term that depends on latitude and uses the branch's
            // originLongitude. y is passed through unchanged.
            val originLongitude = 127.5
            val (tmX, tmY) = Projector.toTm(location.altitude, location.latitude, location.longitude, Projector.TmDatum.KM_DEFAULT)
            // Only 5186 adds 2000000.0. The other four branches add 1000000.0.
            Pair(2000000.0 + (tmX - (127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(location.latitude))), tmY)
        }
        "5185" -> {
            val originLongitude = 129.0
            val (tmX, tmY) = Projector.toTm(location.altitude, location.latitude, location.longitude, Projector.TmDatum.KM_DEFAULT)
            Pair(1000000.0 + (tmX - (127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(location.latitude))), tmY)
        }
        "5184" -> {
            val originLongitude = 131.0
            val (tmX, tmY) = Projector.toTm(location.altitude, location.latitude, location.longitude, Projector.TmDatum.KM_DEFAULT)
            // This is the same expression as in 5185 with the terms written in a different order.
            // 5183 and 5188 below repeat it with their own originLongitude.
            Pair(tmX + 1000000.0 - (127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(location.latitude)), tmY)
        }
        "5183" -> {
            val originLongitude = 133.0
            val (tmX, tmY) = Projector.toTm(location.altitude, location.latitude, location.longitude, Projector.TmDatum.KM_DEFAULT)
            Pair(tmX + 1000000.0 - (127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(location.latitude)), tmY)
        }
        "5188" -> {
            val originLongitude = 135.0
            val (tmX, tmY) = Projector.toTm(location.altitude, location.latitude, location.longitude, Projector.TmDatum.KM_DEFAULT)
            Pair(tmX + 1000000.0 - (127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(location.latitude)), tmY)
        }
        // 기본값
        else -> Pair(location.longitude, location.latitude)
    }
}

/**
 * Inverse of locationToProjected for the same codes. Altitude passed in is always 0.0, so the
 * result's altitude comes only from the projector. Unknown codes treat x as longitude and y as
 * latitude.
 */
fun projectedToLocation(x: Double, y: Double, epsgCode: String): Location {
    // Only altitude, longitude and latitude are set on the result. Other fields keep the values of
    // a freshly made Location.
    val loc = Location("reconstructed")
    when (epsgCode) {
        // 구 좌표계 예시
        "5181", "2097", "5174", "5179" -> {
            // This datum choice mirrors the one in locationToProjected, so a code round-trips
            // through the same datum.
            val datum = when(epsgCode) { "5181" -> Projector.TmDatum.JEJU; "2097" -> Projector.TmDatum.WEST_ORIGIN; "5174" -> Projector.TmDatum.EAST_ORIGIN; else -> Projector.TmDatum.CENTRAL_ORIGIN }
            val result = Projector.fromTm(0.0, x, y, datum)
            // fromTm and fromUtmk return (altitude, longitude, latitude) in that order, which is
            // why second maps to longitude.
            loc.altitude = result.first
            loc.longitude = result.second
            loc.latitude = result.third
        }
        // 프로젝션 법 (분리)
        "5187" -> {
            // 5187 is the only code that goes through fromUtmk, matching toUtmk on the way out.
            val result = Projector.fromUtmk(0.0, x, y, Projector.UtmkDatum.SEOUL)
            loc.altitude = result.first
            loc.longitude = result.second
            loc.latitude = result.third
        }
        "5186" -> {
            val originLongitude = 127.5
            // An approximate latitude is taken from y alone. It feeds the cos term, so the shift
            // added in locationToProjected can be undone before fromTm runs.
            val lat = y / ((Math.PI * 6378137.0) / 180.0)
            // This reverses the forward shift by subtracting 2000000.0 and adding the same term
            // back. The result matches the forward value exactly only when this estimated latitude
            // equals the one used on the way out.
            val tmX = x - 2000000.0 + ((127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(lat)))
            val result = Projector.fromTm(0.0, tmX, y, Projector.TmDatum.KM_DEFAULT)
            loc.altitude = result.first
            loc.longitude = result.second
            loc.latitude = result.third
        }
        "5185" -> {
            val originLongitude = 129.0
            val lat = y / ((Math.PI * 6378137.0) / 180.0)
            // Same inverse as 5186 but with 1000000.0. 5184, 5183 and 5188 below differ only in
            // originLongitude.
            val tmX = x - 1000000.0 + ((127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(lat)))
            val result = Projector.fromTm(0.0, tmX, y, Projector.TmDatum.KM_DEFAULT)
            loc.altitude = result.first
            loc.longitude = result.second
            loc.latitude = result.third
        }
        "5184" -> {
            val originLongitude = 131.0
            val lat = y / ((Math.PI * 6378137.0) / 180.0)
            val tmX = x - 1000000.0 + ((127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(lat)))
            val result = Projector.fromTm(0.0, tmX, y, Projector.TmDatum.KM_DEFAULT)
            loc.altitude = result.first
            loc.longitude = result.second
            loc.latitude = result.third
        }
        "5183" -> {
            val originLongitude = 133.0
            val lat = y / ((Math.PI * 6378137.0) / 180.0)
            val tmX = x - 1000000.0 + ((127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(lat)))
            val result = Projector.fromTm(0.0, tmX, y, Projector.TmDatum.KM_DEFAULT)
            loc.altitude = result.first
            loc.longitude = result.second
            loc.latitude = result.third
        }
        "5188" -> {
            val originLongitude = 135.0
            val lat = y / ((Math.PI * 6378137.0) / 180.0)
            val tmX = x - 1000000.0 + ((127.0E-6 - originLongitude) * 111320.0 * cos(Math.toRadians(lat)))
            val result = Projector.fromTm(0.0, tmX, y, Projector.TmDatum.KM_DEFAULT)
            loc.altitude = result.first
            loc.longitude = result.second
            loc.latitude = result.third
        }
        // 기본값
        else -> { loc.longitude = x; loc.latitude = y }
    }
    // For unknown codes, x and y are copied into longitude and latitude unchanged, and altitude
    // stays unset.
    return loc
}


/**
 * Holds all screen state in remember slots. Of the passed NtripClient it only ever calls connect,
 * either from reconnect() or from the settings dialog.
 */
@Composable
fun MainScreen(ntripClient: NtripClient) {
    val context = LocalContext.current
    // When the context is not a ComponentActivity, this is null, and the exit buttons then do
    // nothing.
    val activity = LocalContext.current as? ComponentActivity
    // The scope is tied to this composition, so export and import jobs are cancelled if the screen
    // leaves.
    val coroutineScope = rememberCoroutineScope()
    // Lifecycle effects below are keyed on this owner, so a new owner moves their observers to it.
    val lifecycleOwner = LocalLifecycleOwner.current

    // MODE_PRIVATE file shared by tracks, POIs, URIs, EPSG code, offsets and the receiver address.
    val sharedPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    // One Gson instance serves both the restore effect and the pause save.
    val gson = remember { Gson() }

    // Map and theme URIs saved by the pickers below are read back when the screen first composes.
    var mapUri by remember { mutableStateOf(sharedPrefs.getUri(context, "map_uri")) }
    var themeUri by remember { mutableStateOf(sharedPrefs.getUri(context, "theme_uri")) }

    // --- 상태 관리 ---
    var currentLocation by remember { mutableStateOf<Location?>(null) }
    // A counter rather than a Boolean, so every press or 30 s tick produces a new value even when
    // nothing else changed.
    var centerOnGpsTrigger by remember { mutableStateOf(0) }
    var isRecording by remember { mutableStateOf(false) }
    // The MutableState object is kept alongside the delegate so it can be passed to exportTrack
    // and loadGpx. Those jobs read and write it after the click that started them.
    val previousTrackState = remember { mutableStateOf<List<Location>>(emptyList()) }
    var previousTrack by previousTrackState
    val recordingTrackState = remember { mutableStateOf<List<Location>>(emptyList()) }
    var recordingTrack by recordingTrackState
    // As with the tracks, the POI holder is passed whole to the save and load jobs.
    val poiListState = remember { mutableStateOf<List<PoiPoint>>(emptyList()) }
    var poiList by poiListState
    // The recording interval is in seconds. It starts from prefs and is then updated only through
    // the settings dialog's callback.
    var recordingInterval by remember { mutableStateOf(sharedPrefs.getFloat("recording_interval", 5.0f)) }
    // This is the accuracy shown on screen. Its source depends on whether NTRIP is connected.
    var rtkAccuracy by remember { mutableStateOf(0f) }
    // Azimuth in degrees from getOrientation, so it runs from -180 to 180 rather than 0 to 360.
    var phoneBearing by remember { mutableStateOf(0f) }
    // Null means guidance is off, and the destination line is not drawn.
    var destination by remember { mutableStateOf<PoiPoint?>(null) }

    // 좌표계 및 맵 조정 상태
    val epsgCodeState = remember { mutableStateOf(sharedPrefs.getString("epsg_code", "5186") ?: "5186") }
    var epsgCode by epsgCodeState
    // The offsets are only displayed here. The settings dialog changes them through prefs, and
    // they are read back on its dismiss.
    var mapOffsetX by remember { mutableStateOf(sharedPrefs.getFloat("map_offset_x", 0f)) }
    var mapOffsetY by remember { mutableStateOf(sharedPrefs.getFloat("map_offset_y", 0f)) }

    // Restore runs once per entry into composition. Tracks are restored before POIs, so a bad
    // "pois" value still leaves previousTrack filled.
    LaunchedEffect(Unit) {
        try {
            sharedPrefs.getString("tracks", null)?.let { json ->
                val type: Type = object : TypeToken<List<SerializableLocation>>() {}.type
                // Gson builds the list from JSON through the TypeToken. The six stored fields are
                // then copied onto new Location objects.
                val serializableTracks: List<SerializableLocation> = gson.fromJson(json, type)
                // Restored points are always loaded as previousTrack, never as an active
                // recording.
                previousTrack = serializableTracks.map {
                    Location("restored").apply {
                        latitude = it.latitude; longitude = it.longitude; altitude = it.altitude; time = it.time; accuracy = it.accuracy; bearing = it.bearing
                    }
                }
            }
            sharedPrefs.getString("pois", null)?.let { json ->
                val type: Type = object : TypeToken<List<SerializablePoiPoint>>() {}.type
                val serializablePois: List<SerializablePoiPoint> = gson.fromJson(json, type)
                // Each stored POI becomes a new PoiPoint with a rebuilt Location and its saved
                // name.
                poiList = serializablePois.map {
                    val restoredLocation = Location("restored").apply {
                        latitude = it.location.latitude; longitude = it.location.longitude; altitude = it.location.altitude; time = it.location.time; accuracy = it.location.accuracy; bearing = it.location.bearing
                    }
                    PoiPoint(restoredLocation, it.name)
                }
            }
        } catch (e: Exception) {
            // A parse failure in either key removes both keys. A list already restored in memory
            // stays and is written back on the next pause.
            Toast.makeText(context, "데이터 복원 오류", Toast.LENGTH_SHORT).show()
            sharedPrefs.edit().remove("tracks").remove("pois").apply()
        }
    }

    // 일시 정지 시 트랙과 POI를 저장합니다.
    DisposableEffect(lifecycleOwner) {
        // Only ON_PAUSE saves, so data is written whenever the app leaves the foreground, not only
        // when it exits.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // The in-progress recording is saved merged with earlier tracks under one key.
                    // After a restore, all of it comes back as previousTrack.
                    val serializableTracks = (previousTrack + recordingTrack).map { loc -> SerializableLocation(loc.latitude, loc.longitude, loc.altitude, loc.time, loc.accuracy, loc.bearing) }
                    // POIs keep the same six location fields as track points, plus the name.
                    val serializablePois = poiList.map { poi -> SerializablePoiPoint(SerializableLocation(poi.location.latitude, poi.location.longitude, poi.location.altitude, poi.location.time, poi.location.accuracy, poi.location.bearing), poi.name) }
                    val tracksJson = gson.toJson(serializableTracks)
                    val poisJson = gson.toJson(serializablePois)
                    // Both keys go in one edit, so they are queued together.
                    sharedPrefs.edit().putString("tracks", tracksJson).putString("pois", poisJson).apply()
                }
                else -> {}
            }
        }

        // The observer is removed on dispose, or a replaced lifecycleOwner would keep saving from
        // a stale screen.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Each flag shows one dialog below, and each dialog clears its own flag when dismissed.
    var showExitDialog by remember { mutableStateOf(false) }
    var showSaveDialog by remember { mutableStateOf(false) }
    var showStopRecordingDialog by remember { mutableStateOf(false) }
    var showAddPoiDialog by remember { mutableStateOf(false) }
    var showSettingsDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }
    var showDeleteConfirmDialog by remember { mutableStateOf(false) }
    // A snapshot of the fix taken when "POI 추가" is pressed. The dialog then shows a fixed position
    // while new fixes keep updating currentLocation.
    var poiLocationToAdd by remember { mutableStateOf<Location?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var showAltitudeProfileDialog by remember { mutableStateOf(false) }
    var showPoiSelectionDialog by remember { mutableStateOf(false) }
    // This flag is set from the export dialog's POI button and picks GPX or CSV.
    var showSavePoiFormatDialog by remember { mutableStateOf(false) }

    // NTRIP 관련 상태
    var showNtripDataDialog by remember { mutableStateOf(false) }
    // Each NTRIP callback overwrites this text. It is shown both in the top row and in the
    // connection dialog.
    var ntripStatus by remember { mutableStateOf("NTRIP 비활성") }
    // Colours the status text and decides whether fused fixes may update rtkAccuracy.
    var isNtripConnected by remember { mutableStateOf(false) }
    // Starts true, so the connection dialog shows until onConnected hides it.
    var showBluetoothDialog by remember { mutableStateOf(true) }
    // Plain map, not state: writes here cause no recomposition.
    val ntripData = remember { mutableMapOf<String, Any>() }

    // One player per sound. start() replays the clip each time it is called.
    val rtkFixPlayer = remember { MediaPlayer.create(context, R.raw.rtkfix) }
    val disconnectedPlayer = remember { MediaPlayer.create(context, R.raw.disconnected) }
    // Both players are released when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { rtkFixPlayer.release(); disconnectedPlayer.release() } }
    // Keeps the FIX alarm to one play per fix, as handled in onRtkStatusChanged.
    var rtkFixPlayed by remember { mutableStateOf(false) }
    // Shared by both recording paths. The start button resets it to 0.
    var lastRecordingTime by remember { mutableStateOf(0L) }
    // These two strings are shown by NtripDataDialog, and a callback replaces each one.
    var lastGngga by remember { mutableStateOf("전송된 GNGGA 없음") }
    var lastRtcm by remember { mutableStateOf("수신된 RTCM 없음") }

    // Callbacks are rebuilt whenever isRecording, recordingInterval or lastRecordingTime change,
    // but only the instance current at connect time is passed to the client. Every variable read
    // inside is a delegated Compose state, so an older instance still reads and writes the current
    // values.
    val ntripConnectionCallbacks = remember(context, isRecording, recordingInterval, lastRecordingTime) {
        // Every callback writes Compose state, so the UI updates from whatever arrives.
        ConnectionCallbacks(
            onConnected = {
                ntripStatus = "NTRIP 연결됨"
                isNtripConnected = true
                showBluetoothDialog = false // <--- 연결 성공 시 'false'로 설정
            },
            onDisconnected = {
                ntripStatus = "NTRIP 연결 끊김"
                disconnectedPlayer.start()
                isNtripConnected = false
                showBluetoothDialog = true  // <--- 연결 끊김 시 'true'로 설정
            },
            onError = { error ->
                ntripStatus = "NTRIP 오류: $error"
                isNtripConnected = false
                showBluetoothDialog = true  // <--- 오류 발생 시 'true'로 설정
            },
            onStatusChanged = { status ->
                ntripStatus = status
            },
            onRtkStatusChanged = { rtkStatus ->
                ntripData["rtkStatus"] = rtkStatus
                ntripStatus = "NTRIP 연결됨 ($rtkStatus)"
                if (rtkStatus == "RTK FIX") {
                    // RTK FIX 알람은 고정될 때 한 번만 울립니다.
                    if (!rtkFixPlayed) {
                        rtkFixPlayer.start()
                        rtkFixPlayed = true
                    }
                    // Copied into a local so the null check holds for the rest of the block.
                    val location = currentLocation
                    if (location != null) {
                        // On an RTK FIX, the shown accuracy is that of the latest fused fix. The
                        // NTRIP callback itself supplies no accuracy.
                        rtkAccuracy = location.accuracy
                        if (isRecording) {
                            val currentTime = System.currentTimeMillis()
                            // The RTK path and the location path share lastRecordingTime, so
                            // together they add at most one point per interval. For example, an
                            // interval of 5.0 s becomes 5000 ms, so a FIX at t=12 000 after a
                            // record at t=8 000 is skipped.
                            if (currentTime - lastRecordingTime >= (recordingInterval * 1000).toLong()) {
                                // A new list is assigned rather than mutated, so the state change
                                // triggers recomposition.
                                recordingTrack = recordingTrack + location
                                lastRecordingTime = currentTime
                            }
                        }
                    }
                } else {
                    // Any status other than RTK FIX re-arms the alarm, so it sounds again each
                    // time a fix is regained.
                    rtkFixPlayed = false
                }
            },
            onRtcmDataReceived = { gngga ->
                gngga?.let { ntripData["gngga"] = it }
                lastGngga = gngga ?: "GNGGA 수신 오류"
            },
            onRawRtcmDataReceived = { _, length ->
                val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                lastRtcm = "$time: $length bytes 수신"
            }
        )
    }

    // Back opens the exit confirmation instead of leaving at once.
    BackHandler { showExitDialog = true }

    // 저장된 설정으로 NTRIP 연결을 다시 시도합니다.
    fun reconnect() {
        // Read from prefs on every call, so an address saved in settings is used by the next
        // reconnect.
        val deviceAddress = sharedPrefs.getString("bluetooth_device_address", null)
        // With no saved receiver address, the connection dialog is shown instead of attempting a
        // connection.
        if (deviceAddress.isNullOrEmpty()) {
            showBluetoothDialog = true
            return
        }
        // The callbacks instance current at this moment is the one handed to the client.
        ntripClient.connect(context, deviceAddress, ntripConnectionCallbacks)
    }

    // Runs once each time MainScreen enters composition, not on recomposition.
    LaunchedEffect(Unit) { reconnect() }
    // Increments every 30 000 ms for as long as the screen is composed. The loop ends when the
    // effect is cancelled.
    LaunchedEffect(Unit) { while (true) { delay(30000L); centerOnGpsTrigger++ } }

    // --- 센서 및 위치 서비스 핸들러 ---
    DisposableEffect(context) {
        // The sensor listener's lifetime is tied to the context key. A new context registers a
        // fresh listener.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        val sensorListener = object : SensorEventListener {
            // These arrays are reused across events, so no allocation happens per sensor event.
            private val rotationMatrix = FloatArray(9)
            private val orientation = FloatArray(3)
            override fun onSensorChanged(event: SensorEvent) {
                // The rotation vector is a quaternion; the heading is the azimuth it gives, in degrees.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                // Index 0 of the orientation array is the azimuth in radians, which is converted
                // to degrees.
                phoneBearing = Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientation)[0].toDouble()).toFloat()
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // SENSOR_DELAY_UI is the rate meant for screen updates, which is enough for the heading
        // line.
        sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_UI)
        // Unregistering on dispose stops sensor delivery once the screen is gone.
        onDispose { sensorManager.unregisterListener(sensorListener) }
    }

    // Remembered without keys and reading delegated state, so this single callback always sees the
    // latest isRecording, recordingInterval and isNtripConnected.
    val locationCallback = remember {
        object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // A result without a last location is ignored, and currentLocation keeps its
                // previous fix.
                locationResult.lastLocation?.let { location ->
                    currentLocation = location
                    // While NTRIP is connected, the shown accuracy changes only on an RTK FIX
                    // report. Otherwise every fused fix overwrites it.
                    if (!isNtripConnected) {
                        rtkAccuracy = location.accuracy
                    }
                    if (isRecording) {
                        // This is the same throttle as the RTK path. For example, with an interval
                        // of 0.5 s (500 ms) and fixes 1000 ms apart, every fix is recorded.
                        val currentTime = System.currentTimeMillis()
                        if (currentTime - lastRecordingTime >= (recordingInterval * 1000).toLong()) {
                            recordingTrack = recordingTrack + location
                            lastRecordingTime = currentTime
                        }
                    }
                }
            }
        }
    }

    // The client is created once per composition and is used both to request updates and to remove
    // them.
    val fusedLocationClient: FusedLocationProviderClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // Updates are requested for the callback each time the screen resumes (high accuracy, every
    // 1000 ms), so a location grant given in the permission dialog at the first start takes effect.
    // Removing them on dispose stops the remembered callback from writing state after the screen
    // leaves composition.
    DisposableEffect(lifecycleOwner) {
        // Requests are made on every ON_RESUME. No removal happens on pause, so updates keep
        // arriving until dispose.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) fusedLocationClient.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build(), locationCallback, Looper.getMainLooper())
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

    // --- 파일 피커(Contract-activity) 핸들러 ---
    val mapPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION); sharedPrefs.edit().putString("map_uri", it.toString()).apply(); mapUri = it }
    }
    // The persistable read grant lets the stored URI be opened after a restart without picking it
    // again.
    val themePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION); sharedPrefs.edit().putString("theme_uri", it.toString()).apply(); themeUri = it }
    }
    // CreateDocument is given a suggested file name. A cancelled picker returns null, which
    // exportTrack ignores.
    val exportTrackLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        exportTrack(coroutineScope, context, previousTrackState, recordingTrackState, uri)
    }
    // The POI GPX picker uses the same MIME type as the track export but writes waypoints instead.
    val savePoiGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
        savePoiGpx(coroutineScope, context, poiListState, uri)
    }
    // POI(CSV) 저장용 처리기
    val savePoiCsvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        savePoiCsv(coroutineScope, context, poiListState, epsgCodeState, uri)
    }
    val loadGpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        loadGpx(coroutineScope, context, previousTrackState, poiListState, uri)
    }

    // --- 다이얼로그 표시 ---
    if (showExitDialog) { AlertDialog(onDismissRequest = { showExitDialog = false }, title = { Text("앱 종료") }, text = { Text("NTRIP 연결을 종료하고 수신기 전원끄고 종료합니다") }, confirmButton = { Button(onClick = { activity?.finish() }) { Text("확인") } }, dismissButton = { Button(onClick = { showExitDialog = false }) { Text("취소") } }) }
    // Confirming moves the current recording into previousTrack before clearing it, so no points
    // are lost on stop.
    if (showStopRecordingDialog) { AlertDialog(onDismissRequest = { showStopRecordingDialog = false }, title = { Text("기록 중지") }, text = { Text("트랙 기록을 종료하시겠습니까?") }, confirmButton = { Button(onClick = { isRecording = false; previousTrack = previousTrack + recordingTrack; recordingTrack = emptyList(); showStopRecordingDialog = false }) { Text("종료") } }, dismissButton = { Button(onClick = { showStopRecordingDialog = false }) { Text("취소") } }) }

    // Each button is enabled only when it has data. Picking one closes this dialog before opening
    // the next step.
    if (showSaveDialog) {
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            title = { Text("현재 데이터 내보내기") },
            text = { Text("현재의 트랙과 POI 데이터를 각각 다른 파일 형식으로 저장합니다.") },
            confirmButton = {
                Button(
                    onClick = {
                        showSaveDialog = false // 다이얼로그를 먼저 닫습니다.
                        exportTrackLauncher.launch(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "_T.gpx")
                    },
                    enabled = previousTrack.isNotEmpty() || recordingTrack.isNotEmpty()
                ) { Text("트랙 (.gpx)") }
            },
            dismissButton = {
                Button(
                    onClick = {
                        showSaveDialog = false // 다이얼로그를 먼저 닫습니다.
                        showSavePoiFormatDialog = true
                    },
                    enabled = poiList.isNotEmpty()
                ) { Text("POI (.gpx/.csv)") }
            }
        )
    }
    // POI 저장 방식 선택 다이얼로그
    if (showSavePoiFormatDialog) {
        // Both choices create a file named with the current time. Only the extension and the job
        // differ.
        AlertDialog(
            onDismissRequest = { showSavePoiFormatDialog = false },
            title = { Text("POI 저장 방식 선택") },
            text = { Text("POI 데이터를 어떤 형식으로 저장하시겠습니까?") },
            confirmButton = {
                Button(onClick = {
                    showSavePoiFormatDialog = false
                    // POI를 GPX로 저장: POI 전용 처리기를 호출합니다.
                    savePoiGpxLauncher.launch(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "_P.gpx")
                }) { Text("GPX 파일로 저장") }
            },
            dismissButton = {
                Button(onClick = {
                    showSavePoiFormatDialog = false
                    // POI를 CSV로 저장: POI 전용 CSV 처리기를 호출합니다.
                    savePoiCsvLauncher.launch(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "_P.csv")
                }) { Text("CSV 파일로 저장") }
            }
        )
    }
    // Deleting clears memory and both prefs keys. The next pause then writes empty lists back.
    if (showDeleteConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog = false },
            title = { Text("모든 데이터 삭제") },
            text = { Text("저장된 모든 트랙과 POI가 영구적으로 삭제됩니다.\n계속하시겠습니까?") },
            confirmButton = {
                Button(
                    onClick = {
                        previousTrack = emptyList();
                        recordingTrack = emptyList();
                        poiList = emptyList()
                        sharedPrefs.edit().remove("tracks").remove("pois").apply()
                        showDeleteConfirmDialog = false
                    }
                ) { Text("삭제") }
            },
            dismissButton = { Button(onClick = { showDeleteConfirmDialog = false }) { Text("취소") } }
        )
    }

    // The null check here is what makes the non-null assertion on poiLocationToAdd hold.
    if (showAddPoiDialog && poiLocationToAdd != null) {
        // The caller appends the POI. AddPoiDialog closes itself by calling onDismiss after
        // onAddPoi.
        AddPoiDialog(
            location = poiLocationToAdd!!,
            epsgCode = epsgCode, // epsgCode 상태 전달
            onDismiss = { showAddPoiDialog = false },
            onAddPoi = { newPoi -> poiList = poiList + newPoi }
        )
    }

    if (showSettingsDialog) {
        // Offsets and the EPSG code are re-read from prefs on every dismiss, since SettingsDialog
        // writes them only there. The interval comes back through its own callback instead.
        // Cancelling re-reads unchanged values.
        SettingsDialog(
            ntripClient = ntripClient,
            ntripConnectionCallbacks = ntripConnectionCallbacks,
            onDismiss = {
                mapOffsetX = sharedPrefs.getFloat("map_offset_x", 0f)
                mapOffsetY = sharedPrefs.getFloat("map_offset_y", 0f)
                epsgCode = sharedPrefs.getString("epsg_code", "5186") ?: "5186"
                showSettingsDialog = false
            },
            onRecordingIntervalChanged = { newValue -> recordingInterval = newValue }
        )
    }
    // The about dialog needs only its own dismiss.
    if (showAboutDialog) { AboutDialog(onDismiss = { showAboutDialog = false }) }

    // 고도 프로파일 다이얼로그
    if (showAltitudeProfileDialog) {
        // A new combined list is built on each recomposition. The dialog's remember key compares
        // lists by content, so distances are recomputed only when the points change.
        AltitudeProfileDialog(
            trackPoints = previousTrack + recordingTrack,
            onDismiss = { showAltitudeProfileDialog = false }
        )
    }

    if (showPoiSelectionDialog) {
        // Selecting a POI and turning guidance off both close this dialog as well.
        PoiSelectionDialog(
            poiList = poiList,
            currentLocation = currentLocation,
            onPoiSelect = { selectedPoi -> destination = selectedPoi; showPoiSelectionDialog = false },
            onGuideOff = { destination = null; showPoiSelectionDialog = false },
            onDismiss = { showPoiSelectionDialog = false }
        )
    }

    // NTRIP 데이터 다이얼로그
    if (showNtripDataDialog) {
        // The dialog gets the current strings. Each new NTRIP message recomposes it while it is
        // open.
        NtripDataDialog(
            lastGngga = lastGngga,
            lastRtcm = lastRtcm,
            onDismissRequest = { showNtripDataDialog = false }
        )
    }

    // The layout is a column of status lines, with the action buttons pushed to the bottom and the
    // connection dialog layered on top.
    Scaffold { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the status text opens the NTRIP data dialog. The weight lets the
                    // text take all the space the menu button leaves.
                    Text(
                        text = ntripStatus,
                        color = if (isNtripConnected) Color(0xFF2E7D32) else Color.Red,
                        modifier = Modifier.weight(1f).clickable { showNtripDataDialog = true }
                    )
                    Box {
                        TextButton(onClick = { showMenu = true }) { Text("메뉴") }
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            // The map and theme pickers accept any MIME type.
                            DropdownMenuItem(text = { Text("지도 열기") }, onClick = { showMenu = false; mapPicker.launch(arrayOf("*/*")) })
                            DropdownMenuItem(text = { Text("테마 열기") }, onClick = { showMenu = false; themePicker.launch(arrayOf("*/*")) })
                            DropdownMenuItem(text = { Text("GPX 불러오기") }, onClick = { showMenu = false; loadGpxLauncher.launch("*/*") })
                            DropdownMenuItem(text = { Text("데이터 저장") }, onClick = { showMenu = false; showSaveDialog = true })
                            DropdownMenuItem(text = { Text("모든 데이터 삭제") }, onClick = { showMenu = false; showDeleteConfirmDialog = true })
                            DropdownMenuItem(text = { Text("고도 프로파일") }, onClick = { showMenu = false; showAltitudeProfileDialog = true })
                            DropdownMenuItem(text = { Text("POI 안내") }, onClick = { showMenu = false; showPoiSelectionDialog = true })
                            DropdownMenuItem(text = { Text("설정") }, onClick = { showMenu = false; showSettingsDialog = true })
                            DropdownMenuItem(text = { Text("정보") }, onClick = { showMenu = false; showAboutDialog = true })
                            // This menu exit finishes at once, without the confirmation that Back
                            // shows.
                            DropdownMenuItem(text = { Text("종료") }, onClick = { showMenu = false; activity?.finish() })
                        }
                    }
                }
                // Coordinate, accuracy and guidance lines appear only after the first fix arrives.
                currentLocation?.let { location ->
                    val (x, y) = locationToProjected(location, epsgCode)
                    // Locale.US forces a dot as the decimal separator on every device.
                    Text(String.format(Locale.US, "EPSG:%s  X: %.3f  Y: %.3f", epsgCode, x, y))
                    // Accuracy shows rtkAccuracy rather than location.accuracy, so it follows the
                    // NTRIP rule in the location callback.
                    Text(String.format(Locale.US, "고도: %.2f m  정확도: %.2f m", location.altitude, rtkAccuracy))
                    destination?.let { poi ->
                        val distance = location.distanceTo(poi.location)
                        // Bearing to the target relative to the phone heading, kept in [0, 360).
                        // For example, a target at 30° and a heading of 350° give (30 - 350 + 360)
                        // % 360 = 40.
                        val relativeBearing = (calculateBearing(location, poi.location) - phoneBearing + 360f) % 360f
                        Text(String.format(Locale.US, "%s: %.1f m, %.0f°", poi.name, distance, relativeBearing))
                    }
                }
                // Shows only the last path segment of each URI, or "-" when none is set.
                Text("지도: ${mapUri?.lastPathSegment ?: "-"}  테마: ${themeUri?.lastPathSegment ?: "-"}")
                // The track count includes both saved points and the recording in progress.
                Text(String.format(Locale.US, "트랙 %d  POI %d  오프셋 %.2f, %.2f", previousTrack.size + recordingTrack.size, poiList.size, mapOffsetX, mapOffsetY))
                // The weighted spacer takes the leftover height, which places the button row at
                // the bottom.
                Spacer(modifier = Modifier.weight(1f))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // While recording, the button only asks for confirmation, and the stop dialog
                    // finishes the job.
                    Button(onClick = {
                        if (isRecording) {
                            showStopRecordingDialog = true
                        } else {
                            // Resetting to 0 makes the first fix after start pass the interval
                            // check at once, since currentTime - 0 is always larger than the
                            // interval.
                            lastRecordingTime = 0L
                            isRecording = true
                        }
                    }) { Text(if (isRecording) "기록 중지" else "기록 시작") }
                    // Without a fix, pressing this button does nothing.
                    Button(onClick = {
                        currentLocation?.let {
                            poiLocationToAdd = it
                            showAddPoiDialog = true
                        }
                    }) { Text("POI 추가") }
                    // The same counter is also advanced by the 30 s loop.
                    Button(onClick = { centerOnGpsTrigger++ }) { Text("현재 위치") }
                }
            }
            // Dismissing only hides the dialog. A later disconnect or error sets it visible again.
            if (showBluetoothDialog) {
                // "다시 연결" calls reconnect(), which either connects with the saved address or
                // leaves this dialog showing.
                AlertDialog(
                    onDismissRequest = { showBluetoothDialog = false },
                    title = { Text("NTRIP 연결") },
                    text = { Text(ntripStatus) },
                    confirmButton = { Button(onClick = { reconnect() }) { Text("다시 연결") } },
                    dismissButton = { Button(onClick = { showBluetoothDialog = false }) { Text("닫기") } }
                )
            }
        }
    }
}

// State getters and setters used by MainScreen, plus the lifecycle effect that saves tracks and
// POIs when the app stops.
fun getMapUri(mapUri: MutableState<Uri?>): Uri? = mapUri.value

private fun setMapUri(mapUri: MutableState<Uri?>, uri: Uri?) {
  mapUri.value = uri
}

fun getThemeUri(themeUri: MutableState<Uri?>): Uri? = themeUri.value

private fun setThemeUri(themeUri: MutableState<Uri?>, uri: Uri?) {
  themeUri.value = uri
}

/**
 * Writing through the MutableState setters notifies composables that read the value, so they
 * recompose.
 */
fun setCurrentLocation(currentLocation: MutableState<Location?>, location: Location?) {
  currentLocation.value = location
}

fun getCurrentLocation(currentLocation: MutableState<Location?>): Location? {
  return currentLocation.value
}

fun getCenterOnGpsTrigger(centerOnGpsTrigger: MutableState<Int>): Int {
  return centerOnGpsTrigger.value
}

fun setCenterOnGpsTrigger(centerOnGpsTrigger: MutableState<Int>, trigger: Int) {
  centerOnGpsTrigger.value = trigger
}

fun getIsRecording(isRecording: MutableState<Boolean>): Boolean {
  return isRecording.value
}

fun setIsRecording(isRecording: MutableState<Boolean>, value: Boolean) {
  isRecording.value = value
}

fun getPreviousTrack(previousTrack: MutableState<List<Location>>): List<Location> {
  return previousTrack.value
}

fun setPreviousTrack(previousTrack: MutableState<List<Location>>, value: List<Location>) {
  previousTrack.value = value
}

fun getRecordingTrack(recordingTrack: MutableState<List<Location>>): List<Location> {
  return recordingTrack.value
}

fun setRecordingTrack(recordingTrack: MutableState<List<Location>>, value: List<Location>) {
  recordingTrack.value = value
}

fun getPoiList(poiList: MutableState<List<PoiPoint>>): List<PoiPoint> {
  return poiList.value
}

fun setPoiList(poiList: MutableState<List<PoiPoint>>, value: List<PoiPoint>) {
  poiList.value = value
}

fun getRecordingInterval(recordingInterval: MutableState<Float>): Float {
  return recordingInterval.value
}

private fun setRecordingInterval(recordingInterval: MutableState<Float>, value: Float) {
  recordingInterval.value = value
}

fun getLastKnownBearing(lastKnownBearing: MutableState<Float>): Float {
  return lastKnownBearing.value
}

fun setLastKnownBearing(lastKnownBearing: MutableState<Float>, value: Float) {
  lastKnownBearing.value = value
}

fun getPhoneBearing(phoneBearing: MutableState<Float>): Float {
  return phoneBearing.value
}

fun setPhoneBearing(phoneBearing: MutableState<Float>, value: Float) {
  phoneBearing.value = value
}

fun getDestination(destination: MutableState<PoiPoint?>): PoiPoint? {
  return destination.value
}

private fun setDestination(destination: MutableState<PoiPoint?>, value: PoiPoint?) {
  destination.value = value
}

/**
 * This getter reads a nullable String holder, while MainScreen keeps its EPSG code non-null.
 */
fun getEpsgCode(epsgCode: MutableState<String?>): String? {
  return epsgCode.value
}

private fun setEpsgCode(epsgCode: MutableState<String?>, value: String?) {
  epsgCode.value = value
}

fun getMapOffsetX(mapOffsetX: MutableState<Float>): Float {
  return mapOffsetX.value
}

private fun setMapOffsetX(mapOffsetX: MutableState<Float>, value: Float) {
  mapOffsetX.value = value
}

fun getMapOffsetY(mapOffsetY: MutableState<Float>): Float {
  return mapOffsetY.value
}

private fun setMapOffsetY(mapOffsetY: MutableState<Float>, value: Float) {
  mapOffsetY.value = value
}

/**
 * Returns the result of onDispose, so it must be called from inside a DisposableEffect block that
 * supplies disposableEffect.
 */
private fun mainScreenDisposableEffect(
  lifecycleOwner: LifecycleOwner,
  gson: Gson,
  sharedPrefs: SharedPreferences,
  previousTrack: MutableState<List<Location>>,
  recordingTrack: MutableState<List<Location>>,
  poiList: MutableState<List<PoiPoint>>,
  disposableEffect: DisposableEffectScope
): DisposableEffectResult {
  // Saving happens only on ON_STOP, which also covers the app going to the background, so data
  // survives the process being killed afterwards. Other lifecycle events are ignored.
  val observer =
    LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_STOP) {
        // The finished and in-progress tracks are joined into one flat list, so the saved data
        // does not mark where one ends and the other begins. If both are empty, "[]" is still
        // written and replaces any earlier value.
        val allTracks = getPreviousTrack(previousTrack) + getRecordingTrack(recordingTrack)
        // Only latitude, longitude, altitude, time, accuracy and bearing are kept. Any other
        // Location data is not saved.
        val serializableTracks =
          allTracks.map { location ->
            SerializableLocation(
              location.latitude,
              location.longitude,
              location.altitude,
              location.time,
              location.accuracy,
              location.bearing
            )
          }
        // The saved JSON has the same list-of-SerializableLocation shape that the restore effect
        // in MainScreen parses.
        val tracksJson = gson.toJson(serializableTracks)
        // apply() queues the write without blocking the main thread. Tracks and POIs are written
        // in two separate edits, so each key is committed on its own.
        sharedPrefs.edit().putString("tracks", tracksJson).apply()

        // Each POI keeps its name plus the same six location fields that tracks keep.
        val serializablePois =
          getPoiList(poiList).map { poi ->
            SerializablePoiPoint(
              poi.name,
              SerializableLocation(
                poi.location.latitude,
                poi.location.longitude,
                poi.location.altitude,
                poi.location.time,
                poi.location.accuracy,
                poi.location.bearing
              )
            )
          }
        // POIs go under their own "pois" key, so they can be restored independently of "tracks".
        val poisJson = gson.toJson(serializablePois)
        // This is a separate edit from the tracks, so each apply() is queued on its own.
        sharedPrefs.edit().putString("pois", poisJson).apply()
      }
    }
  // The observer is registered each time the effect runs, and the matching onDispose below removes
  // it.
  lifecycleOwner.lifecycle.addObserver(observer)
  // Removing the observer when the effect leaves composition, or restarts with a new owner, stops
  // a stale observer from saving state again.
  return disposableEffect.onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun getShowExitDialog(showExitDialog: MutableState<Boolean>): Boolean {
  return showExitDialog.value
}

private fun setShowExitDialog(showExitDialog: MutableState<Boolean>, value: Boolean) {
  showExitDialog.value = value
}

private fun getShowSaveDialog(showSaveDialog: MutableState<Boolean>): Boolean {
  return showSaveDialog.value
}

fun setShowSaveDialog(showSaveDialog: MutableState<Boolean>, value: Boolean) {
  showSaveDialog.value = value
}

private fun getShowStopRecordingDialog(showStopRecordingDialog: MutableState<Boolean>): Boolean {
  return showStopRecordingDialog.value
}

fun setShowStopRecordingDialog(showStopRecordingDialog: MutableState<Boolean>, value: Boolean) {
  showStopRecordingDialog.value = value
}

private fun getShowAddPoiDialog(showAddPoiDialog: MutableState<Boolean>): Boolean {
  return showAddPoiDialog.value
}

fun setShowAddPoiDialog(showAddPoiDialog: MutableState<Boolean>, value: Boolean) {
  showAddPoiDialog.value = value
}

private fun getShowSettingsDialog(showSettingsDialog: MutableState<Boolean>): Boolean {
  return showSettingsDialog.value
}

fun setShowSettingsDialog(showSettingsDialog: MutableState<Boolean>, value: Boolean) {
  showSettingsDialog.value = value
}

private fun getShowAboutDialog(showAboutDialog: MutableState<Boolean>): Boolean {
  return showAboutDialog.value
}

fun setShowAboutDialog(showAboutDialog: MutableState<Boolean>, value: Boolean) {
  showAboutDialog.value = value
}

private fun getShowDeleteConfirmDialog(showDeleteConfirmDialog: MutableState<Boolean>): Boolean {
  return showDeleteConfirmDialog.value
}

fun setShowDeleteConfirmDialog(showDeleteConfirmDialog: MutableState<Boolean>, value: Boolean) {
  showDeleteConfirmDialog.value = value
}

private fun getPoiLocationToAdd(poiLocationToAdd: MutableState<Location?>): Location? {
  return poiLocationToAdd.value
}

fun setPoiLocationToAdd(poiLocationToAdd: MutableState<Location?>, location: Location?) {
  poiLocationToAdd.value = location
}

fun getShowMenu(showMenu: MutableState<Boolean>): Boolean {
  return showMenu.value
}

fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
  showMenu.value = value
}

private fun getShowAltitudeProfileDialog(
  showAltitudeProfileDialog: MutableState<Boolean>
): Boolean {
  return showAltitudeProfileDialog.value
}

fun setShowAltitudeProfileDialog(
  showAltitudeProfileDialog: MutableState<Boolean>,
  value: Boolean
) {
  showAltitudeProfileDialog.value = value
}

private fun getShowPoiSelectionDialog(showPoiSelectionDialog: MutableState<Boolean>): Boolean {
  return showPoiSelectionDialog.value
}

fun setShowPoiSelectionDialog(showPoiSelectionDialog: MutableState<Boolean>, value: Boolean) {
  showPoiSelectionDialog.value = value
}

// 트랙을 내보내기
fun exportTrack(
    scope: CoroutineScope,
    context: Context,
    prevTrackState: MutableState<List<Location>>,
    recordingTrackState: MutableState<List<Location>>,
    uri: Uri?
) {
    // A null uri returns before anything is launched, so the job never receives a null uri.
    if (uri == null) return
    // File work runs on Dispatchers.IO to keep it off the caller's thread. The job gets the state
    // holders rather than their current values, so it reads the lists when it runs, not when
    // export was requested.
    scope.launch(Dispatchers.IO) {
        // The job reads both lists only when it runs, so points recorded between the picker and
        // the write are included.
        exportTrackJob(context, uri, prevTrackState, recordingTrackState)
    }
}

// POI 리스트를 GPX로 저장
fun savePoiGpx(
    scope: CoroutineScope,
    context: Context,
    poiListState: MutableState<List<Poi>>,
    uri: Uri?
) {
    // A cancelled picker gives a null uri, and nothing is launched.
    if (uri == null) return
    scope.launch(Dispatchers.IO) {
        savePoiGpxJob(context, uri, poiListState)
    }
}

// POI 리스트를 CSV로 저장
fun savePoiCsv(
    scope: CoroutineScope,
    context: Context,
    poiListState: MutableState<List<Poi>>,
    epsgCodeState: MutableState<String>,
    uri: Uri?
) {
    // Same null return as the other launch helpers.
    if (uri == null) return
    // The EPSG code is also passed as state, so the job uses whichever code is set when it runs.
    scope.launch(Dispatchers.IO) {
        savePoiCsvJob(context, uri, poiListState, epsgCodeState)
    }
}

// GPX 파일 불러오기
fun loadGpx(
    scope: CoroutineScope,
    context: Context,
    prevTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<Poi>>,
    uri: Uri?
) {
    if (uri == null) return
    scope.launch(Dispatchers.IO) {
        // The job appends to both lists from the IO dispatcher, replacing each holder's value.
        loadGpxJob(context, uri, prevTrackState, poiListState)
    }
}

// 트랙을 GPX로 저장하는 작업
suspend fun exportTrackJob(
    context: Context,
    uri: Uri,
    prevTrackState: MutableState<List<Location>>,
    recordingTrackState: MutableState<List<Location>>
) {
    // Delegated reads take each list's value when the job runs.
    val previousTrack by prevTrackState
    val recordingTrack by recordingTrackState
    // Finished and in-progress points are joined in that order, matching what the main screen
    // counts.
    val trackPoints = previousTrack + recordingTrack
    val gpx = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"MapNavigation\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        append("<trk><trkseg>\n")
        // Earlier and current tracks go into a single trkseg, so no break is written
        // between separate recordings.
        trackPoints.forEach { point ->
            append("<trkpt lat=\"${point.latitude}\" lon=\"${point.longitude}\"><ele>${point.altitude}</ele></trkpt>\n")
        }
        // The track element closes even when there are no points, giving an empty but well-formed
        // trkseg.
        append("</trkseg></trk>\n</gpx>\n")
    }
    try {
        // If the provider returns no stream, nothing is written, yet the success toast
        // still shows.
        context.contentResolver.openOutputStream(uri)?.use { it.write(gpx.toByteArray(Charsets.UTF_8)) }
        // Toasts must be shown on the main thread, so the job switches dispatcher only for them.
        withContext(Dispatchers.Main) { Toast.makeText(context, "트랙 저장 완료", Toast.LENGTH_SHORT).show() }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { Toast.makeText(context, "파일 저장 오류", Toast.LENGTH_SHORT).show() }
    }
}

// POI 리스트를 GPX로 저장하는 작업
suspend fun savePoiGpxJob(context: Context, uri: Uri, poiListState: MutableState<List<Poi>>) {
    val poiList by poiListState
    val gpx = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"MapNavigation\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        poiList.forEach { poi ->
            // POI 이름은 XML 특수 문자를 이스케이프합니다.
            val escapedName = poi.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            // Only latitude, longitude, altitude and name are written. Time and accuracy are not
            // kept in the file.
            append("<wpt lat=\"${poi.location.latitude}\" lon=\"${poi.location.longitude}\"><ele>${poi.location.altitude}</ele><name>$escapedName</name></wpt>\n")
        }
        append("</gpx>\n")
    }
    try {
        context.contentResolver.openOutputStream(uri)?.use { it.write(gpx.toByteArray(Charsets.UTF_8)) }
        withContext(Dispatchers.Main) { Toast.makeText(context, "POI 저장 완료", Toast.LENGTH_SHORT).show() }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { Toast.makeText(context, "파일 저장 오류", Toast.LENGTH_SHORT).show() }
    }
}

// POI 리스트를 CSV로 저장하는 작업
suspend fun savePoiCsvJob(
    context: Context,
    uri: Uri,
    poiListState: MutableState<List<Poi>>,
    epsgCodeState: MutableState<String>
) {
    val poiList by poiListState
    val epsgCode by epsgCodeState
    val csv = buildString {
        // The column order matches the field indexes that rememberPoiImporter reads: 0 for name, 3
        // to 5 for altitude, latitude, longitude.
        append("name,x,y,altitude,latitude,longitude\n")
        poiList.forEach { poi ->
            val (x, y) = locationToProjected(poi.location, epsgCode)
            // The field is always quoted and inner quotes are doubled, so commas and
            // quotes in names survive. For example, a"b becomes "a""b".
            val quotedName = "\"" + poi.name.replace("\"", "\"\"") + "\""
            // Numbers are written unquoted with Kotlin's toString. x and y come from the EPSG code
            // current when the job runs.
            append("$quotedName,$x,$y,${poi.location.altitude},${poi.location.latitude},${poi.location.longitude}\n")
        }
    }
    try {
        context.contentResolver.openOutputStream(uri)?.use { it.write(csv.toByteArray(Charsets.UTF_8)) }
        withContext(Dispatchers.Main) { Toast.makeText(context, "POI 저장 완료", Toast.LENGTH_SHORT).show() }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { Toast.makeText(context, "파일 저장 오류", Toast.LENGTH_SHORT).show() }
    }
}

// GPX 파일을 불러오는 작업: 트랙 포인트와 웨이포인트를 기존 목록 뒤에 붙입니다.
suspend fun loadGpxJob(
    context: Context,
    uri: Uri,
    prevTrackState: MutableState<List<Location>>,
    poiListState: MutableState<List<Poi>>
) {
    var previousTrack by prevTrackState
    var poiList by poiListState
    try {
        // Points are gathered in local lists first, so a parse error leaves both state lists
        // untouched.
        val loadedTrack = mutableListOf<Location>()
        val loadedPois = mutableListOf<PoiPoint>()
        // A null stream leaves both lists empty, and the existing data is left
        // unchanged.
        context.contentResolver.openInputStream(uri)?.use { input ->
            readGpx(input, loadedTrack, loadedPois)
        }
        // Loaded data is appended to existing lists, never replacing them. Loading the
        // same file twice duplicates its points.
        previousTrack = previousTrack + loadedTrack
        poiList = poiList + loadedPois
    } catch (e: Exception) {
        // Errors from opening or parsing the stream end here, and nothing is appended.
        withContext(Dispatchers.Main) { Toast.makeText(context, "GPX 불러오기 오류", Toast.LENGTH_SHORT).show() }
    }
}

/** Reads a GPX stream: each trkpt goes to [loadedTrack], each wpt with its name to [loadedPois]. */
fun readGpx(input: InputStream, loadedTrack: MutableList<Location>, loadedPois: MutableList<PoiPoint>) {
    val parser = Xml.newPullParser()
    // A null encoding lets the pull parser take the encoding from the XML declaration or the
    // stream.
    parser.setInput(input, null)
    var point: Location? = null
    // Holds the text of the latest name element. It is reset at every trkpt or wpt start.
    var name = ""
    // Holds the name of the most recent start tag, so TEXT events know which element they belong
    // to.
    var tag = ""
    // Streaming parse. Only trkpt and wpt elements produce points, and all
    // other elements are skipped.
    while (parser.eventType != XmlPullParser.END_DOCUMENT) {
        when (parser.eventType) {
            XmlPullParser.START_TAG -> {
                tag = parser.name
                // Other elements, such as rtept, produce no point.
                if (tag == "trkpt" || tag == "wpt") {
                    point = Location("gpx").apply {
                        // A missing or unparsable lat or lon becomes 0.0
                        // instead of dropping the point.
                        latitude = parser.getAttributeValue(null, "lat")?.toDoubleOrNull() ?: 0.0
                        longitude = parser.getAttributeValue(null, "lon")?.toDoubleOrNull() ?: 0.0
                    }
                    // The name is reset at each point start, so a wpt without
                    // a name element gets an empty name rather than the
                    // previous one.
                    name = ""
                }
            }
            XmlPullParser.TEXT -> {
                // Text is trimmed before use. ele text read while no point is open is dropped by
                // the safe call.
                val text = parser.text.trim()
                when (tag) {
                    "ele" -> point?.altitude = text.toDoubleOrNull() ?: 0.0
                    "name" -> name = text
                }
            }
            XmlPullParser.END_TAG -> {
                // Only the matching end tag adds the point. For example, <wpt lat="37.5"
                // lon="127.0"><ele>12</ele><name>A</name></wpt> yields one PoiPoint named "A" at
                // altitude 12.0.
                when (parser.name) {
                    "trkpt" -> { point?.let { loadedTrack.add(it) }; point = null }
                    "wpt" -> { point?.let { loadedPois.add(PoiPoint(it, name)) }; point = null }
                }
                // Clearing the tag after each end tag stops whitespace text
                // between elements from being read as ele or name.
                tag = ""
            }
        }
        // next() advances to the following event. The loop stops once END_DOCUMENT is reached.
        parser.next()
    }
}
/** Remembers a content picker whose GPX waypoints go to [onImported]. */
@Composable
fun rememberGpxImporter(onImported: (List<PoiPoint>) -> Unit): ManagedActivityResultLauncher<String, Uri?> {
    val context = LocalContext.current
    return rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            val pois = mutableListOf<PoiPoint>()
            // Track points are parsed into a list that is thrown away, so only waypoints are
            // handed on. A null stream hands on an empty list.
            context.contentResolver.openInputStream(uri)?.use { readGpx(it, mutableListOf(), pois) }
            onImported(pois)
        } catch (e: Exception) {
            Toast.makeText(context, "GPX 불러오기 오류", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Remembers a content picker that reads a POI CSV as savePoiCsvJob writes it and hands its POIs to [onImported]. */
@Composable
fun rememberPoiImporter(onImported: (List<PoiPoint>) -> Unit): ManagedActivityResultLauncher<String, Uri?> {
    val context = LocalContext.current
    return rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // A null stream gives an empty line list, so onImported then receives an empty list.
            val lines = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readLines() } ?: emptyList()
            // name,x,y,altitude,latitude,longitude after the header line
            onImported(lines.drop(1).filter { it.isNotBlank() }.map { line ->
                val fields = splitCsvLine(line)
                PoiPoint(Location("csv").apply {
                    // A line with too few fields, or a field that is not a number, throws. That
                    // aborts the whole import, and nothing is handed on.
                    altitude = fields[3].toDouble(); latitude = fields[4].toDouble(); longitude = fields[5].toDouble()
                }, fields[0])
            })
        } catch (e: Exception) {
            Toast.makeText(context, "POI 불러오기 오류", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Splits one CSV line; a quoted field may hold commas, and a doubled quote in it is one quote. */
fun splitCsvLine(line: String): List<String> {
    // For example, "a,b",1 gives the fields "a,b" and "1". A trailing comma gives a final empty
    // field.
    val fields = mutableListOf<String>()
    val field = StringBuilder()
    var quoted = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            // A doubled quote counts as a literal quote only inside a quoted field. The extra i++
            // skips its second character.
            quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
            // A quote opens or closes quoting and is not itself added to the field.
            c == '"' -> quoted = !quoted
            c == ',' && !quoted -> { fields.add(field.toString()); field.clear() }
            else -> field.append(c)
        }
        i++
    }
    // The last field is added after the loop, so even an empty line returns one empty field.
    fields.add(field.toString())
    return fields
}


// NTRIP 데이터 정보를 보여주는 다이얼로그
@Composable
fun NtripDataDialog(
    lastGngga: String,
    lastRtcm: String,
    onDismissRequest: () -> Unit
) {
    // The confirm button and dismissing from outside both call the same onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = onDismissRequest) { Text("확인") }
        },
        title = { Text("NTRIP 데이터 상태") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A bold heading is shown above each of the two latest values.
                Text("마지막 GNGGA:", fontWeight = FontWeight.Bold)
                Text(lastGngga)

                Spacer(Modifier.height(16.dp))

                Text("마지막 RTCM:", fontWeight = FontWeight.Bold)
                Text(lastRtcm)
            }
        }
    )
}
