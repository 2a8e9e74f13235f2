package com.dalledor.apps.iform.core.repositories.LookupDataRepository;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface TempTableDao {
    Object getSingleFilteredRecordId(String fullQuery, Continuation<? super Long> continuation);

    Object createTempTable(String tempTable, Continuation<? super Unit> continuation);

    Object dropTempTable(String tempTable, Continuation<? super Unit> continuation);
}
