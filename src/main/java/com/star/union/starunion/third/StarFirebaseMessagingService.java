/*
 * Receives Firebase Cloud Messaging callbacks and turns them into SDK events and system
 * notifications. A new token is sent to AppsFlyer for uninstall tracking, to every listener held
 * by StarUnionSDK and to ThirdChat. An incoming message first has its delivery status reported. A
 * data payload's "body" is parsed as JSON and passed to listeners as unread-message text. A
 * notification payload is shown through sendNotification, whose tap target is built by
 * prepareIntent from the click action.
 */
package com.star.union.starunion.third;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.star.union.network.StarUnionSDK;
import com.star.union.network.listener.IStarUnionListener;
import com.star.union.network.utils.Logger;
import com.star.union.starunion.R;
import com.star.union.starunion.unity.StarUnityActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StarFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each consumer gets the same token in turn: AppsFlyer first, then the SDK listeners, then
        // ThirdChat.
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(),token);
        Logger.d("firebase token发生了变化："+token);
        List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
        for(int i =0; i<listeners.size();i++)
        {
            listeners.get(i).onNewToken(token);
        }
        ThirdChat.getInstance().setFireBaseToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try
        {
            Logger.d("接收到Firebase 推送消息:"+remoteMessage.getData().size());
            // Status is reported for every message before its payload is looked at, even if
            // parsing later fails.
            StarUnionSDK.getInstance().uploadMsgStatus(remoteMessage.getMessageId(),4);
            //数据消息：解析客诉未读消息并通知监听者
            if(remoteMessage.getData().size() > 0)
            {
                String body = remoteMessage.getData().get("body");
                if(TextUtils.isEmpty(body))
                {
                    Logger.d("没有解析到消息未读数据！！");
                }
                else
                {
                    // A body that is not valid JSON throws here, and the catch below swallows it,
                    // so a notification carried by the same message is then not shown either.
                    JSONObject jsonObject = new JSONObject(body);
                    Logger.d("接收到客诉未读消息提醒："+jsonObject.toString());
                    List<IStarUnionListener> listeners = StarUnionSDK.getInstance().getElvaTorListeners();
                    for(int i =0; i<listeners.size();i++)
                    {
                        // Listeners get the re-serialized JSON rather than the raw string, so key
                        // order and spacing may differ from what was sent.
                        listeners.get(i).unReadMessage(jsonObject.toString());
                    }
                }
            }

            //系统消息，用于实现系统通知
            if (remoteMessage.getNotification() != null)
            {
                // The click action may be null or empty, and prepareIntent then falls back to the
                // Unity activity.
                String action = remoteMessage.getNotification().getClickAction();
                //发送消息通知
                sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getMessageId(),remoteMessage.getNotification().getBody(),action);
            }

        }catch (JSONException e )
        {
            e.printStackTrace();
        }

    }



    private void sendNotification(String title,String messageId,String content,String action) {
        Logger.d("firebase通知消息:消息标题："+ title+"，消息内容："+content);
        //转换通知intent
        Intent intent = prepareIntent(action);

        // With CLEAR_TOP and SINGLE_TOP, an activity already at the top of the task is reused
        // rather than stacked again. NEW_TASK lets the activity start from outside an existing
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK );

        // The tapped activity can read the body and message id from these extras.
        intent.putExtra("body",content);
        intent.putExtra("google.message_id",messageId);
        // Keeping the low 8 bits gives ids 0–255; for example, millis ending in 0x1A3 give 0xA3 =
        // 163. The same number is both the PendingIntent request code and the notification id, so
        // an equal id replaces an earlier notification.
        int notifyId = (int) (System.currentTimeMillis()&0xff);
        // FLAG_UPDATE_CURRENT overwrites the extras of a matching pending intent with this
        // message's body and id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // From Android O, a notification needs a channel. Creating a channel whose id already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFY_CHANNEL_ID = "channelId";
            String NOTIFY_CHANNEL_NAME = "channelName";
            builder = new NotificationCompat.Builder(this, NOTIFY_CHANNEL_ID);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFY_CHANNEL_ID, NOTIFY_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        if(title!=null && !title.isEmpty())
        { builder.setContentTitle(title);}
        else
        {
            // A missing title still sets an empty string. Missing content, by contrast, leaves the
            // text unset.
            builder.setContentTitle("");
        }
        if(content!=null&&!content.isEmpty())
        { builder.setContentText(content);}

        builder.setSmallIcon(R.drawable.star_sdk_icon_google)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);
        notificationManager.notify(notifyId, builder.build());
    }

    public Intent prepareIntent(String targetUri)
    {
        Intent clickIntent = null;
        if(TextUtils.isEmpty(targetUri))
        {
            clickIntent = new Intent(this,StarUnityActivity.class);
        }else
        {
            // A non-empty value is used as the intent action, so the activity that handles it is
            // resolved from that action string.
            clickIntent = new Intent(targetUri);
        }

        return clickIntent;
    }
}
