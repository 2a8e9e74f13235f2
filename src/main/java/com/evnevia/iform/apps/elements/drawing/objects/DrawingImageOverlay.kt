/*
 * An overlay drawing object that loads the image at a UriData's URI into a padded ImageView with
 * Glide. The two-argument constructor does all setup: a 200dp square and 30dp padding per side.
 * fitCenter scaling fits the whole image into the remaining 140dp area.
 */
package com.evnevia.iform.apps.elements.drawing.objects

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.dpToPx

class DrawingImageOverlay : DrawingObject {

    var imageView = ImageView(context)
    var uriData: DrawingViewModel.UriData = DrawingViewModel.UriData.UriDataNone

    override fun getPrefix(): String = "overlay"

    constructor(context: Context) : super(context)

    constructor(context: Context, uriData: DrawingViewModel.UriData) : this(context) {
        this.uriData = uriData
        // ViewGroups skip onDraw by default; this turns it back on.
        setWillNotDraw(false)
        val size = 200.dpToPx(context).toInt()
        setParams(size, size)
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        }
        val i = 30.dpToPx(context).toInt()
        imageView.setPadding(i, i, i, i)
        imageView.layoutParams = lp
        // Glide loads asynchronously, so the image can appear after the view is laid out.
        Glide.with(this).load(uriData.uri).fitCenter().into(imageView)
        addView(imageView)
        bringButtonsToFront()
        contentView = imageView
    }
}
