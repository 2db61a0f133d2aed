/*
 * Returned from a Compose DisposableEffect so that leaving composition unregisters the callback
 * from the fused location client, ending location updates to it.
 */
package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient

class LocationUpdatesDisposable(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val locationCallback: LocationCallbackImpl
) : DisposableEffectResult {
    override fun dispose() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
