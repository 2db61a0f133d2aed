/*
 * Compose dialogs used by the navigation screen: adding a POI at a given fix, editing settings,
 * showing app info, drawing an altitude profile of a track, and choosing a POI for guidance. Each
 * dialog keeps only its own local Compose state and reports what happened through callbacks, so
 * the caller shows or hides it with its own flags. SettingsDialog is the one that touches storage.
 * It reads the "ntrip_settings" and "app_prefs" SharedPreferences once, on first composition, and
 * writes them only in save(). A caller that keeps copies of those values has to read prefs again
 * after the dialog closes.
 */
package com.example.mapnavigation

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ntripclient.ConnectionCallbacks
import com.example.ntripclient.NtripClient
import java.util.Locale

/** The EPSG codes that locationToProjected knows. */
private val EPSG_CODES = listOf("5186", "5185", "5184", "5183", "5188", "5187", "5181", "2097", "5174", "5179")

// POI 추가 다이얼로그: 현재 위치의 투영 좌표와 고도를 보여주고 이름을 받습니다.
@Composable
fun AddPoiDialog(location: Location, epsgCode: String, onDismiss: () -> Unit, onAddPoi: (PoiPoint) -> Unit) {
    // The name starts empty, so the add button stays disabled until the field holds a non-blank
    // character. The value passed to PoiPoint is trimmed, so " A " is stored as "A".
    var name by remember { mutableStateOf("") }
    // This is recomputed on every recomposition, including each keystroke in the name field. The
    // location and code do not change while the dialog is open, so X and Y stay the same.
    val (x, y) = locationToProjected(location, epsgCode)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("POI 추가") },
        text = {
            Column {
                // This uses the same format as the coordinate line on the main screen, so the
                // dialog shows the values the user already sees there.
                Text(String.format(Locale.US, "EPSG:%s  X: %.3f  Y: %.3f", epsgCode, x, y))
                // The altitude is taken from the Location as given, with two decimals and a dot
                // separator.
                Text(String.format(Locale.US, "고도: %.2f m", location.altitude))
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("이름") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { onAddPoi(PoiPoint(location, name.trim())); onDismiss() }, enabled = name.isNotBlank()) { Text("추가") }
        },
        dismissButton = { Button(onClick = onDismiss) { Text("취소") } }
    )
}

// 설정 다이얼로그: NTRIP 캐스터, 수신기, 좌표계, 기록 간격, 지도 오프셋
@Composable
fun SettingsDialog(
    ntripClient: NtripClient,
    ntripConnectionCallbacks: ConnectionCallbacks,
    onDismiss: () -> Unit,
    onRecordingIntervalChanged: (Float) -> Unit
) {
    // The context serves three uses: opening both prefs files, looking up bonded Bluetooth
    // devices, and the connect call.
    val context = LocalContext.current
    // NTRIP caster fields live in "ntrip_settings". The receiver, EPSG code, interval and offsets
    // live in "app_prefs", which the main screen also reads.
    val ntripPrefs = remember { context.getSharedPreferences("ntrip_settings", Context.MODE_PRIVATE) }
    val appPrefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    // Each field starts from its saved value, or from a default when none is saved. The ?: covers
    // getString returning null. Because the fields are remembered, later changes to prefs do not
    // reach an open dialog.
    var server by remember { mutableStateOf(ntripPrefs.getString("ntrip_server", "") ?: "") }
    // The port is kept as text; a fresh install shows "2101".
    var port by remember { mutableStateOf(ntripPrefs.getString("ntrip_port", "2101") ?: "2101") }
    var user by remember { mutableStateOf(ntripPrefs.getString("ntrip_user", "") ?: "") }
    var password by remember { mutableStateOf(ntripPrefs.getString("ntrip_password", "") ?: "") }
    var mountpoint by remember { mutableStateOf(ntripPrefs.getString("ntrip_mountpoint", "") ?: "") }
    var deviceAddress by remember { mutableStateOf(appPrefs.getString("bluetooth_device_address", "") ?: "") }
    var epsgCode by remember { mutableStateOf(appPrefs.getString("epsg_code", "5186") ?: "5186") }
    // Numeric settings are edited as strings, so partial input such as "5." can be typed. They are
    // parsed only in save(). For example, a stored 5.0f shows as "5.0".
    var interval by remember { mutableStateOf(appPrefs.getFloat("recording_interval", 5.0f).toString()) }
    var offsetX by remember { mutableStateOf(appPrefs.getFloat("map_offset_x", 0f).toString()) }
    var offsetY by remember { mutableStateOf(appPrefs.getFloat("map_offset_y", 0f).toString()) }
    // This controls whether the EPSG code dropdown is open.
    var showCodes by remember { mutableStateOf(false) }
    // Holds the message from the last save that rejected a field, and is null after a fully
    // successful save.
    var problem by remember { mutableStateOf<String?>(null) }
    // Bonded devices are read once per dialog. Devices paired while the dialog is open do not
    // appear until it is reopened.
    val devices = remember {
        try {
            // Without a Bluetooth service or adapter, the safe calls yield null and orEmpty turns
            // that into an empty list. A SecurityException (no permission) also leaves the list
            // empty.
            context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.toList().orEmpty()
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    // Saves every entry; one that is no number is left unsaved and named. Returns whether all were saved.
    fun save(): Boolean {
        // Collects the labels of the fields that failed to parse. These labels are shown to the
        // user.
        val invalid = mutableListOf<String>()
        // Server and mountpoint are trimmed before they are stored. User and password are stored
        // exactly as typed.
        val ntripEditor = ntripPrefs.edit().putString("ntrip_server", server.trim()).putString("ntrip_user", user)
            .putString("ntrip_password", password).putString("ntrip_mountpoint", mountpoint.trim())
        // The port must parse as an Int, but it is stored as the trimmed string. For example,
        // "21O1" fails to parse, so the old saved port stays and "포트" is reported.
        if (port.trim().toIntOrNull() != null) ntripEditor.putString("ntrip_port", port.trim()) else invalid.add("포트")
        // apply() writes in the background. The text fields above are written even when the port
        // is rejected.
        ntripEditor.apply()
        // Device address and EPSG code come from pickers rather than free text, so they are always
        // written.
        val appEditor = appPrefs.edit().putString("bluetooth_device_address", deviceAddress).putString("epsg_code", epsgCode)
        val intervalValue = interval.trim().toFloatOrNull()
        // The parsed interval is kept in a local because it is also passed to
        // onRecordingIntervalChanged below.
        if (intervalValue != null) appEditor.putFloat("recording_interval", intervalValue) else invalid.add("기록 간격")
        // putFloat returns the non-null editor, so the ?: branch runs only when parsing gives
        // null. For example, "1.5" is stored, while "abc" adds "오프셋 X".
        offsetX.trim().toFloatOrNull()?.let { appEditor.putFloat("map_offset_x", it) } ?: invalid.add("오프셋 X")
        offsetY.trim().toFloatOrNull()?.let { appEditor.putFloat("map_offset_y", it) } ?: invalid.add("오프셋 Y")
        appEditor.apply()
        // The caller is told only when the interval parsed. Any parsed value, including 0, is
        // passed on unchanged.
        intervalValue?.let(onRecordingIntervalChanged)
        // The rejected labels are joined with ", ". For example, a bad port and a bad X give "포트,
        // 오프셋 X".
        problem = if (invalid.isEmpty()) null else "숫자가 아니어서 저장하지 않았습니다: ${invalid.joinToString()}"
        // The save button uses this result to decide whether to close.
        return invalid.isEmpty()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("설정") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The error line sits at the top of the scrolling column, so it is visible without
                // scrolling after a failed save.
                problem?.let { Text(it, color = Color.Red) }
                OutlinedTextField(value = server, onValueChange = { server = it }, label = { Text("NTRIP 서버") }, singleLine = true)
                OutlinedTextField(value = port, onValueChange = { port = it }, label = { Text("포트") }, singleLine = true)
                OutlinedTextField(value = user, onValueChange = { user = it }, label = { Text("사용자") }, singleLine = true)
                OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("비밀번호") }, singleLine = true)
                OutlinedTextField(value = mountpoint, onValueChange = { mountpoint = it }, label = { Text("마운트포인트") }, singleLine = true)
                Text("블루투스 수신기")
                // With no bonded devices, this message replaces the list. A previously saved
                // address is still kept and saved again.
                if (devices.isEmpty()) Text("페어링된 장치가 없습니다")
                devices.forEach { device ->
                    val name = try { device.name } catch (e: SecurityException) { null } ?: device.address
                    // The whole row is clickable and sets the same address as the radio button, so
                    // tapping the name also selects the device.
                    Row(modifier = Modifier.fillMaxWidth().clickable { deviceAddress = device.address }, verticalAlignment = Alignment.CenterVertically) {
                        // Selection is matched by address, so the saved receiver appears
                        // preselected when the dialog opens.
                        RadioButton(selected = device.address == deviceAddress, onClick = { deviceAddress = device.address })
                        Text(name)
                    }
                }
                // The button label always shows the currently chosen code, including one not yet
                // saved.
                TextButton(onClick = { showCodes = true }) { Text("좌표계 EPSG:$epsgCode") }
                DropdownMenu(expanded = showCodes, onDismissRequest = { showCodes = false }) {
                    // Choosing a code only changes local state and closes the menu. Nothing is
                    // stored until save() runs.
                    EPSG_CODES.forEach { code -> DropdownMenuItem(text = { Text(code) }, onClick = { epsgCode = code; showCodes = false }) }
                }
                OutlinedTextField(value = interval, onValueChange = { interval = it }, label = { Text("기록 간격 (초)") }, singleLine = true)
                OutlinedTextField(value = offsetX, onValueChange = { offsetX = it }, label = { Text("지도 오프셋 X") }, singleLine = true)
                OutlinedTextField(value = offsetY, onValueChange = { offsetY = it }, label = { Text("지도 오프셋 Y") }, singleLine = true)
            }
        },
        confirmButton = {
            Row {
                // This saves whatever parses, then connects to the address shown in the dialog
                // using the caller's callbacks. The dialog closes whatever save() returned.
                Button(onClick = {
                    save()
                    ntripClient.connect(context, deviceAddress, ntripConnectionCallbacks)
                    onDismiss()
                }) { Text("연결") }
                // Save closes the dialog only when every number parsed. Otherwise the dialog stays
                // open and shows the problem line.
                Button(onClick = { if (save()) onDismiss() }, modifier = Modifier.padding(start = 8.dp)) { Text("저장") }
            }
        },
        dismissButton = { Button(onClick = onDismiss) { Text("취소") } }
    )
}

// 정보 다이얼로그: 앱 이름과 버전
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // Both values depend only on the package, so they are read once and remembered.
    val context = LocalContext.current
    val appName = remember { context.applicationInfo.loadLabel(context.packageManager).toString() }
    // The version name is read from this app's own package info, with flags 0.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("정보") },
        text = { Text("$appName\n버전 $version") },
        confirmButton = { Button(onClick = onDismiss) { Text("확인") } }
    )
}

// 고도 프로파일 다이얼로그: 트랙을 따라 간 거리에 대한 고도
@Composable
fun AltitudeProfileDialog(trackPoints: List<Location>, onDismiss: () -> Unit) {
    // Builds a cumulative distance for each point, keyed on trackPoints. For example, gaps of 10 m
    // and 20 m give runningFold [0, 0, 10, 30]. drop(1) then leaves [0, 10, 30], one entry per
    // point, with the first point at 0.
    val distances = remember(trackPoints) {
        trackPoints.indices.runningFold(0.0) { total, i -> if (i == 0) total else total + trackPoints[i - 1].distanceTo(trackPoints[i]) }.drop(1)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("고도 프로파일") },
        text = {
            if (trackPoints.size < 2) {
                // At least two points are needed to draw a line and to give distances.last() a
                // meaningful total.
                Text("트랙이 충분하지 않습니다")
            } else {
                // The lowest and highest altitudes fix the vertical scale of the chart.
                val lowest = trackPoints.minOf { it.altitude }
                val highest = trackPoints.maxOf { it.altitude }
                // The last cumulative distance is the whole track length. It sets the horizontal
                // scale and appears in the summary text.
                val total = distances.last()
                Column {
                    Canvas(modifier = Modifier.fillMaxWidth().height(160.dp)) {
                        // A flat track has a range of 0. Using 1.0 instead avoids dividing by
                        // zero, and every point then lands on the bottom edge.
                        val range = (highest - lowest).takeIf { it > 0 } ?: 1.0
                        val path = Path()
                        trackPoints.forEachIndexed { i, point ->
                            val x = if (total > 0) (distances[i] / total * size.width).toFloat() else 0f
                            // Canvas y grows downward, so the value is flipped to put the lowest
                            // altitude at the bottom. For example, with a height of 300 px, an
                            // altitude halfway between lowest and highest gives y = 150.
                            val y = (size.height - (point.altitude - lowest) / range * size.height).toFloat()
                            // The first point starts the path and each later point extends it, so
                            // a single connected line is drawn.
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        drawPath(path, Color(0xFF1565C0), style = Stroke(width = 3f))
                        // Gray baseline along the bottom edge, where the lowest altitude sits.
                        drawLine(Color.Gray, Offset(0f, size.height), Offset(size.width, size.height))
                    }
                    // The summary uses the same lowest, highest and total that scaled the chart.
                    Text(String.format(Locale.US, "최저 %.1f m  최고 %.1f m  거리 %.1f m", lowest, highest, total))
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("확인") } }
    )
}

// POI 선택 다이얼로그: 안내할 POI를 고르거나 안내를 끕니다.
@Composable
fun PoiSelectionDialog(
    poiList: List<PoiPoint>,
    currentLocation: Location?,
    onPoiSelect: (PoiPoint) -> Unit,
    onGuideOff: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("POI 안내") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The message shows only when the list is empty; the stop-guidance button still
                // works.
                if (poiList.isEmpty()) Text("등록된 POI가 없습니다")
                poiList.forEach { poi ->
                    val distance = currentLocation?.let { String.format(Locale.US, " (%.1f m)", it.distanceTo(poi.location)) } ?: ""
                    // Tapping anywhere on the row reports the POI. Closing the dialog and setting
                    // the destination are left to the caller.
                    Text(poi.name + distance, modifier = Modifier.fillMaxWidth().clickable { onPoiSelect(poi) }.padding(vertical = 8.dp))
                }
            }
        },
        confirmButton = { Button(onClick = onGuideOff) { Text("안내 종료") } },
        dismissButton = { Button(onClick = onDismiss) { Text("닫기") } }
    )
}
