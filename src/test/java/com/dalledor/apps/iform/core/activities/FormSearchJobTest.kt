/*
 * Types terms into the forms list's search box and checks which form names the grid then shows.
 * After sign-in the test waits for the two synced forms. Each search then waits for the adapter to
 * swap its cursor before the grid is read.
 */
package com.dalledor.apps.iform.core.activities

import android.view.View
import android.widget.CursorAdapter
import android.widget.GridView
import android.widget.SearchView
import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The forms list's search, right after the first sign-in and its sync. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class FormSearchJobTest : JobTestBase() {

    @Test
    fun searchListsTheMatchingForms() {
        val forms = AppHost.signIn(server)
        val grid = forms.findViewById<GridView>(R.id.form_grid)
        val noForms = forms.findViewById<TextView>(R.id.tv_no_forms_found)
        // Reads what the user sees: the no-forms message as a one-item list when it is shown,
        // otherwise the names in the grid's child views.
        val listed = { if (noForms.isShown) listOf(noForms.text.toString()) else (0 until grid.childCount).map {
            grid.getChildAt(it).findViewById<TextView>(R.id.form_name).text.toString() } }
        assertTrue(AppHost.awaitMain { listed() == listOf("Site inspection", "Site visits") })
        assertTrue(forms.findViewById<View>(R.id.search_container).isShown)

        val search = forms.findViewById<SearchView>(R.id.searchview)
        /** Types the term into the search box: the list once the filter has given its forms. */
        fun find(term: String): List<String> {
            val shown = (grid.adapter as CursorAdapter).cursor
            // With false, the query is only filled in, not submitted.
            search.setQuery(term, false)
            // Compares by identity: the filter must hand the adapter a new cursor object before
            // the list is read, or the old results would be returned.
            assertTrue(AppHost.awaitMain { (grid.adapter as CursorAdapter).cursor !== shown })
            return listed()
        }
        assertEquals(listOf("Site inspection"), find("insp"))
        assertEquals(listOf("No forms found"), find("zzq"))
        // An empty term brings back both forms.
        assertEquals(listOf("Site inspection", "Site visits"), find(""))
    }
}
