package com.evnevia.iformdomainsdk.domain.repository.datafield;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository;
import com.evnevia.iformdomainsdk.domain.repository.record.UploadField;
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia;

import java.util.List;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Local storage of datafields (a record's field values) and the media blobs linked to them.
 */
public interface DatafieldLocalRepository {
    /**
     * Inserts a batch; the media repository is passed in so linked media can be stored alongside.
     */
    Object insertDatafields(List<Datafield> datafields,
                            MediaLocalRepository mediaLocalRepository,
                            Continuation<? super Unit> continuation);

    Object insertNewDataField(Datafield datafield,
                              MediaLocalRepository mediaLocalRepository,
                              Continuation<? super Long> continuation);

    /**
     * Metadata for the image held by a single datafield.
     */
    Object getImageMetaData(long datafieldId, Continuation<? super JsonObject> continuation);

    /**
     * Blob URLs of uploaded media on one datafield, filtered by data type.
     */
    Object getBlobURLsFromDataFieldByDataTypeWithMedia(long datafieldId, int dataTypeInt, Continuation<? super List<UploadedMedia>> continuation);

    /**
     * Image metadata for every datafield of one record.
     */
    Object getImagesMetaData(long recordId, Continuation<? super JsonArray> continuation);

    /**
     * Removes every datafield of the given record.
     */
    Object deleteDatafields(long recordId, Continuation<? super Unit> continuation);

    Object deleteBlob(long blobId, Continuation<? super Unit> continuation);

    Object deleteDatafield(long datafieldId, Continuation<? super Unit> continuation);

    /**
     * Each Triple holds two Long ids and an Integer data type for a media-bearing datafield of the
     * record.
     */
    Object getDatafieldIdsForMediaTypes(long recordId, Continuation<? super List<Triple<Long, Long, Integer>>> continuation);

    /**
     * Fields of the record without media, ready for record upload.
     */
    Object getNonMediaDatafieldsForRecordUpload(long recordId, Continuation<? super List<? extends UploadField>> continuation);
}
