/*
 * Checks RatingDialog shown over a fully set-up MainActivity. Tapping a star sets the selected
 * stars, the illustration and the texts. The rate button then logs an "app_rating_N" analytics
 * event and closes the dialog. Five stars open a market link, while fewer show a thank-you toast
 * and start nothing. Each test gets a fresh dialog from the @Before method.
 */
package com.example.purestatusapp.utility

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.purestatusapp.ui.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import res.DrawableRes
import res.StringRes
import res.ViewIds

@RunWith(RobolectricTestRunner::class)
class RatingDialogTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dialog: RatingDialog

    @Before
    fun showDialog() {
        // Clears the recorded events so the single() checks below see only the event this test
        // logs.
        FirebaseAnalytics.clearLogged()
        shadowOf(app).grantPermissions(*Utils.getRequiredPermissions()) // the home screen asks for them otherwise
        // setup() takes the activity through to resumed, so the dialog has a live window to show
        // in.
        dialog = RatingDialog(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        dialog.show()
    }

    /**
     * The !! makes a missing view fail the test at the lookup rather than at some later call.
     */
    private fun <T : View> view(id: Int): T = dialog.findViewById<T>(id)!!

    private fun tap(id: Int) = view<View>(id).performClick()

    /**
     * Index 0 is star 1, so a three-star rating reads true, true, true, false, false.
     */
    private fun checkedStars() = listOf(ViewIds.star_1, ViewIds.star_2, ViewIds.star_3, ViewIds.star_4, ViewIds.star_5)
        .map { view<View>(it).isSelected }

    /**
     * The resource id the current drawable was created from, which identifies which illustration
     * is shown.
     */
    private fun imageRes() = shadowOf(view<ImageView>(ViewIds.rating_image).drawable).createdFromResId

    private fun text(id: Int) = view<TextView>(id).text.toString()

    @Test
    fun starsSetTheRatingAndFiveStarsOpenTheStorePage() {
        assertEquals(DrawableRes.rating_image_default, imageRes())
        // The rate button stays disabled until a star is chosen.
        assertFalse(view<View>(ViewIds.rate_button).isEnabled)

        tap(ViewIds.star_3)
        assertEquals(listOf(true, true, true, false, false), checkedStars())
        assertEquals(DrawableRes.rating_image_3, imageRes())
        assertEquals(app.getString(StringRes.rating_low_subtitle), text(ViewIds.rating_subtitle))

        tap(ViewIds.star_3) // the current star steps down by one
        // From three stars, the repeated tap leaves two selected, and the illustration follows to
        // rating_image_2.
        assertEquals(listOf(true, true, false, false, false), checkedStars())
        assertEquals(DrawableRes.rating_image_2, imageRes())

        tap(ViewIds.star_5)
        assertEquals(listOf(true, true, true, true, true), checkedStars())
        assertEquals(DrawableRes.rating_image_5, imageRes())
        assertEquals(app.getString(StringRes.rate_label_top), text(ViewIds.rate_button_text))
        assertEquals(app.getString(StringRes.rating_high_description), text(ViewIds.rating_description))

        tap(ViewIds.rate_button)
        assertFalse(dialog.isShowing)
        assertEquals("app_rating_5", FirebaseAnalytics.loggedEvents().single().first)
        // The store page is opened as an ACTION_VIEW intent with a market: URI, read back from the
        // app's recorded activity starts.
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market", store.data!!.scheme)
    }

    @Test
    fun fewerThanFiveStarsThankForTheFeedback() {
        tap(ViewIds.star_4)
        // Four stars already count as high for the subtitle, yet only five lead to the store.
        assertEquals(app.getString(StringRes.rating_high_subtitle), text(ViewIds.rating_subtitle))
        tap(ViewIds.rate_button)

        assertFalse(dialog.isShowing)
        assertEquals("app_rating_4", FirebaseAnalytics.loggedEvents().single().first)
        assertEquals(app.getString(StringRes.rating_feedback_message), ShadowToast.getTextOfLatestToast())
        // Null means no activity was started at all.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
