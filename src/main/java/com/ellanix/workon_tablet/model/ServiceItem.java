/*
 * Wraps a Record describing one launchable service and exposes its columns by key. It decides
 * whether the service belongs in a menu and whether the device can open it. Content type "10"
 * names an installed Android package in CONTENT_URL. isAvailableApp accepts every other content
 * type without a local check.
 */
package com.ellanix.workon_tablet.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.ellanix.workon_tablet.util.StringUtil;
import com.ellanix.workon_tablet.util.Utils;

public class ServiceItem extends Record {

    private static final long serialVersionUID = -273120908625057516L;

    public static final String CONTENT_TYPE_APP = "10";
    public static final String CONTENT_TYPE_WEBVIEW = "11";
    public static final String CONTENT_TYPE_EXTWEB = "21";

    public ServiceItem() {
        super();
    }

    /**
     * Copies all entries of rec.
     */
    public ServiceItem(Record rec) {
        super();
        this.putAll(rec);
    }

    /**
     * Returns false only for the service types "nfc" and "bcon".
     */
    public boolean isMenuItem() {
        return !(this.serviceType().equals("nfc") || this.serviceType().equals("bcon"));
    }
    /**
     * For app content, returns true only when the package named by contentUrl has a launch intent
     * and, if VERSION is set, its installed versionName compares at least equal as a string; for
     * example "2.1" against "2.0" passes. A lookup exception leaves the result false.
     */
    public boolean isAvailableApp(Context ctx) {
        boolean result = false;
        if (this.contentType().equals(CONTENT_TYPE_APP)) {
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(contentUrl());
            if (intent != null) {
                try {
                    PackageInfo pack = ctx.getPackageManager().getPackageInfo(contentUrl(), 0);
                    if (TextUtils.isEmpty(version())) {
                        result = true;
                    } else {
                        result = (pack.versionName.compareTo(version()) >= 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            result = true;
        }
        return result;
    }

    public String serviceCode() {
        return get("SERVICE_CODE");
    }

    /**
     * Tries a locale-suffixed column first: if Utils.getSystemLocale returns "ko", it reads
     * SERVICE_NAME_KO. It falls back to SERVICE_NAME when that value is empty or null.
     */
    public String serviceName(Context ctx) {
        String name = safeGet("SERVICE_NAME_" + Utils.getSystemLocale(ctx).toUpperCase());
        if (!StringUtil.isEmptyOrNull(name))
            return name;
        return get("SERVICE_NAME");
    }

    public String serviceDescription() {
        return get("SERVICE_DESCRIPTION");
    }

    public String category() {
        return get("CATEGORY");
    }

    public String serviceType() {
        return get("SERVICE_TYPE");
    }

    public String contentType() {
        return get("CONTENT_TYPE");
    }

    public String iconUrl1() {
        return get("ICON_URL1");
    }

    public String iconUrl2() {
        return get("ICON_URL2");
    }

    public String iconUrl3() {
        return get("ICON_URL3");
    }

    public String contentUrl() {
        return get("CONTENT_URL");
    }

    public String version() { return safeGet("VERSION"); }

    public String appStoreUrl() {
        return get("APP_STORE_URL");
    }

    public String nfcType() {
        return get("NFC_TYPE");
    }

    public String serviceOrder() { return get("SERVICE_ORDER"); }
}
