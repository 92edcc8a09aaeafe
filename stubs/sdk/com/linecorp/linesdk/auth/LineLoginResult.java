/*
 * Stand-in for the LINE SDK (not served by any registry here): what the login screen answers.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineIdToken;

import java.io.Serializable;

/**
 * Only the given values are kept: the profile holds just a user id, while the LINE SDK's profile
 * also has a display name and picture.
 */
public class LineLoginResult implements Serializable {

    public enum ResponseCode {
        SUCCESS, CANCEL, NETWORK_ERROR, SERVER_ERROR, AUTHENTICATION_AGENT_ERROR, INTERNAL_ERROR
    }

    public static class AccessToken implements Serializable {
        private final String tokenString;

        AccessToken(String tokenString) {
            this.tokenString = tokenString;
        }

        public String getTokenString() {
            return tokenString;
        }
    }

    public static class Credential implements Serializable {
        private final AccessToken accessToken;

        Credential(AccessToken accessToken) {
            this.accessToken = accessToken;
        }

        public AccessToken getAccessToken() {
            return accessToken;
        }
    }

    public static class Profile implements Serializable {
        private final String userId;

        Profile(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static class ErrorData implements Serializable {
        private final String message;

        ErrorData(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "LineApiError{message='" + message + "'}";
        }
    }

    private final ResponseCode responseCode;
    private final Credential credential;
    private final Profile profile;
    private final LineIdToken idToken;
    private final ErrorData errorData;

    public LineLoginResult(ResponseCode responseCode, String accessToken, String userId, String idToken, String error) {
        this.responseCode = responseCode;
        this.credential = accessToken == null ? null : new Credential(new AccessToken(accessToken));
        this.profile = userId == null ? null : new Profile(userId);
        // Keeps only whether a token was given, not its text or claims.
        this.idToken = idToken == null ? null : new LineIdToken();
        this.errorData = new ErrorData(error);
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public Credential getLineCredential() {
        return credential;
    }

    public Profile getLineProfile() {
        return profile;
    }

    public LineIdToken getLineIdToken() {
        return idToken;
    }

    public ErrorData getErrorData() {
        return errorData;
    }
}
