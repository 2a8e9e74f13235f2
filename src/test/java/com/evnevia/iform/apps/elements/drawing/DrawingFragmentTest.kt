/*
 * `Host` stands in as the editor's activity: it places `DrawingFragment` in a frame and turns
 * `onComplete` into an OK result carrying the form data. `openEditor` launches `Host` with built
 * arguments and returns the single fragment, after which each test drives the floating menu,
 * dialogs and touch input. The main looper is idled after every action because fragment
 * transactions and dialogs are posted. `save` goes through the toolbar and the confirmation, polls
 * until `Host` finishes, and returns the PNG bytes from the result intent.
 */
package com.evnevia.iform.apps.elements.drawing

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.evnevia.iform.apps.commonresources.FirebaseAnalytics
import com.evnevia.iform.apps.commonresources.FormData
import com.evnevia.iform.apps.elements.CompletionListener
import com.evnevia.iform.apps.elements.EditorArgs
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.databinding.DrawingFloatingMenuBindingLandImpl
import com.evnevia.iform.apps.elements.drawing.dialogs.ClearDrawingDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.ColorPickerDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.FontDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.LeaveEditorDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.ShapeChooserDialog
import com.evnevia.iform.apps.elements.drawing.floatingmenu.DrawingFloatingMenu
import com.evnevia.iform.apps.elements.drawing.objects.DrawingShape
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingFragmentTest {

    /** Hosts the editor the way core's EditorHostActivity does. */
    class Host : AppCompatActivity(), CompletionListener {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
            // The frame gets the `CONTAINER` id so that the `add` below can place the fragment
            // into it.
            setContentView(FrameLayout(this).apply { id = CONTAINER })
            // On recreation the fragment manager restores the fragment itself, so adding it again
            // would create a second one.
            if (savedInstanceState == null) {
                supportFragmentManager.commit {
                    setReorderingAllowed(true)
                    add(CONTAINER, DrawingFragment::class.java, Bundle(1).apply {
                        // The arguments are passed on under the same key the launching intent
                        // used.
                        putParcelable("key_drawing_args", intent.getParcelableExtra("key_drawing_args"))
                    })
                }
            }
        }

        override fun onComplete(formData: FormData<*>) {
            // `save` reads this intent back through `resultIntent`.
            setResult(Activity.RESULT_OK, Intent().putExtra("extra_element_form_data", formData))
            finish()
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        // One timestamp serves all three events; the move at the midpoint gives the gesture an
        // intermediate point, for example (120,60) for a drag from (40,60) to (200,60).
        val time = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(
            Triple(MotionEvent.ACTION_DOWN, fromX, fromY),
            Triple(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2),
            Triple(MotionEvent.ACTION_UP, toX, toY)
        )) {
            // Each event is recycled right after dispatch, and a single idle follows the whole
            // gesture.
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }

    /** Opens the editor as the page editor does for a new drawing without camera or library. */
    private fun openEditor(): Pair<Host, DrawingFragment> {
        val app = RuntimeEnvironment.getApplication()
        FirebaseAnalytics.init(app)
        // The nested folder is created before the arguments are built, and `apply` returns the
        // `File` itself.
        val mediaFolder = File(app.filesDir, "media/1/2").apply { mkdirs() }
        val args = DrawingFragment.createArgs(
            mapOf("disable_camera" to "true", "disable_photo_library" to "true"), null, mediaFolder,
            null, false, EditorArgs(Color.DKGRAY, Color.WHITE, "Drawing")
        )
        val intent = Intent(app, Host::class.java).putExtra("key_drawing_args", args)
        val activity = Robolectric.buildActivity(Host::class.java, intent).setup().get()
        idle()
        // `single()` throws unless exactly one `DrawingFragment` is attached.
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<DrawingFragment>().single()
    }

    /** Saves through the toolbar and its confirmation; returns the PNG handed to the host. */
    private fun save(activity: Host, fragment: DrawingFragment): ByteArray {
        // `performIdentifierAction` fires the save item as a tap would.
        fragment.requireView().findViewById<Toolbar>(R.id.editor_toolbar).menu.performIdentifierAction(R.id.action_save, 0)
        idle()
        val confirm = fragment.childFragmentManager.fragments.filterIsInstance<LeaveEditorDialog>().single()
        (confirm.requireDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Finishing comes some time after the click, so the looper is turned up to 200 times, with
        // 25 ms between tries (about 5 s); the loop stops early once `Host` finishes.
        for (i in 0 until 200) {
            idle()
            if (activity.isFinishing) break
            Thread.sleep(25)
        }
        // If `Host` never finished, there is no result, and `!!` throws here.
        val result = shadowOf(activity).resultIntent.getParcelableExtra<FormData.MediaData>("extra_element_form_data")!!
        val png = result.data.readBytes()
        // The leading four bytes, in hex, must match the fixed signature, so a non-PNG result
        // fails at this point.
        assertEquals("89504e47", png.take(4).joinToString("") { "%02x".format(it) })
        return png
    }

    @Test
    fun strokeAndShapeSurviveUndoRedoAndAreSavedAsPng() {
        val (activity, fragment) = openEditor()
        val root = fragment.requireView()
        val menu = root.findViewById<DrawingFloatingMenu>(R.id.drawing_floating_menu).binding
        val drawingView = root.findViewById<DrawingView>(R.id.drawingview)
        val shapeLayout = root.findViewById<ViewGroup>(R.id.drawing_shape_layout)
        val undo = root.findViewById<ImageView>(R.id.btn_undo)
        val redo = root.findViewById<ImageView>(R.id.btn_redo)
        fun shapes() = shapeLayout.children.filterIsInstance<DrawingShape>().count()
        // (120,60) lies on the horizontal drag from (40,60) to (200,60).
        fun strokePixel() = drawingView.bitmap.getPixel(120, 60)

        // Pencil: the data-bound menu shows the pencil group, a drag paints a black stroke
        menu.btnPencilTool.performClick()
        idle()
        assertEquals(View.VISIBLE, menu.llDrawingGroupPencil.visibility)
        assertEquals(View.GONE, menu.llDrawingGroupMain.visibility)
        drag(drawingView, 40f, 60f, 200f, 60f)
        assertEquals(Color.BLACK, strokePixel())
        assertTrue(undo.isEnabled)

        // Shape: back to the main group, shape tool opens the chooser, a drag adds a filled square
        menu.btnPencilDraw.performClick()
        idle()
        menu.btnShapeTool.performClick()
        idle()
        val chooser = fragment.childFragmentManager.fragments.filterIsInstance<ShapeChooserDialog>().single()
        val list = chooser.requireDialog().findViewById<RecyclerView>(R.id.rv_choose_icon)
        // The dialog's list is not laid out by idling alone, so it is measured and laid out by
        // hand at 300×800; without this, `findViewHolderForAdapterPosition` returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 300, 800)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        // `ViewModelProvider(fragment)` returns the view model the fragment itself uses, so the
        // chosen shape's state is read directly.
        assertEquals(10, ViewModelProvider(fragment)[DrawingViewModel::class.java].drawingData.shape.fillType)
        // The drag covers x 60..160 and y 150..230 on the shape layer.
        drag(shapeLayout, 60f, 150f, 160f, 230f)
        assertEquals(1, shapes())

        // Undo removes the shape, then the stroke; redo brings both back
        undo.performClick()
        idle()
        assertEquals(0, shapes())
        undo.performClick()
        idle()
        // A value of 0 is a fully transparent pixel: undoing the stroke cleared the bitmap at that
        // point.
        assertEquals(0, strokePixel())
        // With both actions undone, nothing is left to undo.
        assertFalse(undo.isEnabled)
        redo.performClick()
        // Both redos run before the single idle that follows them.
        redo.performClick()
        idle()
        assertEquals(Color.BLACK, strokePixel())
        assertEquals(1, shapes())

        // Save from the toolbar, confirm, and get the PNG back as the editor's result
        val png = save(activity, fragment)
        val saved = BitmapFactory.decodeByteArray(png, 0, png.size)
        // Cropped to the content: the stroke (x 35..205, y 55..65) sets the top-left corner
        assertEquals(Color.BLACK, saved.getPixel(120 - 35, 60 - 55))
        assertEquals(Color.WHITE, saved.getPixel(120 - 35, 80 - 55))
    }

    @Test
    fun savingAfterClearingADrawingWithoutBackgroundKeepsTheWholeSheet() {
        val (activity, fragment) = openEditor()
        val root = fragment.requireView()
        val menu = root.findViewById<DrawingFloatingMenu>(R.id.drawing_floating_menu).binding
        menu.btnShapeTool.performClick()
        idle()
        // A shape is drawn only so that the clear has something to remove.
        drag(root.findViewById(R.id.drawing_shape_layout), 60f, 150f, 160f, 230f)
        root.findViewById<ImageView>(R.id.btn_clear_drawing).performClick()
        idle()
        val clear = fragment.childFragmentManager.fragments.filterIsInstance<ClearDrawingDialog>().single()
        (clear.requireDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val png = save(activity, fragment)
        val saved = BitmapFactory.decodeByteArray(png, 0, png.size)
        // The `dummy_view` gives the sheet's size; with nothing left to crop to, the saved picture
        // must match it exactly.
        val sheet = root.findViewById<View>(R.id.dummy_view)
        assertEquals(sheet.width, saved.width)
        assertEquals(sheet.height, saved.height)
        // (110,190) lies inside where the cleared shape was (x 60..160, y 150..230) and must now
        // be white.
        assertEquals(Color.WHITE, saved.getPixel(110, 190))
    }

    @Test
    fun paletteWheelColorsTheNextStrokeAndBecomesARecentColor() {
        val (_, fragment) = openEditor()
        val root = fragment.requireView()
        val menu = root.findViewById<DrawingFloatingMenu>(R.id.drawing_floating_menu).binding
        val drawingData = ViewModelProvider(fragment)[DrawingViewModel::class.java].drawingData
        menu.btnPaletteTool.performClick()
        idle()
        val wheel = fragment.childFragmentManager.fragments.filterIsInstance<ColorPickerDialog>().single()
            .requireDialog().findViewById<ColorPickerView>(R.id.colorPicker)
        // Laying the wheel out at 200×200 puts its centre at (100,100), so x 199 is on its right
        // edge.
        wheel.layout(0, 0, 200, 200)
        // Right edge of the wheel: hue 0 at full saturation
        drag(wheel, 199f, 100f, 199f, 100f)
        val color = drawingData.color
        assertEquals(255, Color.red(color))
        // Green and blue may be up to 7 because x 199 sits just inside the edge.
        assertTrue(Color.green(color) < 8 && Color.blue(color) < 8)
        // The picked color becomes the first recent color.
        assertEquals(color, drawingData.recentColors[0])

        menu.btnPencilTool.performClick()
        idle()
        val drawingView = root.findViewById<DrawingView>(R.id.drawingview)
        drag(drawingView, 40f, 60f, 200f, 60f)
        // The next stroke is painted in the picked color.
        assertEquals(color, drawingView.bitmap.getPixel(120, 60))

        menu.btnPaletteTool.performClick()
        idle()
        val again = fragment.childFragmentManager.fragments.filterIsInstance<ColorPickerDialog>().single()
        // When the picker is reopened, the first recent-color slot is shown.
        assertEquals(View.VISIBLE, again.requireDialog().findViewById<View>(R.id.btn_recent_1).visibility)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeMenuOpensTheFontPicker() {
        val (_, fragment) = openEditor()
        val menu = fragment.requireView().findViewById<DrawingFloatingMenu>(R.id.drawing_floating_menu).binding
        // The `land` qualifier makes data binding choose the landscape implementation of the menu
        // binding.
        assertTrue(menu is DrawingFloatingMenuBindingLandImpl)
        menu.btnTextTool.performClick()
        idle()
        menu.btnTextFontType.performClick()
        idle()
        // Exactly one font dialog must be open after the two taps.
        assertEquals(1, fragment.childFragmentManager.fragments.filterIsInstance<FontDialog>().size)
    }

    private companion object {
        const val CONTAINER = 0x00ff0001
    }
}
