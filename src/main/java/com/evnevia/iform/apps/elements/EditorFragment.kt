/*
 * Base screen for editors: once the view exists it styles a toolbar from the subclass's args, and
 * it sends both the toolbar's back arrow and the system back button to the subclass's callback.
 * The save menu item calls save(). Subclasses supply args and callback, plus a layout that holds
 * R.id.editor_toolbar. The editor_menu it inflates must contain an action_save item with an icon.
 */
package com.evnevia.iform.apps.elements

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

/**
 * @param T is the type of the parameter object to pass to the editor - see [EditorArgs]
 */
abstract class EditorFragment<T : EditorArgs> : Fragment() {
    /** Parameter object for this editor - see [EditorArgs] */
    abstract val args: T

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Find the toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.editor_toolbar)
        setUpToolbar(toolbar)
        // Get activity and bind to lifecycle
        val activity: ComponentActivity = requireActivity()
        // Tying the callback to viewLifecycleOwner removes it when the view is destroyed, so a
        // recreated view does not stack duplicate callbacks.
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    /**
     * Setup the customizable toolbar of this editor. Called from [onViewCreated]
     */
    private fun setUpToolbar(toolbar: Toolbar) {
        // Reads the abstract args once so every styling step uses the same instance.
        val args = args
        // Setup general layout
        toolbar.inflateMenu(R.menu.editor_menu)
        toolbar.setTitleTextColor(args.titleColor)
        toolbar.title = args.title
        toolbar.setTitleTextColor(args.titleColor)
        toolbar.setBackgroundColor(args.backgroundColor)
        // Setup back navigation button
        val drawable = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_baseline_arrow_back_24,
            null
        )
        // SRC_ATOP keeps each icon's shape and paints its opaque pixels in the title colour; the
        // same filter tints both the back arrow and the save icon.
        val filter = PorterDuffColorFilter(
            args.titleColor,
            PorterDuff.Mode.SRC_ATOP
        )
        drawable?.colorFilter = filter
        toolbar.navigationIcon = drawable
        // The arrow calls the same handler as the system back button, so both paths behave alike.
        toolbar.setNavigationOnClickListener { callback.handleOnBackPressed() }
        // Setup save action
        val saveItem = toolbar.menu.findItem(R.id.action_save)
        val icon = saveItem.icon!!
        icon.colorFilter = filter
        saveItem.icon = icon
        saveItem.setOnMenuItemClickListener {
            save()
            true
        }
        // Setup status bar color
        val activity = requireActivity()
        val window = activity.window
        // The translucent flag must be cleared and the window must draw system bar backgrounds,
        // otherwise statusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = args.backgroundColor
    }

    /**
     * Callback to handle 'save' action from the [Toolbar]
     */
    abstract fun save()

    /**
     * Callback to handle 'back' action from the system bar
     */
    abstract val callback: OnBackPressedCallback
}
