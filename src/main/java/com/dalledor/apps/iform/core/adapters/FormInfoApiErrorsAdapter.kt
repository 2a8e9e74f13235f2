/*
 * RecyclerView adapter showing one row per SyncError, with the endpoint URL and the response
 * message each preceded by a localized label. updateErrors replaces the whole list and triggers a
 * full rebind. Rows are inflated from item_sync_error, and each view holder looks up its TextViews
 * and resources once when it is constructed.
 */
package com.dalledor.apps.iform.core.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.server.SyncError

class FormInfoApiErrorsAdapter(): RecyclerView.Adapter<FormInfoApiErrorsAdapter.ApiErrorsViewHolder>() {

    /**
     * Starts empty, so the item count is 0 until the first updateErrors call.
     */
    private var errors: List<SyncError> = emptyList()

    override fun getItemCount(): Int {
        return errors.size
    }

    fun updateErrors(errors: List<SyncError>) {
        this.errors = errors
        // This redraws every row with no per-item change animations, whatever the size of the
        // difference.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ApiErrorsViewHolder, position: Int) {
        holder.bindData(errors[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApiErrorsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sync_error, parent, false)
        return ApiErrorsViewHolder(view)
    }

    inner class ApiErrorsViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Found once per holder and reused on every bind of a recycled row.
         */
        private val url = view.findViewById<TextView>(R.id.tv_endpoint_url)
        private val message = view.findViewById<TextView>(R.id.tv_response)
        private val resources = view.context.resources

        fun bindData(error: SyncError) {
            // The two-argument format resource joins the localized label with the error's value;
            // the response row below is built the same way.
            url.text = resources.getString(
                R.string.concat_two_strings_with_space,
                resources.getString(R.string.endpoint_url),
                error.url
            )

            message.text = resources.getString(
                R.string.concat_two_strings_with_space,
                resources.getString(R.string.response),
                error.message
            )
        }
    }
}
