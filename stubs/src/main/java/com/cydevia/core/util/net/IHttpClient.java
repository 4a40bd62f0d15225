package com.cydevia.core.util.net;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the platform's HTTP client interface.
 */
public interface IHttpClient {

    @NotNull
    IHttpGetMethod createGetMethod();

    @NotNull
    IHttpPostMethod createPostMethod();

    interface IHttpGetMethod {

        void setBasicAuth(@NotNull String user, @Nullable String password);

        void execute(@NotNull String url) throws IOException;

        int getResponseCode();

        @Nullable
        String getResponseData();
    }

    interface IHttpPostMethod extends IHttpGetMethod {

        void setPostData(@NotNull String contentType, @NotNull byte[] data);
    }
}
