/*
 * A chat message as stored by IMDataBase and exchanged with the server through Gson, with public
 * fields named after the JSON keys. content holds text, rich text or a bean's JSON, depending on
 * the kind of message. The typed getters parse content on first use and cache the result in
 * transient fields, which Gson neither writes nor reads. The path getters prefer a local file and
 * fall back to the network address.
 */
package com.elvator.chat.sdk.entity;

import android.text.TextUtils;

import com.elvator.chat.sdk.bean.ImgListBean;
import com.elvator.chat.sdk.bean.MsgContentBean;
import com.elvator.chat.sdk.bean.RobotContentMsgBean;
import com.elvator.chat.sdk.bean.SpeechBean;
import com.elvator.chat.sdk.bean.SpeechItem;
import com.elvator.chat.sdk.bean.SpeechNodeBean;
import com.elvator.chat.sdk.bean.WebInfoBean;
import com.google.gson.Gson;

import java.util.List;

/**
 * 一条聊天消息。content 按消息种类存放文本、富文本或对应 bean 的 JSON；
 * msgContentBean、webInfoBean 等在第一次读取时由 content 解析
 */
public class Message {

    /**
     * All instances share one Gson, which is safe to use from several threads.
     */
    private static final Gson GSON = new Gson();

    public String message_id;
    public String chatId;
    public int msg_type;
    public int msg_status;
    public int read_num;
    public long seq;
    public long presetSeq;
    /** UTC 秒 */
    public long sendTime;
    public long createTime;
    public String sender;
    public String receive;
    /** 4：机器人消息 */
    public int item_type;
    /** 2：图片或视频，3：富文本 */
    public int contentType;
    /**
     * A key missing from the JSON keeps this empty default, because Gson builds the object with
     * the no-argument constructor.
     */
    public String content = "";
    public String contentTxt = "";
    public String name;
    public String headUrl;
    public long reply_seq;
    public String image_path;
    public String image_url;
    public String video_path;
    public String video_url;
    public String video_thumb_path;
    public String video_thumb_url;
    public float imageWidth;
    public float imageHeight;
    public float videoThumbWidth;
    public float videoThumbHeight;
    /** 视频秒数 */
    public int duration;

    /**
     * Display caches left out of the JSON, so they are empty again after a message is read back
     * from the database or the server.
     */
    public transient String replyFormatContent;
    public transient String tipsTimeToFormat;
    public transient List<ImgListBean> imgListBean;

    /**
     * A null parse result is not cached, so a failed parse is tried again on every call.
     */
    private transient MsgContentBean msgContentBean;
    private transient WebInfoBean webInfoBean;
    private transient RobotContentMsgBean robotContentMsgBean;
    private transient SpeechBean speechBean;
    private transient SpeechNodeBean speechNodeBean;
    private transient SpeechItem speechItem;

    public int getItemType() {
        return item_type;
    }

    /** 本地文件优先，否则网络地址 */
    public String getImgPath() {
        // A null or empty local path falls back to image_url, which may itself be null.
        return TextUtils.isEmpty(image_path) ? image_url : image_path;
    }

    public String getThumbPath() {
        // Thumbnails use the same source as the full image.
        return getImgPath();
    }

    public String getVideoImgPath() {
        return TextUtils.isEmpty(video_thumb_path) ? video_thumb_url : video_thumb_path;
    }

    public MsgContentBean getMsgContentBean() {
        // No code clears the cache, so a content change after the first read leaves the old bean
        // in place.
        return msgContentBean != null ? msgContentBean : (msgContentBean = parse(MsgContentBean.class));
    }

    public WebInfoBean getWebInfoBean() {
        return webInfoBean != null ? webInfoBean : (webInfoBean = parse(WebInfoBean.class));
    }

    public RobotContentMsgBean getRobotContentMsgBean() {
        return robotContentMsgBean != null ? robotContentMsgBean : (robotContentMsgBean = parse(RobotContentMsgBean.class));
    }

    public SpeechBean getSpeechBean() {
        return speechBean != null ? speechBean : (speechBean = parse(SpeechBean.class));
    }

    public SpeechNodeBean getSpeechNodeBean() {
        return speechNodeBean != null ? speechNodeBean : (speechNodeBean = parse(SpeechNodeBean.class));
    }

    public SpeechItem getSpeechItem() {
        return speechItem != null ? speechItem : (speechItem = parse(SpeechItem.class));
    }

    /**
     * Malformed JSON or a shape mismatch, such as plain text where an object is expected, yields
     * null instead of throwing.
     */
    private <T> T parse(Class<T> type) {
        try {
            return GSON.fromJson(content, type);
        } catch (Exception e) {
            return null;
        }
    }
}
