/*
 * Stand-in for the LINE SDK (not served by any registry here): only the members the plug-in calls.
 * The login screen is not rebuilt; its answer is the result Intent that the test or example hands back.
 */
package com.linecorp.linesdk;

public enum Scope {
    PROFILE, OPENID_CONNECT
}
