package com.dalledor.apps.iform.core.repositories.user;

import com.dalledor.apps.iform.core.data.ZCUser;

import kotlin.coroutines.Continuation;

public interface UserRepository {
    Object getUser(String userName, Continuation<? super ZCUser> continuation);
    Object getUser(long userId, Continuation<? super ZCUser> continuation);
}
