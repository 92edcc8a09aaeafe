/*
 * Gson target for the platform's account object, with field names matching the JSON keys.
 * bind_infos lists the third-party channels bound to the account.
 */
package com.star.union.network.entity.response;

import java.util.List;

/**
 * 平台账号
 */
public class AccountInfo {

    public String account_id;

    public List<BindResult> bind_infos;

    /** 解绑成功时，被解绑的三方用户id */
    public String unbind_userid;

    public String getAccount_id() {
        return account_id;
    }

    public List<BindResult> getBind_infos() {
        return bind_infos;
    }

    public String getUnbind_userid() {
        return unbind_userid;
    }
}
