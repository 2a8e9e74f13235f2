/*
 * Chooser for the drawing icon. If the view model's args carry icons, the view model loads them
 * into the adapter. Otherwise the ten built-in drawables are listed as internal items, tinted with
 * the current drawing colour. A pick is stored on the drawing's icon before the base class handles
 * the selection.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import com.evnevia.iform.apps.elements.R

class IconChooserDialog : ChooserDialog() {

    companion object {
        private val standardIconNames = arrayOf(
            "grade.png",
            "person.png",
            "build.png",
            "location_on.png",
            "add.png",
            "forward.png",
            "home.png",
            "cancel.png",
            "search.png",
            "check_box_outline.png"
        )
        /**
         * Holds ten ids, the same count as standardIconNames, so an index valid for one array is
         * valid for the other.
         */
        private val drawableIds = intArrayOf(
            R.drawable.ic_baseline_grade_36,
            R.drawable.ic_baseline_person_36,
            R.drawable.ic_baseline_build_36,
            R.drawable.ic_baseline_location_on_36,
            R.drawable.ic_baseline_add_36,
            R.drawable.ic_baseline_forward_36,
            R.drawable.ic_baseline_home_36,
            R.drawable.ic_baseline_cancel_36,
            R.drawable.ic_baseline_search_36,
            R.drawable.ic_baseline_check_box_outline_blank_36,

        )

        fun getStandardIconNames() = standardIconNames

        /**
         * Throws for any index outside 0 to 9.
         */
        fun getStandardDrawable (context: Context, index: Int): Drawable
            = ResourcesCompat.getDrawable(context.resources, drawableIds[index], null)!!
    }

    private fun loadStandardDrawables() {

        viewModel.run {
            val items = mutableListOf<ChooserItem>()

            for (drawable in drawableIds) {
                // Setting isInternal to true makes DrawingIconRecyclerAdapter tint each icon with
                // drawingData.color.
                items.add(ChooserItem.IconItem (true, drawingData.color, ResourcesCompat.getDrawable(resources, drawable, null)!!))
            }

            adapter.updateData(items)
        }
    }

    override fun loadAdapterData() {
        if (!viewModel.args.icons.isEmpty()) {
            viewModel.loadIcons(requireContext(), adapter)
        }
        else {
            loadStandardDrawables()
        }
    }

    override fun onItemSelected(chooserItem: ChooserItem, position: Int) {
        // The cast assumes every item here is an IconItem. The icon is set before super runs.
        viewModel.drawingData.icon.setIconItem(chooserItem as ChooserItem.IconItem)
        super.onItemSelected(chooserItem, position)
    }
}
