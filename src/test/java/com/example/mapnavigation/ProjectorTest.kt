/*
 * Checks the Transverse Mercator and UTM-K projections against reference coordinates and round
 * trips, and the EPSG-code functions that choose one. Forward calls take altitude, latitude,
 * longitude and return X then Y in metres. Inverses return altitude, longitude, latitude, in that
 * order.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProjectorTest {
    // Expected values from Debian's proj (cs2cs) with the same tmerc parameters on GRS80.
    @Test
    fun projectionsMatchProjAndPutEachOriginAtItsFalseOrigin() {
        // The tolerance is 1 mm on each axis.
        fun assertXy(expected: Pair<Double, Double>, actual: Pair<Double, Double>) {
            assertEquals(expected.first, actual.first, 0.001)
            assertEquals(expected.second, actual.second, 0.001)
        }
        // At a datum's origin the result is exactly its false easting and northing; for example,
        // 38°N 127°E on the central origin gives (200000, 600000).
        assertXy(200000.0 to 600000.0, Projector.toTm(0.0, 38.0, 127.0, Projector.TmDatum.CENTRAL_ORIGIN))
        assertXy(200000.0 to 600000.0, Projector.toTm(0.0, 38.0, 125.0, Projector.TmDatum.WEST_ORIGIN))
        assertXy(1000000.0 to 2000000.0, Projector.toUtmk(0.0, 38.0, 127.5, Projector.UtmkDatum.SEOUL))
        assertXy(953901.1653 to 1952032.0810, Projector.toUtmk(0.0, 37.5665, 126.978, Projector.UtmkDatum.SEOUL))
        assertXy(153538.4958 to 50816.3764, Projector.toTm(0.0, 33.5, 126.5, Projector.TmDatum.JEJU))
        assertXy(204558.8487 to 278190.1754, Projector.toTm(0.0, 35.1, 129.05, Projector.TmDatum.EAST_ORIGIN))
    }

    @Test
    fun inverseBringsEveryPointHomeWithinAMillimetre() {
        // Every TM datum is round-tripped at the same point, even one far from its own origin, and
        // altitude must come back untouched.
        for (datum in Projector.TmDatum.values()) {
            val (x, y) = Projector.toTm(12.0, 36.2, 127.9, datum)
            val (altitude, longitude, latitude) = Projector.fromTm(12.0, x, y, datum)
            assertEquals(12.0, altitude, 0.0)
            // 1e-8 degrees of latitude is about 1.1 mm on the ground.
            assertEquals(36.2, latitude, 1e-8)
            assertEquals(127.9, longitude, 1e-8)
        }
        val (x, y) = Projector.toUtmk(0.0, 34.9, 129.3, Projector.UtmkDatum.SEOUL)
        val (_, longitude, latitude) = Projector.fromUtmk(0.0, x, y, Projector.UtmkDatum.SEOUL)
        assertEquals(34.9, latitude, 1e-8)
        assertEquals(129.3, longitude, 1e-8)
    }

    @Test
    fun epsgCodesChooseTheProjectionAndUnknownCodesKeepDegrees() {
        val seoul = Location("test").apply { latitude = 37.5665; longitude = 126.978 }
        val (x, y) = locationToProjected(seoul, "5179")
        assertEquals(198056.3667, x, 0.001)
        assertEquals(551885.0306, y, 0.001)
        val back = projectedToLocation(x, y, "5179")
        assertEquals(37.5665, back.latitude, 1e-8)
        assertEquals(126.978, back.longitude, 1e-8)
        // 4326 returns the degrees as they are, longitude first.
        assertEquals(126.978 to 37.5665, locationToProjected(seoul, "4326"))
        assertEquals(126.978, projectedToLocation(126.978, 37.5665, "4326").longitude, 0.0)
    }
}
