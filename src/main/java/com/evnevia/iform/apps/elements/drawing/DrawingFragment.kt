/*
 * Hosts a drawing editor: it builds the editing screen, restores or chooses the initial
 * background, and relays events from DrawingViewModel to dialogs, toolbar buttons and the stacked
 * drawing layers. The view model outlives the fragment across configuration changes and holds the
 * drawing data, undo history and current background, so the fragment mostly observes its one-shot
 * Event values and shows the matching dialog or button highlight. Camera, gallery and storage
 * permissions go through result launchers that feed back into the same view model. Saving sends
 * the layered views to the view model, and its completion event cleans cached pictures and hands
 * the resulting Uri to the host activity, which must implement CompletionListener.
 */
package com.evnevia.iform.apps.elements.drawing

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.snackbar.Snackbar
import com.evnevia.iform.apps.commonresources.FirebaseAnalytics
import com.evnevia.iform.apps.commonresources.filerepository.AndroidFileRepository
import com.evnevia.iform.apps.commonresources.observeInLifecycle
import com.evnevia.iform.apps.commonresources.requestPermission
import com.evnevia.iform.apps.elements.CompletionListener
import com.evnevia.iform.apps.elements.EditorArgs
import com.evnevia.iform.apps.elements.EditorFragment
import com.evnevia.iform.apps.elements.Event
import com.evnevia.iform.apps.elements.ImageSourceDialog
import com.evnevia.iform.apps.elements.ImageSourceViewModel
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.databinding.FragmentDrawingBinding
import com.evnevia.iform.apps.elements.drawing.dialogs.ChooserDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.ClearDrawingDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.ColorPickerDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.DeleteObjectDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.FontDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.ImageLayerChoiceDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.LeaveEditorDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.ModifyTextDialog
import com.evnevia.iform.apps.elements.drawing.dialogs.SliderDialog
import com.evnevia.iform.apps.elements.drawing.floatingmenu.FloatingMenuDragListener
import com.evnevia.iform.apps.elements.drawing.undoredo.BackgroundAction
import java.io.File
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class DrawingFragment : EditorFragment<DrawingArgs>() {

    /**
     * Id of the menu button currently drawn with the highlighted background, or -1 when none;
     * saved in onSaveInstanceState so the highlight can be restored after recreation.
     */
    private var selectedIconId = -1

    /**
     * Set from the storage permission outcome and combined with args.saveToExternalStorage in
     * performSave, so a denied permission still saves, just not externally.
     */
    private var canWriteToExternalStorage = false

    /**
     * The toolbar save item, assigned in onViewCreated; it starts disabled and the undo/redo
     * handlers keep it enabled only while there is an edit to undo.
     */
    private lateinit var check: MenuItem

    private lateinit var binding: FragmentDrawingBinding
    private lateinit var viewModel: DrawingViewModel

    /**
     * Registered as a field so it exists before the fragment is started, which the Activity Result
     * API requires.
     */
    private val writeExternalStoragePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                canWriteToExternalStorage = true
            } else {
                canWriteToExternalStorage = false
                Toast.makeText(requireContext(), R.string.permissions_denied_for_save, Toast.LENGTH_LONG).show()
            }
            // The save goes ahead whether or not permission was granted; the flag set above only
            // decides whether external storage is used.
            performSave()
        }

    /**
     * Reached from the photo-library branch of the image source observer when
     * READ_EXTERNAL_STORAGE still has to be asked for.
     */
    internal val libraryPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                launchGallery()
            } else {
                permissionDenied()
            }
        }

    private lateinit var galleryLauncher: ActivityResultLauncher<String>

    /**
     * Reached from the camera branch of the image source observer; a grant goes straight on to
     * capturing a photo.
     */
    internal val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                takePicture()
            } else {
                permissionDenied()
            }
        }

    private lateinit var pictureLauncher: ActivityResultLauncher<Uri>

    /**
     * Current drawing mode; the drawingState observer in onCreateView brings the layer for the
     * mode to the front so it receives touches, and NONE detaches all object observers.
     */
    enum class STATE {
        NONE, PENCIL, ERASER, TEXT, SHAPES, ICONS, IMAGES
    }

    /**
     * An enabled undo button is treated as unsaved work, so the leave dialog is shown instead of
     * closing the editor.
     */
    override val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (binding.btnUndo.isEnabled) {
                LeaveEditorDialog.getInstance(false).show(childFragmentManager, "")
            } else {
                // Disabling this callback first lets the forwarded back press reach the activity
                // instead of looping back into this handler.
                isEnabled = false
                requireActivity().supportFragmentManager.popBackStack()
                requireActivity().onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera writes to the Uri stored in viewModel.uriData by takePicture, so only a
        // success flag arrives here; the layer dialog then decides whether the photo becomes the
        // background or an overlay.
        pictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { result ->
            if (result) {
                ImageLayerChoiceDialog().show(childFragmentManager, "")
            }
        }
        // A cancelled pick yields null and is ignored; otherwise the Uri is stored before the
        // layer dialog opens, because that dialog's choice is handled through viewModel.uriData.
        galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri?.let {
                viewModel.uriData = DrawingViewModel.UriData.UriDataGallery(it)
                ImageLayerChoiceDialog().show(childFragmentManager, "")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so drawing data, undo history and the current background
        // survive rotation while the view is rebuilt.
        viewModel = ViewModelProvider(this)[DrawingViewModel::class.java]
        // Copied to a local because the args getter unparcels the bundle on every read.
        val args = args
        viewModel.args = args
        binding = FragmentDrawingBinding.inflate(inflater)

        val root = binding.root

        // A media-folder background image, when present, replaces an empty canvas both at start
        // and after clearing.
        val defaultBackground = File(args.mediaFolder, "background/background.png")
        // After recreation the view is new but the view model still holds the last background, so
        // it is applied again instead of choosing one; a saved id of -1 means no button was
        // highlighted.
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt(KEY_SELECTED_ID) > 0) {
                val selectedIcon = root.findViewById<View>(savedInstanceState.getInt(KEY_SELECTED_ID))
                selectedIcon.background = ResourcesCompat.getDrawable(resources, R.drawable.icon_clicked_background, null)
            }
            viewModel.handleBackgroundEvent(viewModel.backgroundEvent)
        } else if (args.existingPath != null) {
            val event =
                DrawingViewModel.BackgroundEvent.SetExistingDrawingEvent(DrawingViewModel.UriData.UriDataExisting(Uri.fromFile(File(args.existingPath))))
            viewModel.handleBackgroundEvent(event)
            viewModel.backgroundEvent = event
        } else {
            val event = if (defaultBackground.exists()) {
                DrawingViewModel.BackgroundEvent.SetDefaultBackgroundEvent(DrawingViewModel.UriData.UriDataDefaultBackground(Uri.fromFile(defaultBackground)))
            } else {
                DrawingViewModel.BackgroundEvent.EmptyBackgroundEvent()
            }
            viewModel.handleBackgroundEvent(event)
            viewModel.backgroundEvent = event
            // Nothing to draw on yet: ask for an image source
            if (args.existingPath == null && !defaultBackground.exists()) {
                // -1 is the automatic request code that the photoEvent observer routes to the
                // camera, the library or the source dialog depending on which sources are enabled.
                viewModel.photoEvent.postValue(Event(-1))
            }
        }

        binding.dummyView.setParentBinding(binding)
        binding.drawingFloatingMenu.binding.btnPaletteTool.setColorFilter(viewModel.drawingData.color)
        binding.drawingFloatingMenu.binding.btnPaletteTool.setOnClickListener {
            ColorPickerDialog().show(childFragmentManager, "")
        }
        // A new colour tints the palette button and, when visible, the shape button; icons are
        // tinted only when the chosen icon is internal, so external icons keep their own colours.
        viewModel.pickColorEvent.observe(viewLifecycleOwner) {
            val color = it.getContentIfNotHandled() ?: return@observe
            binding.drawingFloatingMenu.binding.btnPaletteTool.setColorFilter(color)
            binding.drawingFloatingMenu.binding.btnChooseIcon.drawable?.clearColorFilter()
            if (binding.drawingFloatingMenu.binding.btnChooseShape.visibility == View.VISIBLE) {
                binding.drawingFloatingMenu.binding.btnChooseShape.setColorFilter(color)
            }
            val iconItem = viewModel.drawingData.icon.iconItem ?: return@observe
            if (iconItem.isInternal) {
                binding.drawingFloatingMenu.binding.btnChooseIcon.setColorFilter(color)
            }
        }

        // Lets the floating menu be dragged anywhere over the editor.
        root.setOnDragListener(FloatingMenuDragListener())
        // Every layer shares the same view model so tool settings and undo actions stay consistent
        // across layers.
        binding.drawingFloatingMenu.setDrawingViewModel(viewModel, this, args)
        binding.drawingview.setViewModel(viewModel)
        binding.drawingTextLayout.setDrawingViewModel(viewModel)
        binding.drawingTextLayout.setKeyboardIcon(binding.drawingFloatingMenu.binding.btnEditText!!)
        binding.drawingIconLayout.setDrawingViewModel(viewModel)
        binding.drawingShapeLayout.setDrawingViewModel(viewModel)
        binding.drawingImageOverlayLayout.setDrawingViewModel(viewModel)

        // Button states are derived from the undo history, so after a rotation they match what the
        // restored manager can still undo or redo.
        if (!viewModel.undoRedoManager.canUndo()) {
            binding.btnUndo.disable()
        }
        if (!viewModel.undoRedoManager.canRedo()) {
            binding.btnRedo.disable()
        }
        // A true result from undo() is treated as no steps left, which disables undo and the save
        // item; a step that was undone can always be redone, so redo is enabled either way.
        binding.btnUndo.setOnClickListener {
            if (viewModel.undoRedoManager.undo()) {
                binding.btnUndo.disable()
                check.disable()
            }
            binding.btnRedo.enable()
        }
        // Mirrors the undo handler: a true result disables redo, and since a step was reapplied,
        // undo and save become available.
        binding.btnRedo.setOnClickListener {
            if (viewModel.undoRedoManager.redo()) {
                binding.btnRedo.disable()
            }
            binding.btnUndo.enable()
            check.enable()
        }

        // Latest raw device angle from the orientation listener, kept only while the screen is
        // unlocked; -1 means no reading yet.
        var deviceDegrees = -1
        viewModel.enableDisableUndoRedoButtonEvent.observe(viewLifecycleOwner) {
            val event = it.getContentIfNotHandled() ?: return@observe
            // Lock the screen orientation once the first drawing action is made
            if (viewModel.orientation == OrientationEventListener.ORIENTATION_UNKNOWN && event !is BackgroundAction) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    viewModel.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    if (deviceDegrees in 0..180) {
                        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        viewModel.orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    } else if (deviceDegrees in 180..360) {
                        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        viewModel.orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                }
            }
            // Any new action clears the redo history, so redo is disabled while undo and save
            // become available.
            binding.btnRedo.disable()
            binding.btnUndo.enable()
            check.enable()
        }

        // While the orientation is locked, the menu icons are rotated to follow the device
        val listener = object : OrientationEventListener(requireContext()) {
            override fun onOrientationChanged(deviceOrientation: Int) {
                // While unlocked the listener only records the angle and returns before any
                // rotation. Once locked, the angle maps to an icon rotation; for example a
                // portrait lock with the device at 90 degrees gives -90, and at 180 gives 180.
                val degrees: Int = if (viewModel.orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    deviceDegrees = deviceOrientation
                    return
                } else {
                    when (viewModel.orientation) {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> if ((deviceOrientation !in 0..45) && (deviceOrientation !in 316..360) && deviceOrientation != ORIENTATION_UNKNOWN) {
                            when (deviceOrientation) {
                                in 46..135 -> -90
                                in 136..225 -> 180
                                in 226..315 -> 90
                                else -> 0
                            }
                        } else {
                            0
                        }
                        // For a landscape lock the upright angles (0 to 45 and 316 to 360) or an
                        // unknown reading give -90; for example 270 degrees gives 0.
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> if ((deviceOrientation !in 0..45) && (deviceOrientation !in 316..360) && deviceOrientation != ORIENTATION_UNKNOWN) {
                            when (deviceOrientation) {
                                in 46..135 -> 180
                                in 136..225 -> 90
                                in 226..315 -> 0
                                else -> -90
                            }
                        } else {
                            -90
                        }
                        // Reverse landscape is the mirror case: near-upright or unknown readings
                        // give 90, and for example 90 degrees gives 0 and 180 gives -90.
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> when (deviceOrientation) {
                            in 0..45 -> 90
                            in 316..360 -> 90
                            ORIENTATION_UNKNOWN -> 90
                            in 46..135 -> 0
                            in 136..225 -> -90
                            in 226..315 -> -180
                            else -> 90
                        }
                        else -> 0
                    }
                }
                binding.drawingFloatingMenu.rotateIcons(degrees)
            }
        }

        // On devices without an orientation sensor the listener is never enabled, so icons are not
        // rotated; otherwise it is disabled when the view is destroyed.
        if (listener.canDetectOrientation()) {
            listener.enable()
            viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, lifecycleEvent ->
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    listener.disable()
                }
            })
        }

        binding.btnClearDrawing.setOnClickListener {
            ClearDrawingDialog().show(childFragmentManager, "")
        }

        // A false result means the clear dialog was cancelled. Otherwise the background is emptied
        // and the default background, if present, is applied again, and both undo and redo are
        // disabled because the history no longer applies.
        viewModel.clearDrawingDialogCloseEvent.observe(viewLifecycleOwner) {
            val close = it.getContentIfNotHandled() ?: return@observe
            if (!close) {
                return@observe
            }
            viewModel.handleBackgroundEvent(DrawingViewModel.BackgroundEvent.EmptyBackgroundEvent())
            if (defaultBackground.exists()) {
                viewModel.handleBackgroundEvent(DrawingViewModel.BackgroundEvent.SetDefaultBackgroundEvent(DrawingViewModel.UriData.UriDataDefaultBackground(Uri.fromFile(defaultBackground))))
            }
            binding.btnRedo.disable()
            binding.btnUndo.disable()
        }

        // Bringing a layer to the front decides which one receives touches. NONE brings forward
        // the passive dummy view and detaches the text, shape and icon observers so no object
        // stays selected.
        viewModel.drawingState.observe(viewLifecycleOwner) { state ->
            if (state == null) {
                return@observe
            }
            when (state) {
                STATE.NONE -> {
                    binding.dummyView.bringToFront()
                    viewModel.textObserverHelper.updateObserver(null)
                    viewModel.shapeObserverHelper.updateObserver(null)
                    viewModel.iconObserverHelper.updateObserver(null)
                }
                STATE.TEXT -> {
                    binding.drawingTextLayout.bringToFront()
                }
                STATE.SHAPES -> {
                    binding.drawingShapeLayout.bringToFront()
                    // Entering shape mode with no shape chosen posts a request that opens the
                    // chooser; with a shape already chosen it only makes the button visible.
                    viewModel.chooserEvent.postValue(Event(if (viewModel.drawingData.shape.s == null) {
                        Pair(R.id.btn_choose_shape, true)
                    } else {
                        Pair(R.id.btn_choose_shape, false)
                    }))
                }
                STATE.IMAGES -> {
                    binding.drawingImageOverlayLayout.bringToFront()
                }
                STATE.ICONS -> {
                    // Same rule as shapes: the icon chooser opens only when no icon drawable has
                    // been picked yet.
                    val iconItem = viewModel.drawingData.icon.iconItem
                    viewModel.chooserEvent.postValue(Event(
                            if (iconItem?.drawable == null) {
                                Pair(R.id.btn_choose_icon, true)
                            } else {
                                Pair(R.id.btn_choose_icon, false)
                            }))
                    binding.drawingIconLayout.bringToFront()
                }
                STATE.PENCIL, STATE.ERASER -> {
                    binding.drawingview.bringToFront()
                }
            }
        }

        // The event is a pair of button id and whether to open the chooser; type 1 is the icon
        // chooser and 2 the shape chooser. Ids other than these two buttons throw, so posting any
        // other id is an error.
        viewModel.chooserEvent.observe(viewLifecycleOwner) {
            val event = it.getContentIfNotHandled() ?: return@observe
            val imageView = root.findViewById<ImageView>(event.first)
            val dialog: DialogFragment = when (event.first) {
                R.id.btn_choose_icon -> {
                    val iconItem = viewModel.drawingData.icon.iconItem
                    imageView.setImageDrawable(iconItem?.drawable)
                    ChooserDialog.getInstance(1)
                }
                R.id.btn_choose_shape -> {
                    ChooserDialog.getInstance(2)
                }
                else -> {
                    throw IllegalArgumentException("Invalid dialog type")
                }
            }
            // When the chooser opens, a visible button is highlighted and its id recorded so the
            // highlight survives rotation; a hidden button gets no highlight.
            if (event.second) {
                dialog.show(childFragmentManager, "")
                if (imageView.visibility == View.VISIBLE) {
                    selectedIconId = imageView.id
                    imageView.background = ResourcesCompat.getDrawable(resources, R.drawable.icon_clicked_background, null)
                }
            } else {
                imageView.visibility = View.VISIBLE
            }
        }

        // After a choice the button shows a copy of the chosen drawable, so tinting the preview
        // does not tint the drawable used for drawing. Internal icons take the current colour and
        // external ones have their filter cleared. A null result hides the button, and in every
        // case the highlight is removed.
        viewModel.chooserDoneEvent.observe(viewLifecycleOwner) {
            val id = it.getContentIfNotHandled() ?: return@observe
            val drawable = when (id) {
                R.id.btn_choose_icon -> {
                    val iconDrawable = viewModel.drawingData.icon.iconItem?.drawable
                    var copyDrawable: Drawable? = null
                    if (iconDrawable != null) {
                        copyDrawable = iconDrawable.copy()
                        if (copyDrawable != null) {
                            if (viewModel.drawingData.icon.iconItem!!.isInternal) {
                                binding.drawingFloatingMenu.binding.btnChooseIcon.invalidateDrawable(copyDrawable)
                                copyDrawable.setColorFilter(viewModel.drawingData.color)
                                binding.drawingFloatingMenu.binding.btnChooseIcon.setColorFilter(viewModel.drawingData.color)
                            } else {
                                copyDrawable.clearColorFilter()
                                binding.drawingFloatingMenu.binding.btnChooseIcon.clearColorFilter()
                            }
                        }
                    }
                    copyDrawable
                }
                R.id.btn_choose_shape -> {
                    viewModel.drawingData.shape.s
                }
                else -> {
                    throw IllegalArgumentException("Invalid id")
                }
            }
            val imageView = root.findViewById<ImageView>(id)
            if (drawable != null) {
                imageView.visibility = View.VISIBLE
                imageView.setImageDrawable(drawable)
            } else {
                imageView.visibility = View.GONE
            }
            imageView.background = null
            selectedIconId = -1
        }

        // Highlights the tapped attribute button and opens a slider for the attribute in the pair;
        // the highlight is removed again by the attributeDialogCloseEvent observer.
        viewModel.sliderEvent.observe(viewLifecycleOwner) {
            val event = it.getContentIfNotHandled() ?: return@observe
            selectedIconId = event.first.id
            event.first.background = ResourcesCompat.getDrawable(resources, R.drawable.icon_clicked_background, null)
            val dialog = SliderDialog.getInstance(event.second)
            dialog.show(childFragmentManager, "")
        }

        viewModel.fontTypeEvent.observe(viewLifecycleOwner) {
            val imageView = it.getContentIfNotHandled() ?: return@observe
            imageView.background = ResourcesCompat.getDrawable(resources, R.drawable.icon_clicked_background, null)
            FontDialog().show(childFragmentManager, "")
        }

        // Scoped to this fragment, so the image source dialog shown in the child fragment manager
        // can report the selection back here.
        val imageSourceViewModel = ViewModelProvider(this)[ImageSourceViewModel::class.java]
        viewModel.photoEvent.observe(viewLifecycleOwner) {
            val event = it.getContentIfNotHandled() ?: return@observe
            if (event == R.id.btn_take_photo) {
                imageSourceViewModel.imageSourceSelected(1)
            } else if (event == R.id.btn_choose_photo) {
                imageSourceViewModel.imageSourceSelected(2)
            } else if (event == -1 && (!args.disableCamera || !args.disableLibrary)) {
                if (args.disableCamera) {
                    imageSourceViewModel.imageSourceSelected(2)
                } else if (args.disableLibrary) {
                    imageSourceViewModel.imageSourceSelected(1)
                } else {
                    ImageSourceDialog.getInstance(args.disableCamera, args.disableLibrary).show(childFragmentManager, "")
                }
            }
        }

        // Collected only while the view's lifecycle allows, via observeInLifecycle. Memory and
        // disk caching are skipped so a file rewritten at the same path is loaded again rather
        // than served from cache.
        viewModel.eventsFlow.onEach { backgroundEvent ->
            if (backgroundEvent is DrawingViewModel.BackgroundEvent.SetDefaultBackgroundEvent ||
                backgroundEvent is DrawingViewModel.BackgroundEvent.SetExistingDrawingEvent ||
                backgroundEvent is DrawingViewModel.BackgroundEvent.SetUserBackgroundEvent) {
                Glide.with(this).load(backgroundEvent.uriData.uri).apply(backgroundEvent.options).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(binding.ivBackground)
            } else if (backgroundEvent is DrawingViewModel.BackgroundEvent.EmptyBackgroundEvent) {
                Glide.with(this).clear(binding.ivBackground)
            }
        }.observeInLifecycle(viewLifecycleOwner)

        // 1: camera, 2: photo library
        imageSourceViewModel.selectedImageSource.observe(viewLifecycleOwner) {
            when (it.getContentIfNotHandled()) {
                // requestPermission runs the first lambda when the permission is already held and
                // the trailing one when it still has to be requested through the launcher.
                1 -> requireActivity().requestPermission(Manifest.permission.CAMERA, cameraPermissionLauncher, {
                    takePicture()
                }) {
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
                2 -> requireActivity().requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, libraryPermissionLauncher, {
                    launchGallery()
                }) {
                    libraryPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
        }

        // Choice 1 replaces the background: the undo action is recorded before
        // viewModel.backgroundEvent is replaced, so it captures the previous background to return
        // to. The pending Uri is then reset. Choice 2 switches to image mode, setting the state
        // only if it differs, and adds the picture as an overlay.
        viewModel.photoLayerChoiceEvent.observe(viewLifecycleOwner) {
            val choice = it.getContentIfNotHandled() ?: return@observe
            if (choice == 1) {
                val event = DrawingViewModel.BackgroundEvent.SetUserBackgroundEvent(viewModel.uriData)
                viewModel.saveAction(BackgroundAction(viewModel, event, viewModel.backgroundEvent))
                viewModel.handleBackgroundEvent(event)
                viewModel.backgroundEvent = event
                viewModel.uriData = DrawingViewModel.UriData.UriDataNone
            } else if (choice == 2) {
                if (viewModel.drawingState.value != STATE.IMAGES) {
                    viewModel.drawingState.setValue(STATE.IMAGES)
                }
                binding.drawingImageOverlayLayout.addOverlay()
            }
        }

        // The value names which attribute dialog closed, resolved per mode to the button that was
        // highlighted; for example 2 in pencil mode is the opacity button. Unmatched pairs clear
        // nothing except the saved id.
        viewModel.attributeDialogCloseEvent.observe(viewLifecycleOwner) {
            val value = it.getContentIfNotHandled() ?: return@observe
            val id = when (viewModel.drawingState.value) {
                STATE.PENCIL -> when (value) {
                    1 -> {
                        binding.drawingFloatingMenu.binding.btnPencilLineWeight
                    }
                    2 -> {
                        binding.drawingFloatingMenu.binding.btnPencilOpacity
                    }
                    else -> {
                        null
                    }
                }
                STATE.ERASER -> when (value) {
                    1 -> {
                        binding.drawingFloatingMenu.binding.btnEraserLineWeight
                    }
                    else -> {
                        null
                    }
                }
                STATE.TEXT -> {
                    when (value) {
                        3 -> {
                            binding.drawingFloatingMenu.binding.btnTextFontSize
                        }
                        4 -> {
                            binding.drawingFloatingMenu.binding.btnTextFontType
                        }
                        else -> {
                            null
                        }
                    }
                }
                STATE.SHAPES -> {
                    when (value) {
                        1 -> {
                            binding.drawingFloatingMenu.binding.btnShapeLineWeight
                        }
                        else -> {
                            null
                        }
                    }
                }
                else -> {
                    null
                }
            }
            id?.background = null
            selectedIconId = -1
        }

        // Opens the text dialog with the event content and marks the edit-text button as selected
        // until text is entered.
        viewModel.createTextEvent.observe(viewLifecycleOwner) {
            val event = it.getContentIfNotHandled() ?: return@observe
            binding.drawingFloatingMenu.binding.btnEditText.background = ResourcesCompat.getDrawable(resources, R.drawable.icon_clicked_background, null)
            ModifyTextDialog.getInstance(event).show(childFragmentManager, "")
            selectedIconId = binding.drawingFloatingMenu.binding.btnEditText.id
        }

        // The highlight is cleared even when the content was already handled. New text edits the
        // active text object if one is being observed, otherwise it is added as a new object.
        viewModel.textEnteredEvent.observe(viewLifecycleOwner) {
            val event = it.getContentIfNotHandled()
            binding.drawingFloatingMenu.binding.btnEditText.background = null
            selectedIconId = -1
            if (event != null) {
                if (viewModel.textObserverHelper.isActive()) {
                    viewModel.textObserverHelper.textChanged(event)
                } else {
                    binding.drawingTextLayout.addNewText(event)
                }
            }
        }

        viewModel.deleteObjectDialogShowEvent.observe(viewLifecycleOwner) {
            val tag = it.getContentIfNotHandled() ?: return@observe
            DeleteObjectDialog.getInstance(tag).show(childFragmentManager, "")
        }

        // The tag prefix before the first hyphen picks the layer; for example "icon-3" goes to the
        // icon layout. An unknown prefix throws.
        viewModel.deleteObjectDialogCloseEvent.observe(viewLifecycleOwner) {
            val tag = it.getContentIfNotHandled() ?: return@observe
            val objectType = tag.split("-")[0]
            val layout = when (objectType) {
                "overlay" -> binding.drawingImageOverlayLayout
                "text" -> binding.drawingTextLayout
                "icon" -> binding.drawingIconLayout
                "shape" -> binding.drawingShapeLayout
                else -> {
                    throw IllegalArgumentException("Invalid layout $objectType")
                }
            }
            layout.deleteByTag(tag)
        }

        // The indicator is hidden for every delivery, but cleanup and completion run only when a
        // Uri is delivered.
        viewModel.saveCompleteEvent.observe(viewLifecycleOwner) {
            binding.pb.hide()
            val uri = it.getContentIfNotHandled()
            uri?.let {
                val filePath = args.existingPath
                if (filePath != null) {
                    val existingFile = File(filePath)
                    // The edited drawing is only removed if it lives in the cache directory
                    val files = requireActivity().cacheDir.listFiles { candidate -> candidate == existingFile }
                    if (files?.size == 1 && files[0] == existingFile) {
                        existingFile.delete()
                    }
                }
                // Removes the camera photos that takePicture writes as drawing-<millis> in the
                // cache directory, since they are no longer needed after saving.
                val cachedPictures = requireActivity().cacheDir.listFiles { candidate -> candidate.name.startsWith("drawing-") }
                cachedPictures?.let { files ->
                    for (cached in files) {
                        cached.delete()
                    }
                }
                (requireActivity() as CompletionListener).onComplete(uri)
            }
        }

        return root
    }

    /**
     * Stores -1 when nothing is highlighted; onCreateView restores only ids greater than zero.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_SELECTED_ID, selectedIconId)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = args
        // Tints every image in the bottom menu with the title colour so it contrasts with the
        // configured background colour.
        var colorFilter = PorterDuffColorFilter(args.titleColor, PorterDuff.Mode.SRC_ATOP)
        binding.llBottomMenu.children.forEach { child ->
            if (child is ImageView) {
                val drawable = child.drawable
                drawable.colorFilter = colorFilter
            }
        }
        binding.llBottomMenu.setBackgroundColor(args.backgroundColor)
        val toolbar = view.findViewById<Toolbar>(R.id.editor_toolbar)
        // Assigned here, after the view exists, so the undo and redo handlers and observers that
        // use it run only once it is set; saving goes through the leave dialog with true.
        check = toolbar.menu.findItem(R.id.action_save)
        check.setOnMenuItemClickListener {
            LeaveEditorDialog.getInstance(true).show(childFragmentManager, "")
            true
        }
        check.disable()
    }

    internal fun launchGallery() {
        galleryLauncher.launch("image/*")
    }

    /**
     * Switching to NONE first runs the state observer, bringing the dummy view to the front and
     * detaching object observers before the layers are captured. The dummy view's size sets the
     * output size, and the output file in the cache directory is named by the current time in
     * milliseconds.
     */
    private fun performSave() {
        viewModel.drawingState.setValue(STATE.NONE)
        binding.pb.show()
        val width = binding.dummyView.width
        val height = binding.dummyView.height
        val saveHelper = SaveHelper(width, height, binding.root.children)
        val file = File(requireContext().cacheDir, System.currentTimeMillis().toString())
        val args = args
        viewModel.saveDrawing(file, saveHelper, (args.saveToExternalStorage && canWriteToExternalStorage), AndroidFileRepository(requireContext()))
    }

    /**
     * When external saving is requested the permission is checked first, and the save then runs
     * from the granted branch or the launcher result. The analytics event is logged right away,
     * whether or not the save has finished.
     */
    override fun save() {
        val args = args
        if (args.saveToExternalStorage) {
            requireActivity().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, writeExternalStoragePermissionLauncher, {
                canWriteToExternalStorage = true
                performSave()
            }) {
                writeExternalStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else {
            performSave()
        }
        viewModel.logEvent(FirebaseAnalytics)
    }

    private fun permissionDenied() {
        // Tell the user, show a button taking him to the settings dialog
        val snackbar = Snackbar.make(requireView(), R.string.permissions_denied_go_to_settings, Snackbar.LENGTH_LONG)
        snackbar.setAction(R.string.menu_settings) {
            // Opens this app's details page in system settings, where the user can grant the
            // denied permission.
            val uri = Uri.fromParts("package", requireContext().packageName, null)
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }.show()
    }

    internal fun takePicture() {
        // The file is named with the drawing- prefix so the save-complete cleanup deletes it. Its
        // Uri is stored before launching because the camera result carries only a success flag.
        val cameraDir = File(requireContext().cacheDir, "drawing-${System.currentTimeMillis()}")
        val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", cameraDir)
        viewModel.uriData = DrawingViewModel.UriData.UriDataPhoto(uri)
        pictureLauncher.launch(uri)
    }

    /**
     * Read from the arguments bundle on each access and asserted non-null, so the fragment must be
     * created with arguments that contain the key.
     */
    override val args: DrawingArgs
        get() = requireArguments().getParcelable<DrawingArgs>(KEY_DRAWING_ARGS)!!

    companion object {

        private const val KEY_SELECTED_ID = "key_selected_id"
        private const val KEY_DRAWING_ARGS = "key_drawing_args"

        /**
         * Builds the editor arguments from element attributes and the disabled flags string. An
         * explicit attribute overrides the flags; for example disabled "camera_disabled" with
         * disable_camera "false" leaves the camera enabled. An attribute value other than "true"
         * in any case, including null, reads as false.
         */
        fun createArgs(attributes: Map<String, String>, disabled: String?, mediaFolder: File, existingDrawingPath: String?, saveToExternalStorage: Boolean, editorArgs: EditorArgs): DrawingArgs {
            var disableLibraryByDefault = false
            var disableCameraByDefault = false
            if (!disabled.isNullOrEmpty()) {
                // The flags are matched as substrings ignoring case, so one string can disable
                // both sources.
                disableLibraryByDefault = disabled.contains("PHOTO_LIBRARY_DISABLED", true)
                disableCameraByDefault = disabled.contains("CAMERA_DISABLED", true)
            }
            val disableLibrary: Boolean = if (attributes.containsKey("disable_photo_library")) {
                attributes["disable_photo_library"].toBoolean()
            } else {
                disableLibraryByDefault
            }
            val disableCamera: Boolean = if (attributes.containsKey("disable_camera")) {
                attributes["disable_camera"].toBoolean()
            } else {
                disableCameraByDefault
            }
            val customIcons = if (attributes.containsKey("drawing_custom_icons")) {
                // The custom icons attribute must be a JSON array of strings; malformed content
                // makes decodeFromString throw.
                Json.decodeFromString<List<String>>(attributes["drawing_custom_icons"]!!)
            } else {
                emptyList()
            }

            return DrawingArgs(disableCamera, disableLibrary, customIcons, mediaFolder.absolutePath, existingDrawingPath, saveToExternalStorage, editorArgs.backgroundColor, editorArgs.titleColor, editorArgs.title)
        }
    }
}
