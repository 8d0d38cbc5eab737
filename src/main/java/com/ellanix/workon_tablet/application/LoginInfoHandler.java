/*
 * Callback set that LoginInfo invokes after saving a login, after logout, and while rendering
 * placeholders.
 */
package com.ellanix.workon_tablet.application;

import android.content.Context;

import com.ellanix.workon_tablet.model.Record;

public interface LoginInfoHandler {

    void saveLoginInfo(final Context context, final Record loginInfo);

    void cleanLoginInfo(final Context context);

    String renderLoginInfo(final Context context, final String url);

}
