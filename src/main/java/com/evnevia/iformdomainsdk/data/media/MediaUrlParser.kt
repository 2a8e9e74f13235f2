package com.evnevia.iformdomainsdk.data.media

import com.evnevia.iformdomainsdk.data.media.privatecloud.PrivateCloudFileUrl
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import java.util.Locale
import java.util.regex.Pattern

internal object MediaUrlParser {
    /**
     * Missing links become an empty string rather than null; label and option icons are built as
     * baseUrl/name.png, so element "logo" gives baseUrl + "/logo.png".
     */
    fun getUrlFromMediaType(mediaType: MediaType) = when (mediaType) {
        is MediaType.PageIcon -> {
            if (mediaType.page.iconLink.isNullOrEmpty()) {
                ""
            } else {
                mediaType.page.iconLink!!
            }
        }

        is MediaType.LabelElement -> {
            "${mediaType.baseUrl}/${mediaType.element.name}.png"
        }

        is MediaType.Attachment -> {
            if (mediaType.element.attachmentLink.isNullOrEmpty()) {
                ""
            } else {
                mediaType.element.attachmentLink!!
            }
        }

        is MediaType.OptionIcon -> {
            "${mediaType.baseUrl}/${mediaType.option.key}.png"
        }

        is MediaType.Datafield -> {
            mediaType.url
        }
        is MediaType.DrawingElementBackground -> {
            // The background url is the string value of the default_background_image attribute,
            // which must be a JSON primitive; without the attribute the result is empty.
            val defaultAttr: DynamicAttribute? = mediaType.attributes.find { attr ->
                attr.attributeName == "default_background_image"
            }
            if (defaultAttr != null){
                val defaultImage: DynamicAttribute? = mediaType.attributes.find { attr ->
                    attr.attributeName == "default_background_image"
                }
                defaultImage!!.value.asJsonPrimitive.asString
            }else{
                ""
            }
        }
        is MediaType.DrawingElementIcon -> {
            mediaType.url
        }
    }

    fun parsePrivateCloudFileUrl(url: String): PrivateCloudFileUrl? {
        val protocolSections = url.split("://")
        if (protocolSections.isNotEmpty()) {
            if (protocolSections[0].equals("privatecloudfiles", true)) {
                if (protocolSections.size > 1) {
                    val urlSections = protocolSections[1].split("/", limit = 6)
                    // Exactly country, region, container, server id, profile id and a non-empty file name are
                    // required, otherwise null.
                    if (urlSections.size == 6) {
                        if (urlSections[5].isNotEmpty()) {
                            return PrivateCloudFileUrl(
                                country = urlSections[0],
                                region = urlSections[1],
                                container = urlSections[2],
                                serverId = urlSections[3],
                                profileId = urlSections[4],
                                mediaFile = urlSections[5]
                            )
                        }
                    }
                }
            }
        }

        return null
    }

    fun parseBoxQueryFromUrl(url: String): Pair<String, String>? {
        val connectorSections = url.split("://").toMutableList()
        if (connectorSections.isNotEmpty() && connectorSections[0].equals("box", true)) {
            if (connectorSections.size > 1) {
                val fileNameSections = connectorSections[1].split("/")
                val fileName = fileNameSections[fileNameSections.size - 1]
                return Pair(fileName, connectorSections[1])
            }
        }

        return null
    }

    fun parseDropboxPathFromUrl(url: String): String? {
        val connectorSections = url.split("://")
        if (connectorSections.isNotEmpty() && connectorSections[0].equals("dropbox", true)) {
            if (connectorSections.size > 1) {
                return "/${connectorSections[1]}"
            }
        }

        return null
    }

    fun parseFileIdFromOneDriveUrl(url: String): String? {
        val connectorSections = url.split("://")
        if (connectorSections.isNotEmpty() && connectorSections[0].equals("onedriveapi", true)) {
            if (connectorSections.size > 1) {
                if (connectorSections[1].lastIndexOf(".") > -1) {
                    val fileId =
                        connectorSections[1].substring(
                            startIndex = 0,
                            endIndex = connectorSections[1].lastIndexOf(".")
                        )
                    return fileId
                }
                return connectorSections[1]
            }
        }

        return null
    }

    fun parsePathFileIdFromSharePointUrl(url: String): Pair<String, String>? {
        val connectorSections = url.split("://")
        if (connectorSections.isNotEmpty() && connectorSections[0].equals("sharepointapi", true)) {
            if (connectorSections.size > 1) {
                val pathIdentifier = connectorSections[1].lastIndexOf("/")
                if (pathIdentifier > -1) {
                    val fileSection = connectorSections[1].substring(pathIdentifier + 1)
                    val fileId =
                        if (fileSection.lastIndexOf(".") > -1) {
                            fileSection.substring(startIndex = 0, endIndex = fileSection.lastIndexOf("."))
                        }else{
                            fileSection
                        }
                    // A trailing slash leaves an empty file section and yields null.
                    if (fileSection.isNotEmpty()){
                        return Pair(
                            connectorSections[1].substring(0, pathIdentifier),
                            fileId
                        )
                    }
                }
            }
        }

        return null
    }

    fun parseFileNameFromAttachmentLink(url: String): String{
        val fileNameIndexOf = url.lastIndexOf(".")
        // With no dot, lastIndexOf is -1 and the whole url is taken as the extension, which then
        // fails the allowed list.
        val extension = url.substring(fileNameIndexOf + 1)

        return when (extension.lowercase(Locale.getDefault())) {
            "jpg", "png", "jpeg", "mp4", "mov", "pdf", "html" -> { //Check allowed file extensions
                // Take the last path segment as the file name
                val pattern = Pattern.compile("([^/]+)\$")
                val matcher = pattern.matcher(url)
                // The match succeeds here because the url ends in an allowed extension, so
                // "a/b/photo.JPG" yields "photo.JPG". A query after the extension, as in
                // "x.png?s=1", makes the extension "png?s=1", so the result is empty.
                if( matcher.find()) matcher.group(1)!! else ""
            }
            else -> ""
        }
    }

    fun parseIconNameFromUrl(url: String): String{
        // Returns what follows the last slash, an empty string for a trailing slash, or the whole
        // url when there is no slash.
        val lastIndex = url.lastIndexOf("/")
        if (lastIndex > -1 && (lastIndex + 1) <= url.length){
            return url.substring(lastIndex + 1)
        }
        return url
    }
}
