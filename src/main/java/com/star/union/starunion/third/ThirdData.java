/*
 * Singleton holder for the last third-party user id, channel name and email, where each
 * setBindInfo call replaces all three.
 */
package com.star.union.starunion.third;

/**
 * 记录最近一次三方登录的用户信息，供上报绑定信息使用
 */
public class ThirdData {

    private static ThirdData instance;

    private String thirdUserId;

    private String channelName;

    private String email;

    public synchronized static ThirdData getInstance() {
        if (instance == null) {
            instance = new ThirdData();
        }
        return instance;
    }

    /**
     * ThirdFB passes an empty email, so a Facebook login clears any earlier email.
     */
    public void setBindInfo(String thirdUserId, String channelName, String email) {
        this.thirdUserId = thirdUserId;
        this.channelName = channelName;
        this.email = email;
    }
}
