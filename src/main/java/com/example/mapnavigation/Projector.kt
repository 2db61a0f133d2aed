/*
 * Converts latitude and longitude to Korean TM and UTM-K grid coordinates and back. Each public
 * method unpacks its datum's origin latitude, central meridian, scale and false offsets, then
 * hands them to one shared forward or inverse routine, so both grids use the same series. Forward
 * maps the geodetic latitude to the conformal sphere, applies the alpha series and subtracts the
 * arc of the origin latitude. Inverse undoes those steps with the beta series, then recovers
 * geodetic latitude with the delta series.
 */
package com.example.mapnavigation

import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

/**
 * Transverse Mercator on the GRS80 ellipsoid for Korea's TM belts and UTM-K, by the Krüger series
 * in n (fourth order), which keeps forward and inverse within far less than a millimetre.
 * Coordinates are (x = easting, y = northing) in metres; the altitude passes through unchanged.
 */
object Projector {
    /**
     * Fields are the origin latitude and central meridian in degrees, the scale factor, then the
     * false easting and northing in metres; several entries share one set of values.
     */
    enum class TmDatum(val lat0: Double, val lon0: Double, val scale: Double, val falseEasting: Double, val falseNorthing: Double) {
        JEJU(38.0, 127.0, 1.0, 200000.0, 550000.0),
        WEST_ORIGIN(38.0, 125.0, 1.0, 200000.0, 600000.0),
        EAST_ORIGIN(38.0, 129.0, 1.0, 200000.0, 600000.0),
        CENTRAL_ORIGIN(38.0, 127.0, 1.0, 200000.0, 600000.0),
        KM_DEFAULT(38.0, 127.0, 1.0, 200000.0, 600000.0)
    }

    enum class UtmkDatum(val lat0: Double, val lon0: Double, val scale: Double, val falseEasting: Double, val falseNorthing: Double) {
        SEOUL(38.0, 127.5, 0.9996, 1000000.0, 2000000.0)
    }

    private const val A = 6378137.0
    private const val F = 1 / 298.257222101
    /**
     * Third flattening n; every series coefficient below is built from it.
     */
    private val n = F / (2 - F)
    /**
     * Rectifying radius: the normalised series outputs, which are in radians, times this radius
     * (and the scale) give metres.
     */
    private val rectifyingRadius = A / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64)
    private val eccentricity = sqrt(F * (2 - F))
    private val alpha = doubleArrayOf(
        n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16 + 41 * n * n * n * n / 180,
        13 * n * n / 48 - 3 * n * n * n / 5 + 557 * n * n * n * n / 1440,
        61 * n * n * n / 240 - 103 * n * n * n * n / 140,
        49561 * n * n * n * n / 161280
    )
    private val beta = doubleArrayOf(
        n / 2 - 2 * n * n / 3 + 37 * n * n * n / 96 - n * n * n * n / 360,
        n * n / 48 + n * n * n / 15 - 437 * n * n * n * n / 1440,
        17 * n * n * n / 480 - 37 * n * n * n * n / 840,
        4397 * n * n * n * n / 161280
    )
    private val delta = doubleArrayOf(
        2 * n - 2 * n * n / 3 - 2 * n * n * n + 116 * n * n * n * n / 45,
        7 * n * n / 3 - 8 * n * n * n / 5 - 227 * n * n * n * n / 45,
        56 * n * n * n / 15 - 136 * n * n * n * n / 35,
        4279 * n * n * n * n / 630
    )

    /**
     * Returns (easting, northing) and ignores the altitude. For CENTRAL_ORIGIN at 38°N 127°E the
     * longitude difference is zero, so η' and every sinh term vanish and x stays 0. y then equals
     * originArc(38), which gives exactly (200000, 600000).
     */
    fun toTm(altitude: Double, latitude: Double, longitude: Double, datum: TmDatum): Pair<Double, Double> =
        forward(latitude, longitude, datum.lat0, datum.lon0, datum.scale, datum.falseEasting, datum.falseNorthing)

    /** Returns (altitude, longitude, latitude). */
    fun fromTm(altitude: Double, x: Double, y: Double, datum: TmDatum): Triple<Double, Double, Double> {
        val (lon, lat) = inverse(x, y, datum.lat0, datum.lon0, datum.scale, datum.falseEasting, datum.falseNorthing)
        return Triple(altitude, lon, lat)
    }

    fun toUtmk(altitude: Double, latitude: Double, longitude: Double, datum: UtmkDatum): Pair<Double, Double> =
        forward(latitude, longitude, datum.lat0, datum.lon0, datum.scale, datum.falseEasting, datum.falseNorthing)

    /** Returns (altitude, longitude, latitude). */
    fun fromUtmk(altitude: Double, x: Double, y: Double, datum: UtmkDatum): Triple<Double, Double, Double> {
        val (lon, lat) = inverse(x, y, datum.lat0, datum.lon0, datum.scale, datum.falseEasting, datum.falseNorthing)
        return Triple(altitude, lon, lat)
    }

    /** Normalised (ξ', η') on the conformal sphere for a latitude and a longitude difference, in radians. */
    private fun conformal(lat: Double, dLon: Double): Pair<Double, Double> {
        val t = sinh(atanh(sin(lat)) - eccentricity * atanh(eccentricity * sin(lat)))
        // t is the tangent of the conformal latitude χ. η' uses sin(Δλ)·cos χ, written here as
        // sin(Δλ)/√(1+t²).
        return Pair(atan2(t, cos(dLon)), atanh(sin(dLon) / sqrt(1 + t * t)))
    }

    /** Northing of the latitude of origin on the central meridian, divided by the rectifying radius. */
    private fun originArc(lat0: Double): Double {
        val xi = conformal(Math.toRadians(lat0), 0.0).first
        return xi + alpha.indices.sumOf { alpha[it] * sin(2 * (it + 1) * xi) }
    }

    private fun forward(lat: Double, lon: Double, lat0: Double, lon0: Double, k0: Double, fe: Double, fn: Double): Pair<Double, Double> {
        val (xi, eta) = conformal(Math.toRadians(lat), Math.toRadians(lon - lon0))
        var x = eta
        var y = xi
        for (j in alpha.indices) {
            val k = 2.0 * (j + 1)
            x += alpha[j] * cos(k * xi) * sinh(k * eta)
            y += alpha[j] * sin(k * xi) * cosh(k * eta)
        }
        // Subtracting originArc makes the northing zero at the origin latitude before the false
        // northing is added.
        return Pair(fe + k0 * rectifyingRadius * x, fn + k0 * rectifyingRadius * (y - originArc(lat0)))
    }

    /** Returns (longitude, latitude) in degrees. */
    private fun inverse(x: Double, y: Double, lat0: Double, lon0: Double, k0: Double, fe: Double, fn: Double): Pair<Double, Double> {
        // Removes the false offsets and the scale and adds back the origin's arc, so xi and eta
        // are again normalised conformal-sphere coordinates.
        val xi = (y - fn) / (k0 * rectifyingRadius) + originArc(lat0)
        val eta = (x - fe) / (k0 * rectifyingRadius)
        var xiPrime = xi
        var etaPrime = eta
        for (j in beta.indices) {
            val k = 2.0 * (j + 1)
            xiPrime -= beta[j] * sin(k * xi) * cosh(k * eta)
            etaPrime -= beta[j] * cos(k * xi) * sinh(k * eta)
        }
        // chi is the conformal latitude; the delta series on the next line turns it into geodetic
        // latitude.
        val chi = asin(sin(xiPrime) / cosh(etaPrime))
        val lat = chi + delta.indices.sumOf { delta[it] * sin(2 * (it + 1) * chi) }
        // Because this uses atan, only longitude differences under 90° from the central meridian
        // come back correctly.
        return Pair(lon0 + Math.toDegrees(atan(sinh(etaPrime) / cos(xiPrime))), Math.toDegrees(lat))
    }
}
