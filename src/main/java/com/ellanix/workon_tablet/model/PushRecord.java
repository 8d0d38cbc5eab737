/*
 * Builds a push message record from either an Intent's extras or a server Record, and stores every
 * value under lower-case keys so the getters read one shape whatever the source. Both parse paths
 * default type to "0" and title to a fixed label. If an image URL is present, they then download
 * and decode it into mBitmap on the calling thread. The bitmap lives in a field, outside the map.
 */
package com.ellanix.workon_tablet.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ellanix.workon_tablet.util.DateUtil;
import com.ellanix.workon_tablet.util.StringUtil;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

public class PushRecord extends Record {

    private static final long serialVersionUID = -8799927322034400772L;

    /**
     * Holds the decoded push image, and stays null when there is no image URL or the download
     * fails.
     */
    public Bitmap mBitmap = null;

    public PushRecord() {
        super();
    }

    public PushRecord(Intent intent) {
        super();
        parseData(intent);
    }

    /**
     * Copies the id and entries only, so mBitmap is left null.
     */
    public PushRecord(Record src) {
        this.id = src.id;
        this.putAll(src);
    }

    /**
     * The Intent key "date" is stored as send_date. recv_date is stamped with the local time at
     * parse, formatted by the MM.dd HH:mm pattern.
     */
    public void parseData(Intent intent) {
        String type = intent.getExtras().getString("type");
        this.put("type", (type==null) ? "0" : type);

        String title = intent.getExtras().getString("title");
        this.put("title", (title == null) ? "Push 메시지" : title);

        put("message", intent.getExtras().getString("message"));
        put("image", intent.getExtras().getString("image"));
        put("sender", intent.getExtras().getString("sender"));
        put("send_date", intent.getExtras().getString("date"));
        put("content_uri", intent.getExtras().getString("content_uri"));
        put("recv_date", DateUtil.getDate("MM.dd HH:mm"));

        String imageUrl = safeGet("image");
        if (!imageUrl.isEmpty()) {
            mBitmap = getImageFromURL(imageUrl);
        }
    }

    /**
     * Reads upper-case server columns into the same lower-case keys as the Intent path; unlike
     * that path, recv_date is not set here.
     */
    public void parseData(Record rec) {
        String type = rec.safeGet("TYPE");
        this.put("type", (type==null) ? "0" : type);

        String title = rec.safeGet("TITLE");
        this.put("title", (title == null) ? "Push 메시지" : title);

        put("message", rec.safeGet("MESSAGE"));
        put("image", rec.safeGet("IMAGE"));
        put("sender", rec.safeGet("SENDER"));
        put("send_date", rec.safeGet("SEND_DATE"));
        put("content_uri", rec.safeGet("CONTENT_URI"));

        String imageUrl = safeGet("image");
        if (!StringUtil.isEmptyOrNull(imageUrl)) {
            mBitmap = getImageFromURL(imageUrl);
        }
    }

    /**
     * Blocks while connecting and reading the whole stream. Any exception is printed and yields
     * null, and BitmapFactory also returns null for data it cannot decode.
     */
    public Bitmap getImageFromURL(String urlString) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(urlString);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    public String getType() {
        return safeGet("type");
    }

    public String getSubType() {
        return safeGet("subtype");
    }

    public String getTitle() {
        return safeGet("title");
    }

    @Override
    public String getMessage() {
        return safeGet("message");
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getSender() {
        return safeGet("sender");
    }

    public String getSendDate() {
        return safeGet("send_date");
    }

    public String getDate() {
        return safeGet("date");
    }

    public String getContentUri() {
        return safeGet("content_uri");
    }

    public String getReceiveDate() { return safeGet("recv_date"); }
}
