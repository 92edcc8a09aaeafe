/*
 * Implements the SDK's account plugin by sending each call to a per-channel singleton handler
 * (ThirdGoogle, ThirdFB, ThirdTwitter, ThirdLine, ThirdVK, ThirdGPG), chosen by a channel string.
 * Login and verification record the channel in third_Channel, which onActivityResult reads later
 * to decide whether ThirdLine gets the result. For an unknown channel, failures are reported
 * straight to every SDK listener, with the callback chosen by loginType. Payment, SKU loading and
 * resume go only to the Google handler. Bind status is read from the SDK's current AccountInfo.
 */
package com.star.union.starunion.third;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.star.union.network.StarUnionSDK;
import com.star.union.network.entity.response.AccountInfo;
import com.star.union.network.entity.response.BindResult;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.plugin.interfaces.IStarUnionAccount;
import com.star.union.network.plugin.interfaces.OnPayListener;
import com.star.union.network.utils.Logger;

import java.util.List;

public class SuAccount implements IStarUnionAccount {

    /**
     * Remembers the channel of the last login or verification so onActivityResult forwards results
     * to ThirdLine only after a "line" one.
     */
    private String third_Channel = "";

    @Override
    public void login(String channel_param, int loginType) {
        // The value is recorded before routing, so an unknown channel is stored too, and it
        // replaces any earlier "line".
        third_Channel = channel_param;
        if("google".equals(channel_param))
        {
            ThirdGoogle.getInstance().login(loginType);
        }else if("facebook".equals(channel_param))
        {
            ThirdFB.getInstance().login(loginType);
        }else if("tourist".equals(channel_param))
        {
            // A tourist login builds an account with false, while loginNewAccount passes true.
            StarUnionSDK.getInstance().buildAccount(false);
        }else if("twitter".equals(channel_param))
        {
            ThirdTwitter.getInstance().login(loginType);
        }else if("line".equals(channel_param))
        {
            ThirdLine.getInstance().login(loginType);
        }else if("vk".equals(channel_param))
        {
            ThirdVK.getInstance().login(loginType);
        }else if("gpg".equals(channel_param))
        {
            // GPG handler parameters are set before each login here, but verifyAccount calls login
            // without setting them.
            ThirdGPG.getInstance().setThirdParam("",12,"gpg");
            ThirdGPG.getInstance().login(loginType);
        }
        else
        {
            Logger.d("无效的登录渠道type:"+loginType+"channel:"+channel_param);
            List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
            // Locking the listener list keeps it from being changed by code that locks on the same
            // list while failures are sent out.
            synchronized (listeners)
            {
                for (int i=0; i<listeners.size(); i++)
                {
                    // Only loginType 1, 2 and 3 produce a callback here; any other value means
                    // listeners hear nothing.
                    if(loginType==1)
                    {
                        listeners.get(i).bindFailed(10002,"NOT FOUND CHANNEL");
                    }else if(loginType==3)
                    {
                        listeners.get(i).loginFailed(10002,channel_param,"NOT FOUND CHANNEL");
                    }else if(loginType==2)
                    {
                        listeners.get(i).unBindFailed(10002,"NOT FOUND CHANNEL");
                    }
                }

            }

        }
    }

    @Override
    public void loginNewAccount() {
        StarUnionSDK.getInstance().buildAccount(true);
    }

    /**
     * Same routing as login, and on an unknown channel loginType 4 also reports verifyFailed.
     */
    @Override
    public void verifyAccount(String channel_param, int loginType) {
        third_Channel = channel_param;
        if("google".equals(channel_param))
        {
            ThirdGoogle.getInstance().login(loginType);
        }else if("facebook".equals(channel_param))
        {
            ThirdFB.getInstance().login(loginType);
        }else if("tourist".equals(channel_param))
        {
            StarUnionSDK.getInstance().buildAccount(false);
        }else if("twitter".equals(channel_param))
        {
            ThirdTwitter.getInstance().login(loginType);
        }else if("line".equals(channel_param))
        {
            ThirdLine.getInstance().login(loginType);
        }else if("vk".equals(channel_param))
        {
            ThirdVK.getInstance().login(loginType);
        }
        else if("gpg".equals(channel_param))
        {
            ThirdGPG.getInstance().login(loginType);
        }
        else
        {
            Logger.d("无效的登录渠道");
            List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
            synchronized (listeners)
            {
                for (int i=0; i<listeners.size(); i++)
                {
                    if(loginType==1)
                    {
                        listeners.get(i).bindFailed(10002,"NOT FOUND CHANNEL");
                    }else if(loginType==3)
                    {
                        listeners.get(i).loginFailed(10002,channel_param,"NOT FOUND CHANNEL");
                    }else if(loginType==2)
                    {
                        listeners.get(i).unBindFailed(10002,"NOT FOUND CHANNEL");
                    }else if(loginType==4)
                    {
                        listeners.get(i).verifyFailed(10002,"NOT FOUND CHANNEL");
                    }
                }
            }
        }
    }

    @Override
    public void showLoginDialog(Activity activity) {
        Logger.d("不支持的登录渠道！！");
    }

    @Override
    public void pay(String type, String productType, String goodsJson, String productName,String subscriptionVersion, OnPayListener listener) {
        // Only "google" reaches a handler. Note that tryPay takes productType last, unlike this
        // method's parameter order.
        if("google".equals(type))
        {
            ThirdGoogle.getInstance().tryPay(goodsJson,productName,subscriptionVersion,productType,listener);
        }else if("facebook".equals(type))
        {

        }
    }

    /**
     * Every handler sees each result, except ThirdLine, which is only called when the last login or
     * verification used "line".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google, Facebook, VK and coins handlers receive every result, so each must ignore
        // request codes it does not own.
        ThirdGoogle.getInstance().onActivityResult(requestCode,resultCode,data);
        ThirdFB.getInstance().onActivityResult(requestCode,resultCode,data);
        ThirdVK.getInstance().onActivityResult(requestCode,resultCode,data);
        if("line".equals(third_Channel))
        {
            ThirdLine.getInstance().onActivityResult(requestCode,resultCode,data);
        }
        ThirdCoins.getInstance().onActivityResult(requestCode,resultCode,data);

    }

    @Override
    public void share(Activity activity, String shareType) {
        ThirdFB.getInstance().share(activity,shareType);
    }

    @Override
    public void onResume() {

        // Only the Google handler is resumed.
        ThirdGoogle.getInstance().onResume();
    }

    @Override
    public void init(Application application, Activity activity) {
        // All six login handlers are set up with the activity. The application argument is not
        // used.
        ThirdGoogle.getInstance().init(activity);
        ThirdFB.getInstance().init(activity);
        ThirdVK.getInstance().init(activity);
        ThirdGPG.getInstance().init(activity);
        ThirdLine.getInstance().init(activity);
        ThirdTwitter.getInstance().init(activity);
    }

    @Override
    public boolean isBindChannel(int type) {
        AccountInfo accountInfo = StarUnionSDK.getInstance().getAccountInfo();
        // With no account info, no channel counts as bound.
        if(accountInfo != null)
        {
            List<BindResult> bindResults = accountInfo.getBind_infos();
            for(int i=0; i<bindResults.size(); i++)
            {
                // The first bind entry whose identity type equals the argument returns true; for
                // example, entries of types 2 and 5 match 5 on the second pass.
                if(bindResults.get(i).getIdentity_type() == type)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void loadAllSku(List<String> list) {
        // SKU and subscription detail loading is sent only to the Google handler.
        ThirdGoogle.getInstance().loadAllSku(list);
    }

    @Override
    public void loadSubsDetail(List<String> list) {
        ThirdGoogle.getInstance().loadSubsDetail(list);
    }

}
