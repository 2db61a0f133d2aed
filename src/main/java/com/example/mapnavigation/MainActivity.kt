/*
 * Tracks the device position from two sources and shows it on a Compose screen. One source is NMEA
 * data delivered through an NtripClient; the other is the fused location provider. Both write the
 * same remembered state: currentLocation, and recordingTrack while recording is on. GST sentences
 * store standard deviations in gngstData, which the NMEA position callback reads to rate accuracy,
 * and fixes rated worse than 30 m are dropped. On first start, permission launchers request
 * access; a permission-keyed effect then starts or removes location updates, and leaving
 * composition disconnects NTRIP.
 */
package com.example.mapnavigation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import kotlin.math.pow

/**
 * Hosts the composable screen; no other activity state is kept here.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainScreen() }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
fun MainScreen() {
    val context = LocalContext.current
    // The cast requires the composition's context to be a LifecycleOwner; ComponentActivity is
    // one, and any other host would throw ClassCastException here.
    val lifecycleOwner = context as LifecycleOwner
    val coroutineScope = rememberCoroutineScope()
    // Both players are created once per composition and shared by the NTRIP callbacks below, which
    // play them on disconnect and on the first RTK fix.
    val mediaPlayer = remember { MediaPlayer.create(context, R.raw.ring) }
    val rtkFixPlayer = remember { MediaPlayer.create(context, R.raw.rtkfix) }

    // Keyed on Unit, so both players are released exactly once, when MainScreen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { mediaPlayer.release(); rtkFixPlayer.release() } }

    // --- State Declarations ---
    val pois = remember { mutableStateListOf<PointOfInterest>() }
    var isRecording by remember { mutableStateOf(false) }
    // Appends build a new list rather than mutating, so each added point is a state change that
    // Compose observes.
    var recordingTrack by remember { mutableStateOf<List<Location>>(emptyList()) }
    var lastKnownBearing by remember { mutableStateOf(0f) }
    var currentLocation by remember { mutableStateOf<Location?>(null) }
    // Seconds between recorded points; both recording paths multiply it by 1000 to compare with
    // millisecond timestamps.
    var recordingInterval by remember { mutableStateOf(3.0f) }
    var lastRecordingTime by remember { mutableStateOf(0L) }
    var lastGngga by remember { mutableStateOf("대기중...") }
    var lastRtcm by remember { mutableStateOf("") }

    val selectedPoiForDialog = remember { mutableStateOf<PointOfInterest?>(null) }
    val showPoiSettingsDialog = remember { mutableStateOf(false) }
    val showNtripSettingsDialog = remember { mutableStateOf(false) }
    var showSavePoiFormatDialog by remember { mutableStateOf(false) }
    val showTrackSettingsDialog = remember { mutableStateOf(false) }
    var showNtripDataDialog by remember { mutableStateOf(false) }
    var ntripStatus by remember { mutableStateOf("연결 대기중...") }
    var isNtripConnected by remember { mutableStateOf(false) }
    var showBluetoothDialog by remember { mutableStateOf(false) }
    // Set after the fix sound plays, so the sound plays at most once while this flag stays true.
    var rtkFixPlayed by remember { mutableStateOf(false) }

    // NMEA 데이터 관련 임시 변수
    val gngstData = remember { mutableMapOf<String, Float>() }

    // --- NTRIP Client ---
    val ntripClient = remember {
        // The lambdas capture the delegated state variables above, so writes from NTRIP data
        // update the UI directly.
        NtripClient(
            onNmeaData = { nmeaData ->
                val lat = nmeaData.latitude
                val lon = nmeaData.longitude
                if (lat != null && lon != null && (lat != 0.0 || lon != 0.0)) {
                    // GNGST 데이터 기반의 실제 정확도 계산 (우선)
                    val latError = gngstData["latStdDev"]
                    // Uses whatever values the last GST sentence left in gngstData; before any GST
                    // arrives both are null and the HDOP branch is taken.
                    val lonError = gngstData["lonStdDev"]

                    // Example: lat 0.03 m and lon 0.04 m give sqrt(0.0009 + 0.0016) = 0.05 m. A
                    // stored 0 fails the > 0 test, so the HDOP is used instead, and with no HDOP
                    // 999 is used, which the 30 m check rejects.
                    val actualAccuracy = if (latError != null && lonError != null && latError > 0 && lonError > 0) {
                        kotlin.math.sqrt(latError.pow(2) + lonError.pow(2))
                    } else {
                        // GNGST 데이터가 없으면 GGA의 HDOP를 2차 스펙으로 사용
                        nmeaData.hdop?.toFloat() ?: 999f
                    }

                    // 정확도가 30m 를 초과하면 위치 데이터를 사용하지 않음
                    if (actualAccuracy > 30.0f) {
                        // A rejected fix only changes the status text; currentLocation and the
                        // track keep their previous values.
                        ntripStatus = "오차범위 초과: ${"%.2f".format(Locale.US, actualAccuracy)}m"
                    } else {
                        // Accuracy here is the computed figure, not a receiver-reported one, so
                        // consumers of currentLocation see the GST or HDOP value.
                        val newLocation = Location("NMEA").apply {
                            this.latitude = lat
                            this.longitude = lon
                            this.altitude = nmeaData.altitude ?: 0.0
                            this.accuracy = actualAccuracy
                            time = System.currentTimeMillis()
                            // The bearing comes from the last fused-provider fix, since this
                            // Location is built only from latitude, longitude and altitude.
                            this.bearing = lastKnownBearing
                        }
                        currentLocation = newLocation

                        if (isRecording) {
                            val currentTime = System.currentTimeMillis()
                            // The empty check always keeps the first point. Example: with an
                            // interval of 3.0 the gap must reach 3000 ms, so a fix 2500 ms after
                            // the last recorded one is skipped.
                            if (recordingTrack.isEmpty() || (currentTime - lastRecordingTime) >= recordingInterval * 1000) {
                                recordingTrack = recordingTrack + newLocation
                                lastRecordingTime = currentTime
                            }
                        }

                        // The sound check below compares this description text, so it depends on
                        // the exact string that getFixQualityDescription returns for an RTK fix.
                        val qualityDesc = NtripClient.getFixQualityDescription(nmeaData.fixQuality)
                        ntripStatus = "RTK: $qualityDesc (${nmeaData.satellites} 위성)"

                        if (qualityDesc == "RTK고정(FIX)" && !rtkFixPlayed) {
                            if (!rtkFixPlayer.isPlaying) rtkFixPlayer.start()
                            rtkFixPlayed = true
                        }
                    }
                }
            },
            onNmeaSentence = {
                if (it.startsWith("\$GPGGA") || it.startsWith("\$GNGGA")) lastGngga = it.trim()
                if (it.startsWith("\$GNGST") || it.startsWith("\$GPGST")) {
                    // Drops the checksum after '*' and splits by commas, so parts[0] is the
                    // sentence id and parts[6] and parts[7] are the latitude and longitude error
                    // deviations of GST.
                    val parts = it.split("*")[0].split(",")
                    // Needs at least eight fields so that index 7 exists; shorter sentences leave
                    // the previous values in place.
                    if (parts.size >= 8) {
                        // An empty or unparsable field stores 0, which the accuracy step treats as
                        // missing.
                        gngstData["latStdDev"] = parts[6].toFloatOrNull() ?: 0f
                        gngstData["lonStdDev"] = parts[7].toFloatOrNull() ?: 0f
                    }
                }
            },
            onConnecting = { ntripStatus = "접속중..." },
            onConnected = {
                ntripStatus = "✅ NTRIP 접속 성공"
                isNtripConnected = true
            },
            onDisconnected = {
                isNtripConnected = false
                if (!mediaPlayer.isPlaying) mediaPlayer.start()
                showBluetoothDialog = true
            },
            onError = { ntripStatus = "❌ 오류: $it" },
            onRtcmData = { count -> ntripStatus = "RT 보정데이터 수신: ${count} byte" }
        )
    }

    // --- Managers and Launchers ---
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    val poiExporter = remember { PoiExporter(context) }
    val gpxExporter = remember { GpxExporter(context) }
    val kmlExporter = remember { KmlExporter(context) }
    val kmzExporter = remember { KmzExporter(context) }
    val licenseManager = remember { LicenseManager(context) }
    // Read once when first composed; a license change during the session does not update it here.
    var isProVersion by remember { mutableStateOf(licenseManager.isProVersion()) }
    // Imported points are appended as they come, without checking for duplicates already in the
    // list.
    val poiImporter = rememberPoiImporter { importedPois -> importedPois.forEach { pois.add(it) } }
    val gpxImporter = rememberGpxImporter { importedPois -> importedPois.forEach { pois.add(it) } }
    // Same preferences file that reconnect reads the server, port, credentials, mountpoint and
    // last device address from.
    val sharedPrefs = remember { context.getSharedPreferences("ntrip_settings", Context.MODE_PRIVATE) }
    // Callbacks passed to connect by reconnect. Unlike the constructor's onDisconnected, this one
    // also sets a closed-connection status before playing the alert and opening the Bluetooth
    // dialog.
    val ntripConnectionCallbacks = remember {
        object: ConnectionCallbacks {
            override fun onConnecting() { ntripStatus = "접속중..." }
            override fun onConnected() { ntripStatus = "✅ NTRIP 접속 성공"
                isNtripConnected = true
            }
            override fun onDisconnected() {
                ntripStatus = "❌ 연결 종료"
                isNtripConnected = false
                if (!mediaPlayer.isPlaying) {
                    mediaPlayer.start()
                }
                showBluetoothDialog = true
            }
            override fun onError(message: String) { ntripStatus = "❌ 오류: $message" }
            override fun onRtcmData(size: Int) { ntripStatus = "RT 보정데이터 수신: $size byte" }
        }
    }

    // --- Location Callback ---
    val locationCallback = remember {
        // Runs on the main looper as registered below, so it writes Compose state on the main
        // thread.
        object : com.google.android.gms.location.LocationCallback() {
            override fun onLocationResult(locationResult: com.google.android.gms.location.LocationResult) {
                locationResult.lastLocation?.let { location ->
                    lastKnownBearing = location.bearing
                    // Both this and the NMEA path overwrite currentLocation, so whichever source
                    // reported last is shown.
                    currentLocation = location

                    if (isRecording) {
                        val currentTime = System.currentTimeMillis()
                        // Same interval rule as the NMEA path, but compared as a Long here instead
                        // of as a Float.
                        if (recordingTrack.isEmpty() || (currentTime - lastRecordingTime) >= (recordingInterval * 1000).toLong()) {
                            recordingTrack = recordingTrack + location
                            lastRecordingTime = currentTime
                        }
                    }
                }
            }
        }
    }

    // --- Permissions and Location Updates Effect ---
    val permissionsToRequest = remember {
        // Fine location is always requested; the other permissions are added only on API levels
        // that define them.
        val list = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // POST_NOTIFICATIONS exists only from API 33; below it the request would come back denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Android 12 (API 31) 이상에서만 BLUETOOTH_CONNECT 추가
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        list
    }

    // Keys the location request below, so that a grant given at the first start requests again.
    var locationGranted by remember { mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) }

    // 위치/알림/블루투스 권한을 한 번에 요청하는 Launcher
    val permissionsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { permissions ->
            locationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val isGranted = permissions.values.all { it }
            if (isGranted) {
                // Success requires every requested permission, so refusing only notifications
                // still shows the denial message even though location was granted.
                Toast.makeText(context, "[5단계] 권한 획득 완료. (블루투스 사용 가능)", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "권한이 거부되었습니다. 설정에서 직접 허용해주세요.", Toast.LENGTH_LONG).show()
            }
        }
    )

    // 백그라운드 위치 권한(ACCESS_BACKGROUND_LOCATION)을 요청하는 Launcher
    val backgroundLocationLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            // 사용자의 응답에 따라 토스트 메시지를 표시합니다.
            val message = if (isGranted) {
                "백그라운드 위치 허용됨"
            } else {
                "백그라운드 위치 거부됨 (Android 11 이상에서는 설정에서 직접 허용해야 할 수 있습니다.)"
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    )

    // Runs once per composition. Comparing the constant PERMISSION_GRANTED against each check
    // selects the granted branch. Background location is therefore only requested on a start where
    // fine location was already granted, never in the same run as the first request.
    LaunchedEffect(Unit) {
        when (PackageManager.PERMISSION_GRANTED) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) -> {
                // 백그라운드 위치 요청 (Android 10 이상 & API 29+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    when (PackageManager.PERMISSION_GRANTED) {
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> {
                            // 이미 허용됨
                        }
                        else -> {
                            backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        }
                    }
                }
            }
            else -> {
                // ACCESS_FINE_LOCATION이 허용되지 않음
                permissionsLauncher.launch(permissionsToRequest.toTypedArray())
            }
        }
    }

    // Reconnects to the last used Bluetooth device with the saved NTRIP settings
    fun reconnect(
        sharedPrefs: SharedPreferences,
        context: Context,
        ntripConnectionCallbacks: ConnectionCallbacks
    ) {
        // A missing address becomes null and blocks the connection; other fields default to empty,
        // and the port defaults to 2101.
        val lastAddress = sharedPrefs.getString("last_bt_device_address", null)
        val server = sharedPrefs.getString("ntrip_server", "") ?: ""
        val port = sharedPrefs.getString("ntrip_port", "2101") ?: "2101"
        val user = sharedPrefs.getString("ntrip_user", "") ?: ""
        val pass = sharedPrefs.getString("ntrip_password", "") ?: ""
        val mount = sharedPrefs.getString("ntrip_mountpoint", "") ?: ""

        // Server and mountpoint must be non-blank; otherwise the settings are reported incomplete
        // and the Bluetooth dialog is opened.
        if (lastAddress != null && server.isNotBlank() && mount.isNotBlank()) {
            // Only bonded devices are searched, matched by the saved hardware address.
            val device = BluetoothAdapter.getDefaultAdapter()?.bondedDevices
                ?.firstOrNull { it.address == lastAddress }

            if (device != null) {
                // A non-numeric port skips the connection without any message or dialog.
                port.toIntOrNull()?.let {
                    Toast.makeText(context, "마지막 장치에 다시 연결합니다: ${device.name}", Toast.LENGTH_SHORT).show()
                    ntripClient.connect(server, it, user, pass, mount, device, ntripConnectionCallbacks)
                }
            } else {
                Toast.makeText(context, "저장된 장치를 찾을 수 없습니다. 설정을 확인하세요.", Toast.LENGTH_SHORT).show()
                showBluetoothDialog = true
            }
        } else {
            Toast.makeText(context, "NTRIP 설정이 완료되지 않았습니다.", Toast.LENGTH_SHORT).show()
            showBluetoothDialog = true
        }
    }

    // Request location updates while the screen is shown and location is granted, and remove them
    // on dispose
    DisposableEffect(fusedLocationClient, locationCallback, locationGranted) {
        // High-accuracy updates requested at a 1000 ms interval.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1000L
        ).build()

        // Without a grant nothing is requested, but the dispose below still removes the callback
        // harmlessly.
        if (locationGranted) fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )

        // Runs whenever locationGranted changes as well as on leaving composition, so the old
        // registration is removed before the effect requests again.
        onDispose {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

    // Dispose effect to remove updates when screen leaves composition
    DisposableEffect(lifecycleOwner, fusedLocationClient, locationCallback) {
        // Also disconnects the NTRIP client, so the Bluetooth and caster connection do not outlive
        // this screen.
        onDispose {
            fusedLocationClient.removeLocationUpdates(locationCallback)
            ntripClient.disconnect()
        }
    }

    // Hands the shared client to the MainScreen overload that takes an NtripClient.
    MainScreen(ntripClient)
}
