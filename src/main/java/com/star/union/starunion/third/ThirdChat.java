/*
 * Singleton that forwards a push token to the chat SDK's ChatViewModel, creating a new view model
 * on every call.
 */
package com.star.union.starunion.third;

import com.elvator.chat.sdk.vm.ChatViewModel;

/**
 * 与客服聊天 SDK 的桥：把 FCM token 交给聊天 SDK，由它登记到聊天服务，客服消息才能推送到本机
 */
public class ThirdChat {

    private static ThirdChat instance;

    public synchronized static ThirdChat getInstance() {
        if (instance == null) {
            instance = new ThirdChat();
        }
        return instance;
    }

    public void setFireBaseToken(String token) {
        new ChatViewModel().registerPushToken(token);
    }
}
