/*
 * Filters fused location fixes and writes the newest usable one into caller-owned Compose state,
 * together with the last bearing and, while recording, a throttled track. The NTRIP flag decides
 * whether the position is written here at all.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class LocationCallbackImpl(
    private val lastKnownBearing: MutableState<Float>,
    private val isNtripConnected: MutableState<Boolean>,
    private val currentLocation: MutableState<Location?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingTrack: MutableState<List<Location>>,
    private val lastRecordingTime: MutableState<Long>,
    private val recordingInterval: MutableState<Float>
) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        locationResult.lastLocation?.let { location ->
            // Ignore inaccurate fixes and fixes at exactly 0,0
            if (location.accuracy > 30f || (location.latitude == 0.0 && location.longitude == 0.0)) return@let
            // Bearing updates even while NTRIP is connected, and a fix without a bearing keeps the
            // previous value.
            if (location.hasBearing()) lastKnownBearing.value = location.bearing
            // While NTRIP is connected, the position comes from there instead
            if (!isNtripConnected.value) {
                currentLocation.value = location
                if (isRecording.value) {
                    val currentTime = System.currentTimeMillis()
                    // Recording interval is in seconds
                    if (recordingTrack.value.isEmpty() || 
                        (currentTime - lastRecordingTime.value) >= recordingInterval.value * 1000) {
                        recordingTrack.value = recordingTrack.value + location
                        lastRecordingTime.value = currentTime
                    }
                }
            }
        }
    }
}
