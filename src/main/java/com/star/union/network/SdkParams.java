/*
 * Immutable holder for the game id and platform address that StarUnionSDK reads from manifest
 * meta-data for each request. The address is joined directly with request paths.
 */
package com.star.union.network;

/**
 * SDK 初始化参数，来自 AndroidManifest 的 meta-data
 */
public class SdkParams {

    /** com.elvator.sdk.game_id，未配置时为 0 */
    private final int gameName;

    /** com.elvator.sdk.server_url，平台地址 */
    private final String serverUrl;

    public SdkParams(int gameName, String serverUrl) {
        this.gameName = gameName;
        this.serverUrl = serverUrl;
    }

    public int getGameName() {
        return gameName;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
