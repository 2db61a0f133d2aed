/*
 * Exporter classes that only hold a context, and a license check that reads one boolean from the
 * "license" prefs file, giving false when it was never written.
 */
package com.example.mapnavigation

import android.content.Context

// The screen builds these exporters but calls nothing on them yet.
class PoiExporter(private val context: Context)

class GpxExporter(private val context: Context)

class KmlExporter(private val context: Context)

class KmzExporter(private val context: Context)

/** The pro version is unlocked only by a purchase recorded in `license` prefs; nothing here records one. */
class LicenseManager(context: Context) {
    private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    fun isProVersion(): Boolean = prefs.getBoolean("is_pro_version", false)
}
