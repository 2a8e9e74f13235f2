package com.dalledor.apps.iform.core.util

import android.content.Context
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import com.dalledor.apps.iform.core.data.ZCCompanyInfo

/**
 * Drawer arrow drawable tinted with the company's top text color.
 */
class CustomMenuDrawerArrowDrawable(companyInfo: ZCCompanyInfo, context: Context) : DrawerArrowDrawable(context) {
    init {
        // Tints the arrow with the company's top text color so it matches the toolbar text.
        this.color = companyInfo.topTextColorInt
    }
}
