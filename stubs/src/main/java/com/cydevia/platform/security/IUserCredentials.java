package com.cydevia.platform.security;

/**
 * Stand-in for the host platform's user credentials.
 */
public interface IUserCredentials {

    String getLoginId();

    String getPassword();
}
