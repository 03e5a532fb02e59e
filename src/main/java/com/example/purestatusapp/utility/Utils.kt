package com.example.purestatusapp.utility

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Utils {

    /** True for a "yyyy-MM-dd" date before today, and for an empty or unreadable one. */
    @JvmStatic
    fun isDateBeforeToday(date: String): Boolean {
        val day = try {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date) ?: return true
        } catch (e: ParseException) {
            return true
        }
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return day.before(today.time)
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** The permissions that reading the device's photos and videos needs on this SDK. */
    @JvmStatic
    fun getRequiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    @JvmStatic
    fun hasMediaPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun getTimeStamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    @JvmStatic
    fun msToSeconds(ms: Long): Double = ms / 1000.0

    @JvmStatic
    fun getFileSizeMb(file: File): Double = file.length() / (1024.0 * 1024.0)

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float = app.video.dpToPx(context, dp)

    /** What the home screen lists: the device's videos or its photos. */
    enum class GalleryType { VideoGallery, ImageGallery }
}
