/*
 * Gathers push messages from different sources into one Parcelable holding a title, a body and a
 * Bundle of extras. Builder assembles it from a string map, a JSON string or a Bundle. inject
 * stores the finished Notice in an intent, and from reads it back or falls back to raw push
 * extras. toWritableMap hands it to the JavaScript side. Extras are copied on build and on
 * builder(), so later builder edits never change a built Notice.
 */
package com.belsator.ydb.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地化的推送消息体
 * <ul>
 *     <li>将不同来源的推送消息内容整理成单一的结构
 *     <li>可注入启动意图，供启动和运行时使用
 * </ul>
 */
public class Notice implements Parcelable {

    private static final String TAG = "Notice";

    /**
     * Extra key under which inject stores the whole Notice and from looks for it first.
     */
    private static final String EXTRA_NOTICE = "__APP_NOTICE";

    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel in) {
            return new Notice(in);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };

    private String title;
    private String body;
    private Bundle extra;

    /**
     * Keeps the given Bundle as is; build() and the Parcel path each supply their own instance.
     */
    private Notice(String title, String body, Bundle extra) {
        this.title = title;
        this.body = body;
        this.extra = extra;
    }

    public void inject(Intent intent) {
        intent.putExtra(EXTRA_NOTICE, this);
    }

    /**
     *
     * @return {@link Notice} 的 {@link WritableMap} 表示
     */
    public WritableMap toWritableMap() {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("title", title);
        writableMap.putString("body", body);
        // Gives JS a map with keys title, body and extra, the extras converted from the Bundle.
        writableMap.putMap("extra", Arguments.fromBundle(extra));

        return writableMap;
    }

    public Builder builder() {
        // Copies extra so changes made through the returned builder do not reach this notice.
        return new Builder(title, body, new Bundle(extra));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order title, body, extra must match the read order in Notice(Parcel), or
        // fields would be read into the wrong slots.
        dest.writeString(title);
        dest.writeString(body);
        dest.writeBundle(extra);
    }

    protected Notice(Parcel in) {
        title = in.readString();
        body = in.readString();
        // Passes this class's loader so the bundle can unparcel its contents.
        extra = in.readBundle(getClass().getClassLoader());
    }

    static Notice from(Intent intent) {
        // 优先尝试内联消息
        if (intent.hasExtra(EXTRA_NOTICE)) {
            // An injected Notice wins even when raw push extras are also present.
            return intent.getParcelableExtra(EXTRA_NOTICE);
        }
        // 尝试解析原始消息
        if (intent.hasExtra("summary") && intent.hasExtra("title") && intent.hasExtra("notificationId")) {
            Builder builder = new Builder(intent.getStringExtra("title"),
                    intent.getStringExtra("summary"));
            if (intent.hasExtra("extraMap")) {
                // 扩展数据为 JSON 字符串
                String extras = intent.getStringExtra("extraMap");
                builder.putAll(extras);
            }
            return builder.build();
        }

        // 什么都木有
        return null;
    }

    public static final class Builder {

        private String title;
        private String body;
        private Bundle extra;

        public Builder(String title, String body) {
            this.extra = new Bundle();
            this.title = title;
            this.body = body;
        }

        private Builder(String title, String body, Bundle extra) {
            this.title = title;
            this.body = body;
            this.extra = extra;
        }

        /**
         * A null map is ignored; keys already present are overwritten.
         */
        public Builder putAll(Map<String, String> extras) {
            if (extras != null) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    extra.putString(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        /**
         * Values go through optString, so numbers, booleans and nested objects are stored as text;
         * {"n":1,"o":{"a":2}} stores "1" and "{\"a\":2}". Invalid JSON throws in the constructor
         * before any key is added, so extras stay unchanged and only an error is logged.
         */
        public Builder putAll(String extras) {
            if (!TextUtils.isEmpty(extras)) {
                try {
                    JSONObject extraMap = new JSONObject(extras);
                    Iterator<String> keys = extraMap.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        extra.putString(key, extraMap.optString(key));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "cant parse extraMap of " + extras);
                }
            }
            return this;
        }

        public Builder putAll(Bundle extras) {
            extra.putAll(extras);
            return this;
        }

        /**
         * Each build copies the bundle, so one builder can produce several independent notices.
         */
        public Notice build() {
            return new Notice(title, body, new Bundle(extra));
        }
    }
}
