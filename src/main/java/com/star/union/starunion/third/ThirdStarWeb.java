/*
 * Reaches an optional web SDK by reflection alone, so this module runs whether or not that SDK is
 * present. Each public method gets the SDK's API object from getSdkApi, looks up a method by name
 * and parameter types, and invokes it. If the SDK class is missing or any reflective step fails,
 * the call does nothing beyond logging.
 */
package com.star.union.starunion.third;

import android.content.Context;
import android.util.Log;

import com.star.union.starunion.Utils.StarUnionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//webSdk的接入，通过反射调用
public class ThirdStarWeb {

    private static ThirdStarWeb instance;

    public synchronized static ThirdStarWeb getInstance() {
        if (instance == null) {
            instance = new ThirdStarWeb();
        }
        return instance;
    }

    /**
     * Builds a new StarSdkApi on every call through its no-argument constructor, then returns the
     * result of its getSdkApi method. Returns null when the class is absent or reflection throws.
     */
    private Object getSdkApi(){
        if(!StarUnionUtil.isPresent("com.elvator.sdk.web.StarSdkApi")){
            Log.e("StarUnionSDK","严重警告：没有找到StarWebSdk相关的依赖，相关服务不可用，如果调用相关API可能会出现崩溃！！！！");
            return null;
        }

        Object sdkApi = null;
        try {
            Class<?> c = Class.forName("com.elvator.sdk.web.StarSdkApi");
            Object obj = c.newInstance();
            Method method = c.getMethod("getSdkApi");
            sdkApi = method.invoke(obj);

        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | InstantiationException e) {
            e.printStackTrace();
        }
        return sdkApi;
    }

    public void init(String gameCode, int channel_id, String client_key,String client_secret, String channel_code) {
        try {
            Object sdkApi = getSdkApi();
            if(sdkApi != null){
                // getMethod matches exact types, so the target must declare a boxed Integer
                // parameter; the int channel_id is autoboxed by invoke.
                Method method = sdkApi.getClass().getMethod("init",String.class,Integer.class,String.class,String.class,String.class);
                method.invoke(sdkApi, gameCode,channel_id,client_key,client_secret, channel_code);
            }

        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {

            e.printStackTrace();
        }
    }

    public void setDeBug(boolean isDebug){
        try {
            Object sdkApi = getSdkApi();
            if(sdkApi != null){
                // Here the lookup uses primitive boolean, so the target must declare boolean and
                // not Boolean.
                Method method = sdkApi.getClass().getMethod("setDeBug",boolean.class);
                method.invoke(sdkApi, isDebug);
            }

        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {

            e.printStackTrace();
        }
    }

    public void jumpWeb(Context context, String accountId) {
        try {
            Object sdkApi = getSdkApi();
            if(sdkApi != null){
                // Forwards the context and account id unchanged to the web SDK.
                Method method = sdkApi.getClass().getMethod("jumpWeb",Context.class,String.class);
                method.invoke(sdkApi, context,accountId);
            }

        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {

            e.printStackTrace();
        }
    }
}
