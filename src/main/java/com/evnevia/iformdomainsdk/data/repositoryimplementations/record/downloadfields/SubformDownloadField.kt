package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField

/**
 * A subform (repeater) field holds the number of its child records; the children themselves
 * arrive as separate records. Its value is read like a number field's.
 */
class SubformDownloadField : DownloadField by NumberDownloadField()
