package com.example.mapnavigation

import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson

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
