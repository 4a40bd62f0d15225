package com.cydevia.core.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the platform's HTTP client: real HTTP over HttpURLConnection. Each request sends
 * its own URL as Referer, as a browser posting the balancer manager's form does (Apache 2.4
 * ignores balancer-manager changes without it).
 */
public class HttpClient implements IHttpClient {

    @NotNull
    @Override
    public IHttpGetMethod createGetMethod() {
        return new Method();
    }

    @NotNull
    @Override
    public IHttpPostMethod createPostMethod() {
        return new Method();
    }

    private static class Method implements IHttpPostMethod {
        private String authorization;
        private String contentType;
        private byte[] postData;
        private int responseCode;
        private String responseData;

        @Override
        public void setBasicAuth(@NotNull String user, @Nullable String password) {
            String credentials = user + ":" + (password != null ? password : "");
            authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void setPostData(@NotNull String contentType, @NotNull byte[] data) {
            this.contentType = contentType;
            this.postData = data;
        }

        @Override
        public void execute(@NotNull String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestProperty("Referer", url);
                if (authorization != null) {
                    connection.setRequestProperty("Authorization", authorization);
                }
                if (postData != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(postData);
                    }
                }
                responseCode = connection.getResponseCode();
                InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                responseData = in != null ? IOUtils.toString(in, StandardCharsets.UTF_8) : null;
            } finally {
                connection.disconnect();
            }
        }

        @Override
        public int getResponseCode() {
            return responseCode;
        }

        @Nullable
        @Override
        public String getResponseData() {
            return responseData;
        }
    }
}
