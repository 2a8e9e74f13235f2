/*
 * Describes each kind of media to download and store, with the identifiers, URLs and size bounds
 * its handling needs. The use case picks a download and a storage step by matching on the
 * subclass, so each new subclass needs its own branch there.
 */
package com.evnevia.iformdomainsdk.domain.media

import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.page.Page

sealed class MediaType {
    class PageIcon(
        val page: Page
    ) : MediaType() {

        /**
         * Upper size bound passed to the image scaler before the page icon is stored.
         */
        val max = 300
    }

    /**
     * Only a URL is carried, and the processing step stores nothing for this case.
     */
    class Datafield(
        val url: String
    ) : MediaType()

    class OptionIcon(
        val option: Option,
        val baseUrl: String
    ) : MediaType() {

        /**
         * Bound for scaling option icons, with the same value as the page icon's.
         */
        val max = 300
    }

    class LabelElement(
        val element: Element,
        val baseUrl: String
    ) : MediaType()

    class Attachment(
        val element: Element
    ) : MediaType()

    class DrawingElementBackground(
        val pageId: Long,
        val elementId: Long,
        val attributes: List<DynamicAttribute>
    ) : MediaType()

    class DrawingElementIcon(val url: String) : MediaType() {

        companion object {

            /**
             * Icon file names held as a fixed list.
             */
            val STANDARD_ICONS: List<String> = mutableListOf(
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
        }
    }
}
