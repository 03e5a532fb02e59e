/*
 * Drives the video editor activity through its real views under Robolectric and checks what its
 * text labels become, both on screen and in the activity's labels list. Each test opens the editor
 * through EditorTestSupport, then taps or drags views. It then compares the overlay frame's
 * children with the data entries, so every label is checked in both places. Video playback is
 * stepped by firing the VideoView shadow's listeners with a shadow MediaPlayer, since nothing
 * prepares or completes on its own.
 */
package com.example.purestatusapp.ui

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.music.PlaceSearchSheet
import res.ViewIds
import android.widget.VideoView
import com.example.purestatusapp.ui.EditorTestSupport.addLabel
import com.example.purestatusapp.ui.EditorTestSupport.click
import com.example.purestatusapp.ui.EditorTestSupport.clickRow
import com.example.purestatusapp.ui.EditorTestSupport.drag
import com.example.purestatusapp.ui.EditorTestSupport.idle
import com.example.purestatusapp.ui.EditorTestSupport.openPhotos
import com.example.purestatusapp.ui.EditorTestSupport.openVideo
import com.example.purestatusapp.ui.EditorTestSupport.photo
import com.example.purestatusapp.ui.EditorTestSupport.pinch
import com.example.purestatusapp.ui.EditorTestSupport.touch
import com.example.purestatusapp.ui.EditorTestSupport.video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

/** [editor-text]: the editor opened as the home screen opens it, and its text labels. */
@RunWith(RobolectricTestRunner::class)
class VideoEditTextTest {

    /**
     * Only TextView children count, so location stickers, which are LinearLayouts, are left out of
     * these lists.
     */
    private fun labelViews(activity: VideoEditActivity): List<TextView> {
        val frame = activity.binding.overlayFrame
        return (0 until frame.childCount).map { frame.getChildAt(it) }.filterIsInstance<TextView>()
    }

    @Test
    fun videoPlaysInALoop() {
        val clip = video(2)
        val activity = openVideo(clip, 2000L)
        val videoView = activity.binding.adContainer.getChildAt(0) as VideoView
        val shadow = shadowOf(videoView)
        assertEquals(clip.path, shadow.videoURIString)

        // ShadowMediaPlayer needs media info for a data source before prepare succeeds; 2000 ms
        // matches the length the editor was opened with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(2000, 0))
        val player = MediaPlayer().apply { setDataSource(clip.path); prepare() }
        // The shadow VideoView never prepares by itself, so the test calls the editor's own
        // prepared listener with this player.
        shadow.onPreparedListener.onPrepared(player)
        idle()
        assertEquals(ShadowVideoView.START, shadow.currentVideoState)
        assertEquals(View.GONE, activity.binding.loadingBar.visibility)

        // Seeking near the 2000 ms end and firing completion must bring the player back to
        // position 0 and playing again, which is the loop.
        player.seekTo(1900)
        shadow.onCompletionListener.onCompletion(player)
        idle()
        assertEquals(0, player.currentPosition)
        assertEquals(ShadowVideoView.START, shadow.currentVideoState)
    }

    @Test
    fun photosSwitchAndKeepTheirOwnLabels() {
        val activity = openPhotos(photo("red"), photo("lime"), photo("blue"))
        // Samples one pixel of the shown bitmap to tell which photo is on screen.
        fun shownPixel() = (activity.binding.photoImgView.drawable as BitmapDrawable).bitmap.getPixel(5, 5)
        assertTrue(Color.red(shownPixel()) > 200 && Color.green(shownPixel()) < 50)
        assertEquals(View.VISIBLE, activity.binding.listView.visibility)
        assertEquals(3, activity.binding.listView.adapter!!.itemCount)

        addLabel(activity, "First photo")
        // Switching to the second photo must show its own picture and none of the first photo's
        // labels. Returning to row 0 brings the first label back, so labels are kept per photo.
        clickRow(activity.binding.listView, 1)
        assertTrue(Color.green(shownPixel()) > 200 && Color.red(shownPixel()) < 50)
        assertTrue(labelViews(activity).isEmpty())

        clickRow(activity.binding.listView, 0)
        assertEquals(listOf("First photo"), labelViews(activity).map { it.text.toString() })
    }

    @Test
    fun doneAddsTheStyledLabelAndEmptyTextAddsNothing() {
        val activity = openPhotos(photo("gray"))
        val b = activity.binding
        // The taps up to the two done buttons choose the text and its styles. The asserts then
        // read both the label view and its data entry.
        click(b.textButton)
        assertEquals(View.VISIBLE, b.blackView.visibility)
        b.searchInput.setText("Hello")
        clickRow(b.gridView, 2)
        click(b.infoButton)
        clickRow(b.historyList, 3)
        // Without a layout the slider has zero size. Laying it out 30 by 200 gives the touch at x
        // 15, y 0 a place at its top edge.
        b.volumeSlider.layout(0, 0, 30, 200)
        touch(b.volumeSlider, MotionEvent.ACTION_DOWN, 15f, 0f)
        click(b.favoriteButton)
        // One tap on favoriteButton must leave its icon as ic_align_start, matching the START
        // gravity asserted below.
        assertEquals(res.DrawableRes.ic_align_start, shadowOf(b.favoriteButton.drawable).createdFromResId)
        click(b.repeatButton)
        click(b.fontButton)
        click(b.underlineButton)
        click(b.doneButton)
        click(b.doneBtn)

        val label = labelViews(activity).single()
        val data = activity.labels.single()
        assertEquals("Hello", label.text.toString())
        assertEquals(72f, data.fontSize, 0.5f)
        assertEquals("fonts/modern.TTF", data.font.fontPath)
        assertEquals(activity.getColor(res.ColorRes.color_3), data.fontColor)
        assertEquals(activity.getColor(res.ColorRes.color_3), label.currentTextColor)
        assertEquals(null, data.backColor)
        assertEquals(Gravity.START or Gravity.CENTER_VERTICAL, label.gravity)
        assertTrue(data.isItalic && data.isUnderline && data.hasOutline)
        assertTrue(label.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        assertTrue(label.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(View.GONE, b.blackView.visibility)

        // Confirming empty text must add neither a data entry nor a view.
        addLabel(activity, "")
        assertEquals(1, activity.labels.size)
        assertEquals(1, labelViews(activity).size)
    }

    @Test
    fun aLabelIsEditedDraggedScaledAndDeleted() {
        val activity = openPhotos(photo("gray"))
        addLabel(activity, "One")
        val label = labelViews(activity).single()

        // Tapping an existing label loads its text back into the input. Done then rewrites that
        // same label instead of adding a new one.
        click(label)
        assertEquals("One", activity.binding.searchInput.text.toString())
        activity.binding.searchInput.setText("Two")
        click(activity.binding.doneBtn)
        assertEquals("Two", label.text.toString())
        assertEquals("Two", activity.labels.single().text)

        val startX = label.x
        // A drag of -40, 30 must move the view 40 px left and store the new x in the label's
        // xPosition.
        drag(label, -40f, 30f)
        assertEquals(startX - 40f, label.x, 0.5f)
        assertEquals(label.x, activity.labels.single().xPosition, 0.5f)

        val size = activity.labels.single().fontSize
        // A pinch gesture on the label must raise its stored font size.
        pinch(label, 600f)
        assertTrue(activity.labels.single().fontSize > size)

        val icon = IntArray(2).also { activity.binding.overlayFrame.findViewWithTag<View>("delete_icon").getLocationOnScreen(it) }
        val at = IntArray(2).also { label.getLocationOnScreen(it) }
        // Dragging by the gap between the two screen positions puts the label's top-left corner on
        // the delete icon. That removes the label from both the data and the overlay.
        drag(label, (icon[0] - at[0]).toFloat(), (icon[1] - at[1]).toFloat())
        assertTrue(activity.labels.isEmpty())
        assertTrue(labelViews(activity).isEmpty())
    }

    @Test
    fun theEyedropperPicksTheTextColourFromThePhoto() {
        val activity = openPhotos(photo("blue"))
        val b = activity.binding
        click(b.textButton)
        b.searchInput.setText("Sky")
        // Two taps are needed: the asserts expect the photo frame and the colour picker to be
        // showing after the second.
        click(b.textOrColorBtn)
        click(b.textOrColorBtn)
        assertEquals(View.VISIBLE, b.videoImg.visibility)
        assertEquals(View.VISIBLE, b.colorPickerView.visibility)

        val frame = IntArray(2).also { b.videoImg.getLocationOnScreen(it) }
        // A down, move and up 20 px inside the photo frame's top-left corner pick the colour
        // there. The picker then closes and the text panel returns with its text intact.
        touch(b.colorPickerView, MotionEvent.ACTION_DOWN, frame[0] + 20f, frame[1] + 20f)
        touch(b.colorPickerView, MotionEvent.ACTION_MOVE, frame[0] + 20f, frame[1] + 20f)
        touch(b.colorPickerView, MotionEvent.ACTION_UP, frame[0] + 20f, frame[1] + 20f)

        assertEquals(View.GONE, b.colorPickerView.visibility)
        assertEquals(View.VISIBLE, b.blackView.visibility)
        assertEquals("Sky", b.searchInput.text.toString())
        val picked = (b.colorPreview.background as ColorDrawable).color
        // The blue photo gives a blue-dominant colour, and done must apply that same value as the
        // label's font colour.
        assertTrue(Color.blue(picked) > 200 && Color.red(picked) < 50)
        click(b.doneBtn)
        assertEquals(picked, activity.labels.single().fontColor)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theLocationSheetAddsAPinLabel() {
        val activity = openPhotos(photo("gray"))
        click(activity.binding.locationButton)
        val sheet = activity.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as PlaceSearchSheet
        val dialog = sheet.dialog!!
        val search = dialog.findViewById<EditText>(ViewIds.search_input)!!
        // typed waits 1.8 s of real time before draining the main looper. Predictions produced off
        // the main thread within that time are therefore in place when it reads them.
        fun typed(text: String): List<String> {
            search.setText(text)
            Thread.sleep(1800)
            idle()
            return sheet.predictions.map { it.getPrimaryText(null).toString() }
        }
        // A nonsense query gives no predictions; "jaip" must give exactly one, Jaipur.
        assertEquals(emptyList<String>(), typed("Qwxz"))
        assertEquals(listOf("Jaipur"), typed("jaip"))

        clickRow(dialog.findViewById<RecyclerView>(ViewIds.recycler_view)!!, 0)
        // The pin is added as the overlay's last child, a LinearLayout whose second child shows
        // the place name in capitals.
        val sticker = activity.binding.overlayFrame.getChildAt(activity.binding.overlayFrame.childCount - 1) as LinearLayout
        val name = sticker.getChildAt(1) as TextView
        val data = activity.labels.single()
        assertEquals("JAIPUR", name.text.toString())
        assertTrue(data.isLocation)
        assertFalse(activity.binding.actionRow.isEnabled)

        // Each tap toggles the sticker's background between white (with black text) and black.
        click(sticker)
        assertEquals(Color.WHITE, data.backColor)
        assertEquals(Color.BLACK, name.currentTextColor)
        click(sticker)
        assertEquals(Color.BLACK, data.backColor)

        val startX = sticker.x
        drag(sticker, 30f, 0f)
        assertEquals(startX + 30f, sticker.x, 0.5f)
        assertEquals(sticker.x, data.xPosition, 0.5f)
        // A drag moves the sticker 30 px and records its x, but it is not taken as a tap: the
        // background stays black.
        assertEquals(Color.BLACK, data.backColor)

        pinch(sticker, 600f)
        assertTrue(data.fontSize > 24f)
    }
}
