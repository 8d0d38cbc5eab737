/*
 * Shows a toast for the two actions the location service broadcasts: an enter or exit message for
 * location updates, and a stopped message for the stop broadcast.
 */
package com.ellanix.location.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ellanix.location.helper.LocationHelper;

public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("kr.co.duoit.locationservice.UPDATE_LOCATION")) {
            Bundle b = intent.getExtras();
            // Only the first base location's transition is read; a missing TRANSITION1 reads as 0
            // and so falls to the exit message.
            int transition = b.getInt("TRANSITION1");

            //위치 안에 진입하였습니다.
            if (transition == LocationHelper.TRANSITION_ENTER) {
                Toast.makeText(context, "위치 안에 진입하였습니다.", Toast.LENGTH_SHORT).show();
            } else {
                //위치안에서 벗어난 상태
                Toast.makeText(context, "위치를 벗어났습니다.", Toast.LENGTH_SHORT).show();
            }

        } else if(action.equals("kr.co.duoit.locationservice.STOPPED")) {
            //위치업데이트 서비스가 중지되었습니다.
            Toast.makeText(context, "서비스가 중지되었습니다.", Toast.LENGTH_SHORT).show();
        }
    }
}
