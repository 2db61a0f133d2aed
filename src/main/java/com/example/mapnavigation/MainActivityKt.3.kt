package com.example.mapnavigation

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 트랙을 내보내기
fun exportTrack(
    scope: CoroutineScope,
    context: Context,
    prevTrackState: MutableState<List<PoseRecord>>,
    recordingTrackState: MutableState<List<PoseRecord>>,
    uri: Uri?
) {
    // A null uri returns before anything is launched, so the job never receives a null uri.
    if (uri == null) return
    // File work runs on Dispatchers.IO to keep it off the caller's thread. The job gets the state
    // holders rather than their current values, so it reads the lists when it runs, not when
    // export was requested.
    scope.launch(Dispatchers.IO) {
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
    prevTrackState: MutableState<List<PoseRecord>>,
    poiListState: MutableState<List<Poi>>,
    uri: Uri?
) {
    if (uri == null) return
    scope.launch(Dispatchers.IO) {
        loadGpxJob(context, uri, prevTrackState, poiListState)
    }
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
                Text("마지막 GNGGA:", fontWeight = FontWeight.Bold)
                Text(lastGngga)

                Spacer(Modifier.height(16.dp))

                Text("마지막 RTCM:", fontWeight = FontWeight.Bold)
                Text(lastRtcm)
            }
        }
    )
}
