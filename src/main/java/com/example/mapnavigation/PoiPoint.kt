/*
 * Defines the named point-of-interest model and the plain-number mirrors of a Location and of a
 * POI that are stored as JSON. It also provides a SharedPreferences lookup that returns a saved
 * document Uri only while the app still holds a persisted read grant for it.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri

/** A named point of interest at a location. */
data class PoiPoint(val location: Location, val name: String)

typealias Poi = PoiPoint
typealias PointOfInterest = PoiPoint

/** The Location fields that tracks and POIs keep in SharedPreferences, as JSON. */
data class SerializableLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Long,
    val accuracy: Float,
    val bearing: Float
)

data class SerializablePoiPoint(val location: SerializableLocation, val name: String) {
    /**
     * Takes the name first and only reorders the arguments.
     */
    constructor(name: String, location: SerializableLocation) : this(location, name)
}

/** The Uri stored under [key], while the app still holds its persisted read permission; else null. */
fun SharedPreferences.getUri(context: Context, key: String): Uri? {
    val uri = getString(key, null)?.let(Uri::parse) ?: return null
    return uri.takeIf { context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission } }
}
