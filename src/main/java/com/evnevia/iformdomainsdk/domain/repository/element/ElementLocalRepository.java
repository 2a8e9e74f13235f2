package com.evnevia.iformdomainsdk.domain.repository.element;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Saves a list of elements under the Long id paired with them.
 */
public interface ElementLocalRepository extends Save<Pair<? extends Long, ? extends List<? extends Element>>, Unit> {

    /**
     * Finds an element by data name on a page, returning a Long id, an Integer data type and a
     * String.
     */
    public Object getIdDataTypeFromNamePageId(String dataName,
                                              long pageId,
                                              Continuation<? super Triple<Long, Integer, String>> continuation);


    /**
     * Stores the label's icon bytes on the given datafield.
     */
    public Object saveLabelIcon(long datafieldId,
                                byte[] icon,
                                Continuation<? super Unit> continuation);


    /**
     * Stores the local path of a downloaded attachment on the datafield.
     */
    public Object saveAttachmentLocalLink(long datafieldId,
                                          String localLink,
                                          Continuation<? super Unit> continuation);
}
