/*
 * Adapter for a sync report that mixes plain messages and API failure entries in two row layouts.
 * getItemViewType maps each message class to a view type, 1 for plain and 2 for API failure.
 * onCreateViewHolder inflates the matching binding, and each holder's bindData reads the message
 * as its own kind. The expand and collapse icons and the option-list labels are loaded once from
 * the context and shared by all rows. Any other SyncMessage type throws as soon as its view type
 * is requested.
 */
package com.dalledor.apps.iform.core.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.databinding.ListItemSyncErrorApiFailureBinding
import com.dalledor.apps.iform.core.databinding.ListItemSyncMessageBinding
import com.dalledor.apps.iform.core.syncreport.ApiFailureElementSyncErrorMessage
import com.dalledor.apps.iform.core.syncreport.ApiFailureOptionListSyncErrorMessage
import com.dalledor.apps.iform.core.syncreport.ApiFailurePageSyncErrorMessage
import com.dalledor.apps.iform.core.syncreport.ApiFailureSyncErrorMessage
import com.dalledor.apps.iform.core.syncreport.SimpleSyncMessage
import com.dalledor.apps.iform.core.syncreport.SyncMessage

class SyncErrorReportAdapter(
    private val messages: List<SyncMessage>,
    context: Context
): RecyclerView.Adapter<SyncErrorReportAdapter.SyncMessageViewHolder>() {

    /**
     * Passing a null theme loads the drawables unthemed; the same instances are set on every row's
     * icon.
     */
    private val expand = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_baseline_expand_more_24, null)
    private val collapse = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_baseline_expand_less_24, null)

    private val optionListNameText = context.getString(R.string.option_list_name)
    /**
     * getText keeps any styling spans in the resource, while the name label above comes back as a
     * plain String.
     */
    private val optionListIdText = context.getText(R.string.option_list_id)

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun getItemViewType(position: Int): Int {
        val message = messages[position]

        // Every subtype of ApiFailureSyncErrorMessage also gets type 2, so all failure kinds share
        // one layout.
        return if (message is ApiFailureSyncErrorMessage) {
            2
        } else if (message is SimpleSyncMessage) {
            1
        } else {
            throw IllegalStateException("Invalid message type")
        }
    }

    override fun onBindViewHolder(holder: SyncMessageViewHolder, position: Int) {
        holder.bindData(messages[position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SyncMessageViewHolder {
        // These numbers must match the ones getItemViewType returns, or rows throw here.
        return when (viewType) {
            1 -> {
                val binding = ListItemSyncMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SimpleSyncMessageViewHolder(binding)
            }
            2 -> {
                val binding = ListItemSyncErrorApiFailureBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                ApiFailureSyncMessageViewHolder(binding)
            }
            else -> {
                throw IllegalArgumentException("Invalid viewType: $viewType")
            }
        }
    }

    abstract inner class SyncMessageViewHolder(view: View): RecyclerView.ViewHolder(view) {

        abstract fun bindData(message: SyncMessage)

    }

    /**
     * The TextView itself is passed as the row's item view.
     */
    inner class SimpleSyncMessageViewHolder(private val binding: ListItemSyncMessageBinding): SyncMessageViewHolder(binding.tvAfterSyncMessage) {

        override fun bindData(error: SyncMessage) {
            // The cast holds because type 1 rows are created only for SimpleSyncMessage entries;
            // any other message here would throw ClassCastException.
            binding.tvAfterSyncMessage.text = (error as SimpleSyncMessage).message
        }
    }

    inner class ApiFailureSyncMessageViewHolder(val binding: ListItemSyncErrorApiFailureBinding): SyncMessageViewHolder(binding.root) {

        /**
         * Shared by every failure kind: it fills the URL, response and title and replaces the
         * previous click listener on each bind.
         */
        private fun setDetails(message: ApiFailureSyncErrorMessage) {
            binding.tvSyncErrorEndpointUrl.text = message.url
            binding.tvSyncErrorResponse.text = message.response
            binding.tvErrorTitle.text = message.title

            // Toggles the error details section and its expand/collapse icon
            binding.rlErrorDetails.setOnClickListener {
                // The current visibility serves as the toggle state; because bindData resets it to
                // GONE, the first tap after a bind always expands.
                if (binding.llErrorDetails.visibility == View.VISIBLE) {
                    binding.ivErrorDetailsExpand.setImageDrawable(expand)
                    binding.llErrorDetails.visibility = View.GONE
                }
                else {
                    binding.llErrorDetails.visibility = View.VISIBLE
                    binding.ivErrorDetailsExpand.setImageDrawable(collapse)
                }
            }
        }

        // The layout's own labels, put back on every bind of a recycled row.
        private val nameLabel = binding.tvSyncErrorNameText.text
        private val idLabel = binding.tvSyncErrorIdText.text

       /**
        * Subclass checks must precede the ApiFailureSyncErrorMessage branch, which would otherwise
        * match every failure. A recycled row starts from the layout's sections, labels and
        * collapsed details.
        */
       override fun bindData(error: SyncMessage) {
            binding.rlNameDetails.visibility = View.VISIBLE
            binding.rlIdDetails.visibility = View.VISIBLE
            binding.rlElementDetails.visibility = View.VISIBLE
            binding.tvSyncErrorNameText.text = nameLabel
            binding.tvSyncErrorIdText.text = idLabel
            binding.llErrorDetails.visibility = View.GONE
            binding.ivErrorDetailsExpand.setImageDrawable(expand)
            // For example, a page failure hides the element row and shows the page name and id
            // under the layout's default labels.
            if (error is ApiFailurePageSyncErrorMessage) {
                binding.rlElementDetails.visibility = View.GONE
                binding.tvSyncErrorName.text = error.pageName
                binding.tvSyncErrorId.text = error.pageId.toString()
                setDetails(error)
            }
            else if (error is ApiFailureElementSyncErrorMessage) {
                binding.tvSyncErrorName.text = error.pageName
                binding.tvSyncErrorId.text = error.pageId.toString()
                binding.tvSyncErrorElement.text = error.elementName
                setDetails(error)
            }
            else if (error is ApiFailureOptionListSyncErrorMessage) {
                // Option-list rows relabel the name and id fields; the reset above restores the
                // layout labels if this holder is later reused for a page or element row.
                binding.tvSyncErrorNameText.text = optionListNameText
                binding.tvSyncErrorIdText.text = optionListIdText
                binding.tvSyncErrorName.text = error.optionListName
                binding.tvSyncErrorId.text = error.optionListId.toString()
                binding.rlElementDetails.visibility = View.GONE
                setDetails(error)
            }
            else if (error is ApiFailureSyncErrorMessage) {
                // A failure of no more specific kind shows only its title and the expandable
                // details.
                binding.rlNameDetails.visibility = View.GONE
                binding.rlIdDetails.visibility = View.GONE
                binding.rlElementDetails.visibility = View.GONE
                setDetails(error)
            }
       }
    }
}
