/*
 * Holds one bound channel as the numeric identity type read from JSON.
 */
package com.star.union.network.entity.response;

/**
 * 账号上绑定的一个三方渠道
 */
public class BindResult {

    public int identity_type;

    public int getIdentity_type() {
        return identity_type;
    }
}
