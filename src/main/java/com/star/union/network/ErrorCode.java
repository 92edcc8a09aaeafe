/*
 * Groups fixed server-side failure codes. Each enum constant pairs a numeric code from 201 to 203
 * with an English message.
 */
package com.star.union.network;

public class ErrorCode {

    public enum Server {
        GOOGLE_SERVICE_IS_NOT_Available(201, "google service is not available"),
        PAY_EXCEPTION(202, "pay exception"),
        BUILD_ORDER_FAILED(203, "build order failed");

        public final int code;
        public final String msg;

        Server(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }
}
