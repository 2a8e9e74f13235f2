/*
 * Backs the drawing screen with state that outlives the view, including the active tool, the
 * current color, object helpers, undo history, launch args and the chosen background. UI callbacks
 * such as onClick, the dialog-closed methods and colorPicked post one-shot Event values into
 * lazily created LiveData, which observers consume. Background changes go through
 * handleBackgroundEvent into a buffered channel exposed as eventsFlow. Icon loading and saving run
 * as coroutines in viewModelScope. args must be assigned before loadIcons runs.
 */
package com.evnevia.iform.apps.elements.drawing

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.request.RequestOptions
import com.evnevia.iform.apps.commonresources.Analytics
import com.evnevia.iform.apps.commonresources.FormData
import com.evnevia.iform.apps.commonresources.filerepository.FileRepository
import com.evnevia.iform.apps.elements.Event
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.dialogs.ChooserItem
import com.evnevia.iform.apps.elements.drawing.dialogs.DrawingIconRecyclerAdapter
import com.evnevia.iform.apps.elements.drawing.dialogs.IconChooserDialog
import com.evnevia.iform.apps.elements.drawing.objects.IconObserverHelper
import com.evnevia.iform.apps.elements.drawing.objects.ShapeObserverHelper
import com.evnevia.iform.apps.elements.drawing.objects.TextObserverHelper
import com.evnevia.iform.apps.elements.drawing.undoredo.Action
import com.evnevia.iform.apps.elements.drawing.undoredo.UndoRedoManager
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * As an androidx ViewModel, an instance survives configuration changes, so the fields below keep
 * their values across view recreation until the owner is cleared.
 */
class DrawingViewModel : ViewModel() {

    /**
     * Starts at NONE; onClick moves it to a tool state when a tool button is pressed and back to
     * NONE when the matching draw button is pressed.
     */
    val drawingState = MutableLiveData(DrawingFragment.STATE.NONE)
    val textObserverHelper = TextObserverHelper()
    val shapeObserverHelper = ShapeObserverHelper()
    val iconObserverHelper = IconObserverHelper()
    /**
     * Its color is written by colorPicked and read when loadIcons builds icon items, so icons
     * loaded after a pick use the new color.
     */
    val drawingData = DrawingData()
    /**
     * Must be set before loadIcons reads args.mediaFolder and args.icons; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var args: DrawingArgs
    val undoRedoManager = UndoRedoManager()
    var uriData: UriData = UriData.UriDataNone
    /**
     * Replaced by each handleBackgroundEvent call, so the latest background can be read again
     * after the flow event has been consumed.
     */
    var backgroundEvent: BackgroundEvent = BackgroundEvent.EmptyBackgroundEvent()
    var orientation = -1

    /**
     * For slider dialog events:
     * left: the view associated with the dialog
     * right: type of slider
     */
    val sliderEvent by lazy {
        MutableLiveData<Event<Pair<View, Int>>>()
    }

    /**
     * Like the other event LiveData here, this is built on first access and filled with postValue,
     * which is callable from any thread; if several values are posted before the main thread
     * dispatches, observers receive only the last one.
     */
    val attributeDialogCloseEvent by lazy {
        MutableLiveData<Event<Int>>()
    }

    val clearDrawingDialogCloseEvent by lazy {
        MutableLiveData<Event<Boolean>>()
    }

    val photoEvent by lazy {
        MutableLiveData<Event<Int>>() // holds id of photo button pressed
    }

    val photoLayerChoiceEvent by lazy {
        MutableLiveData<Event<Int>>()
    }

    val pickColorEvent by lazy {
        MutableLiveData<Event<Int>>()  // holds color
    }

    val fontTypeEvent by lazy {
        MutableLiveData<Event<View>>()  // view is the choose font button
    }

    val chooserDoneEvent by lazy {
        // Filled by drawableChosen, which maps chooser type 1 to btn_choose_icon and 2 to
        // btn_choose_shape.
        MutableLiveData<Event<Int>>() // holds btn_choose_icon or btn_choose_shape
    }

    /**
     * For chooser dialog events:
     * left: button id used to open the dialog
     * right: true if dialog is opening
     */
    val chooserEvent by lazy {
        MutableLiveData<Event<Pair<Int, Boolean>>>()
    }

    /**
     * Event to set the undo/redo button enable/disable states
     */
    val enableDisableUndoRedoButtonEvent by lazy {
        MutableLiveData<Event<Action>>()
    }

    /**
     * Save processing complete
     */
    val saveCompleteEvent by lazy {
        MutableLiveData<Event<FormData.MediaData>>()
    }

    /**
     * Create a text item with the given initial text
     */
    val createTextEvent by lazy {
        MutableLiveData<Event<String>>()
    }

    val textEnteredEvent by lazy {
        MutableLiveData<Event<String>>()
    }

    val deleteObjectDialogShowEvent by lazy {
        MutableLiveData<Event<String>>()
    }

    val deleteObjectDialogCloseEvent by lazy {
        MutableLiveData<Event<String>>()
    }


    /**
     * A buffered channel keeps events sent while nobody collects; receiveAsFlow hands each event
     * to only one collector, unlike the LiveData events above.
     */
    private val eventChannel = Channel<BackgroundEvent>(Channel.BUFFERED)
    val eventsFlow = eventChannel.receiveAsFlow()

    fun onClick(view: View) {
        // Ids with no branch fall through the when without effect.
        when (view.id) {
            // Main Toolbar Buttons
            R.id.btn_pencil_tool -> drawingState.postValue(DrawingFragment.STATE.PENCIL)
            R.id.btn_pencil_draw -> drawingState.postValue(DrawingFragment.STATE.NONE)
            R.id.btn_eraser_tool -> drawingState.postValue(DrawingFragment.STATE.ERASER)
            R.id.btn_eraser_draw -> drawingState.postValue(DrawingFragment.STATE.NONE)
            R.id.btn_text_tool -> drawingState.postValue(DrawingFragment.STATE.TEXT)
            R.id.btn_text_draw -> drawingState.postValue(DrawingFragment.STATE.NONE)
            R.id.btn_shape_tool -> drawingState.postValue(DrawingFragment.STATE.SHAPES)
            R.id.btn_shape_draw -> drawingState.postValue(DrawingFragment.STATE.NONE)
            R.id.btn_icon_tool -> drawingState.postValue(DrawingFragment.STATE.ICONS)
            R.id.btn_icon_draw -> drawingState.postValue(DrawingFragment.STATE.NONE)
            R.id.btn_photo_tool -> drawingState.postValue(DrawingFragment.STATE.IMAGES)
            R.id.btn_photo_draw -> drawingState.postValue(DrawingFragment.STATE.NONE)


            // Tool Dialog Buttons
            R.id.btn_take_photo, R.id.btn_choose_photo -> photoEvent.postValue(Event(view.id))

            // slider types: 1 = line weight, 2 = opacity, 3 = font size
            R.id.btn_pencil_line_weight -> sliderEvent.postValue(Event(view to 1))
            R.id.btn_pencil_opacity -> sliderEvent.postValue(Event(view to 2))
            R.id.btn_eraser_line_weight -> sliderEvent.postValue(Event(view to 1))
            R.id.btn_text_font_size -> sliderEvent.postValue(Event(view to 3))
            R.id.btn_text_font_type -> fontTypeEvent.postValue(Event(view))
            // When the text helper returns null nothing is posted; otherwise the current text goes
            // out through createText as a createTextEvent.
            R.id.btn_edit_text -> textObserverHelper.getText()?.let { createText(it) }
            R.id.btn_shape_line_weight -> sliderEvent.postValue(Event(view to 1))
            // The true in the pair marks the chooser as opening; the button id lets the observer
            // tell the icon chooser from the shape chooser.
            R.id.btn_choose_icon -> chooserEvent.postValue(Event(view.id to true))
            R.id.btn_choose_shape -> chooserEvent.postValue(Event(view.id to true))
        }
    }

    /**
     * Loads standard and user icons into the adapter
     * according to the icons listed in the args
     */
    fun loadIcons(context: Context, adapter: DrawingIconRecyclerAdapter) {
        // viewModelScope runs on the main dispatcher, so the file checks below and
        // adapter.updateData happen on the main thread.
        viewModelScope.launch {
            // Load data into adapter
            val data: ArrayList<ChooserItem> = ArrayList()

            val mediaFolder = args.mediaFolder
            // Goes two levels above the media folder: for "/a/b/c/media" the parent is "/a/b" and
            // dir becomes "/a/b/drawing-icons". If either parent is missing, dir is the relative
            // path "drawing-icons".
            val parent = File(mediaFolder).parentFile?.parentFile
            val dir = File(parent, "drawing-icons")

            args.icons.forEach { icon ->
                // parse filename and remove directory part
                val name = parseIconNameFromUrl(icon)
                // A name found in the standard list loads its built-in drawable by index with the
                // first flag true; any other name is looked up as a user file in dir with the flag
                // false.
                val index = IconChooserDialog.getStandardIconNames().indexOf(name)
                if (index > -1) {
                    data.add(
                            ChooserItem.IconItem(
                                    true,
                                    drawingData.color,
                                    IconChooserDialog.getStandardDrawable(context, index)
                            )
                    )
                } else {
                    // retrieve the user icon from the icons directory
                    val file = File(dir, name)
                    // Missing files and files Drawable.createFromPath cannot decode are skipped
                    // without notice, so the adapter can end up with fewer items than args.icons,
                    // in the same order.
                    if (file.exists()) {
                        Drawable.createFromPath(file.absolutePath)?.let { drawable ->
                            data.add(
                                    ChooserItem.IconItem(
                                            false,
                                            drawingData.color,
                                            drawable
                                    )
                            )
                        }
                    }
                }
            }
            // The adapter gets the whole list in one update, after every icon has been tried.
            adapter.updateData(data)
        }
    }

    /**
     * Saves the drawing to the given file
     */
    fun saveDrawing(
        file: File,
        saveHelper: SaveHelper,
        saveToExternalStorage: Boolean,
        fileRepository: FileRepository
    ) {
        viewModelScope.launch {

            // Runs first so the external copy and the completion event see the finished file; if
            // save or the external copy throws, saveCompleteEvent is not posted.
            saveHelper.save(file)

            // Optionally also save the drawing to external storage
            if (saveToExternalStorage) {
                fileRepository.saveMediaToExternalStorage(file, "Drawing")
            }
            saveCompleteEvent.postValue(Event(FormData.MediaData(file)))
        }
    }


    fun logEvent(analytics: Analytics) = undoRedoManager.logActions(analytics)

    fun clearDrawingDialogClosed() {
        // History is cleared before the close event is posted, so an observer reacting to the
        // event sees an empty undo stack.
        undoRedoManager.clearHistory()
        clearDrawingDialogCloseEvent.postValue(Event(true))

    }

    fun drawableChosen(type: Int) {
        // Only 1 (icon) and 2 (shape) are accepted; any other type throws, and no event is posted.
        val btnId = when (type) {
            1 -> R.id.btn_choose_icon
            2 -> R.id.btn_choose_shape
            else -> throw IllegalArgumentException("Invalid Chooser Type")
        }
        chooserDoneEvent.postValue(Event(btnId))
    }

    fun attributeDialogClosed(datum: Int) {
        attributeDialogCloseEvent.postValue(Event(datum))
    }

    fun photoLayerChosen(chosen: Int) {
        photoLayerChoiceEvent.postValue(Event(chosen))
    }

    /**
     * Applies the picked color to the drawing data and the object helpers
     */
    fun colorPicked(color: Int) {
        // Stored before the helpers are told, so DrawingData and all three helpers hold the same
        // color when pickColorEvent fires.
        drawingData.color = color

        // propagate the color to the object helpers
        textObserverHelper.colorChanged(color)
        shapeObserverHelper.colorChanged(color)
        iconObserverHelper.colorChanged(color)

        pickColorEvent.postValue(Event(color))
    }

    fun createText(currentText: String) {
        createTextEvent.postValue(Event(currentText))
    }

    fun textEntered(text: String) {
        textEnteredEvent.postValue(Event(text))
    }

    /**
     * Records the action for undo and notifies the undo/redo buttons
     */
    fun saveAction(action: Action) {
        // The action is recorded before the event is posted, so observers setting the undo and
        // redo buttons see history that already includes it.
        undoRedoManager.saveActionForUndo(action)
        enableDisableUndoRedoButtonEvent.postValue(Event(action))
    }

    /**
     * Stores the background event and sends it to the eventsFlow
     */
    fun handleBackgroundEvent(event: BackgroundEvent) {
        // Assigned synchronously, before the coroutine sends, so backgroundEvent is current even
        // while the send is still pending.
        backgroundEvent = event
        viewModelScope.launch {
            eventChannel.send(event)
        }
    }

    fun showDeleteObjectDialog(tag: String) {
        deleteObjectDialogShowEvent.postValue(Event(tag))
    }

    fun deleteObjectDialogClosed(tag: String) {
        deleteObjectDialogCloseEvent.postValue(Event(tag))
    }


    /**
     * The subtype records where the background image came from; UriDataNone is the only case with
     * a null uri.
     */
    sealed class UriData private constructor(val uri: Uri?) {
        object UriDataNone : UriData(null)
        class UriDataPhoto(uri: Uri) : UriData(uri)
        class UriDataGallery(uri: Uri) : UriData(uri)
        class UriDataExisting(uri: Uri) : UriData(uri)
        class UriDataDefaultBackground(uri: Uri) : UriData(uri)
    }

    /**
     * Each subtype fixes the Glide transform used with its uri: fitCenter for the default
     * background, centerInside for existing drawings and user backgrounds, and plain options for
     * the empty case.
     */
    sealed class BackgroundEvent private constructor(val uriData: UriData) {
        abstract val options: RequestOptions

        class SetDefaultBackgroundEvent(uriData: UriData) : BackgroundEvent(uriData) {
            override val options: RequestOptions = RequestOptions.fitCenterTransform()
        }

        open class SetExistingDrawingEvent(uriData: UriData) : BackgroundEvent(uriData) {
            override val options: RequestOptions = RequestOptions.centerInsideTransform()
        }

        /**
         * Inherits centerInsideTransform from SetExistingDrawingEvent while staying a distinct
         * type observers can match.
         */
        class SetUserBackgroundEvent(uriData: UriData) : SetExistingDrawingEvent(uriData)

        class EmptyBackgroundEvent : BackgroundEvent(
                UriData.UriDataNone
        ) {
            /**
             * A getter, so each read builds a new RequestOptions with no transform.
             */
            override val options: RequestOptions
                get() = RequestOptions()

        }
    }

    // Returns the part of the url after the last '/'
    private fun parseIconNameFromUrl(url: String): String {
        var name = url
        // For "a/b/star.png", i is 3 and the result is "star.png"; with no slash, i is -1, the
        // range check fails and the input comes back unchanged.
        val i = name.lastIndexOf("/")
        if (i in 0..name.length) {
            name = name.substring(i + 1)

        }
        return name
    }
}
