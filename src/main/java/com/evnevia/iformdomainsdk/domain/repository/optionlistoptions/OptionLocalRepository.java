package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Save takes a Pair of a Long and the options to store under it.
 */
public interface OptionLocalRepository extends Save<Pair<? extends Long, ? extends List<? extends Option>>, Unit> {
    /**
     * Maps each option key to its sort order within one option list.
     */
    Object getKeySortOrderMap(long optionListId, Continuation<? super Map<String, Integer>> continuation);

    /**
     * Checks whether the key exists in the given option list.
     */
    Object isValidOption(String key, long optionListId, Continuation<? super Boolean> continuation);

    /**
     * Stores raw icon bytes for one option.
     */
    Object saveOptionIcon(long optionId, byte[] icon, Continuation<? super Unit> continuation);
}
