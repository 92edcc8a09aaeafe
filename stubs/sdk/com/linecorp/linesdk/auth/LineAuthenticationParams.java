/*
 * Stand-in for the LINE SDK (not served by any registry here): the login request's parameters.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable so the login Intent can carry it, where the LINE SDK's own class is Parcelable.
 */
public class LineAuthenticationParams implements Serializable {

    public enum BotPrompt {
        normal, aggressive
    }

    final List<Scope> scopes;
    final String nonce;
    final BotPrompt botPrompt;

    private LineAuthenticationParams(Builder builder) {
        scopes = builder.scopes;
        nonce = builder.nonce;
        botPrompt = builder.botPrompt;
    }

    public static class Builder {
        private List<Scope> scopes = new ArrayList<>();
        private String nonce;
        private BotPrompt botPrompt;

        public Builder scopes(List<Scope> scopes) {
            this.scopes = new ArrayList<>(scopes);
            return this;
        }

        public Builder nonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder botPrompt(BotPrompt botPrompt) {
            this.botPrompt = botPrompt;
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams(this);
        }
    }
}
