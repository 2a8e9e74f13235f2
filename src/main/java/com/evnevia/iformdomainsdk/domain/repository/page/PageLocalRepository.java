package com.evnevia.iformdomainsdk.domain.repository.page;

import android.content.ContentValues;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Unlike the other local stores, Save returns an Integer result instead of Unit.
 */
public interface PageLocalRepository extends Save<List<? extends Page>, Integer> {
    /**
     * Takes the Page objects themselves, not their ids.
     */
    Object deletePageDependencies(List<Page> list, Continuation<? super Unit> continuation);

    /**
     * The list holds page ids to compare against; the name says pages outside it are deleted.
     */
    Object deletePagesNotAssigned(List<Long> list, Continuation<? super Unit> continuation);

    /**
     * Reads one named attribute of a page as a String.
     */
    Object getAttribute(long pageId, String attribute, Continuation<? super String> continuation);

    /**
     * Takes no page argument, so it applies to every stored page.
     */
    Object initializeAllPageStructureStatus(Continuation<? super Unit> continuation);

    Object saveIconBlob(long pageId, byte[] icon, Continuation<? super Unit> continuation);

    /**
     * Writes the given column values to one page row through Android ContentValues.
     */
    Object updatePage(long pageId, ContentValues contentValues, Continuation<? super Unit> continuation);
}
