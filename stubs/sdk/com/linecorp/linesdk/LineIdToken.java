/*
 * Stand-in for the LINE SDK (not served by any registry here): the id token a login with the openid scope
 * returns.
 */
package com.linecorp.linesdk;

import java.io.Serializable;

/**
 * Empty here; the LINE SDK's token carries its claims.
 */
public class LineIdToken implements Serializable {
}
