package com.cydevia.platform.security;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's security service interface (sign-in is not rebuilt).
 */
public interface ISecurityService {

    @NotNull
    Subject login(@NotNull String user, @Nullable String password, @Nullable String context);

    <T> T doAsUser(@NotNull Subject subject, @NotNull PrivilegedExceptionAction<T> action)
            throws PrivilegedActionException;

    <T> T doAsSystemUser(@NotNull PrivilegedAction<T> action);

    @Nullable
    IUserCredentials getCurrentUserCredentials(@Nullable Subject subject);
}
