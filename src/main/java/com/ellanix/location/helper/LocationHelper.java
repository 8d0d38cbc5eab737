/*
 * Collects fixes from the GPS, network and passive providers and reports at most one fix per
 * period to a single callback on the main thread. start() registers one listener per provider.
 * Each listener only stores its newest fix in a shared field. A Timer task then reads those fields
 * every period, picks one, posts it to the callback and clears all three. The fields are written
 * by provider callbacks and read and cleared on the Timer thread. Set the callback and period
 * before start(), and call stop() only after start().
 */
package com.ellanix.location.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ellanix.location.util.DateUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper {
    public static final int TRANSITION_NONE = 0;
    public static final int TRANSITION_ENTER = 1;
    public static final int TRANSITION_EXIT = 2;

    // 현재 GPS 사용유무
    private boolean mGPSEnabled = false;

    // 네트워크 사용유무
    private boolean mNetworkEnabled = false;

    //passive 수신
    private boolean mPasvEnabled = false;

    private LocationManager mLocationManager;
    private Timer mTimer;
    private GPSLocationListener mGPSLocationListener;
    private NetLocationListener mNetLocationListener;
    private PasvLocationListener mPasvLocationListener;
    private Location net_loc=null;
    private Location gps_loc=null;
    private Location pasv_loc=null;
    /**
     * Milliseconds, used both as the providers' minimum update time and as the Timer period, so it
     * must be positive or Timer.schedule throws.
     */
    private long mUpdatePeriod = 5000;
    private OnLocationChangeListener mOnLocationChangeListener;
    private Context mCtx;

    public interface OnLocationChangeListener {
        void onLocationChanged(Location loc, String provider);
    }

    public LocationHelper(Context context) {
        mCtx = context;
    }

    public LocationHelper setOnLocationChangeListener(OnLocationChangeListener listener) {
        mOnLocationChangeListener = listener;
        return this;
    }

    public LocationHelper setPeriod(long period) {
        mUpdatePeriod = period;
        return this;
    }

    public void start() {
        // Restarting first removes the old listeners and cancels the old Timer, so repeated
        // start() calls do not stack registrations or timers.
        if (mTimer != null) {
            stop();
        }
        mLocationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
        // GPS 프로바이더 사용가능여부
        mGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // 네트워크 프로바이더 사용가능여부
        mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        //passive 수신
        mPasvEnabled = mLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

        // Only warns: the GPS listener is still registered below, and the other providers still
        // feed results.
        if(!mGPSEnabled) {
            Toast.makeText(mCtx, "GPS를 켜주세요", Toast.LENGTH_SHORT).show();
        }

        mGPSLocationListener = new GPSLocationListener();
        mNetLocationListener = new NetLocationListener();
        mPasvLocationListener = new PasvLocationListener();

        // A minimum distance of 0 throttles updates by time only; callbacks arrive on the looper
        // of the thread that calls start().
        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, mUpdatePeriod, 0, mPasvLocationListener); // 시간, 거리에 따른 리스너 등록
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mUpdatePeriod, 0, mGPSLocationListener); // 시간, 거리에 따른 리스너 등록
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mUpdatePeriod, 0, mNetLocationListener); // 시간, 거리에 따른 리스너 등록

        // One synchronous pick on the calling thread reports any fix already stored and clears the
        // fields before the timer begins.
        new GetLastLocation().run();

        mTimer = new Timer();
        // Delay 0 fires the first timer run at once on the Timer's own thread, then every
        // mUpdatePeriod ms.
        mTimer.schedule(new GetLastLocation(), 0, mUpdatePeriod);
    }

    public void stop() {
        mLocationManager.removeUpdates(mPasvLocationListener);
        mLocationManager.removeUpdates(mGPSLocationListener);
        mLocationManager.removeUpdates(mNetLocationListener);

        // mLocationManager and mTimer are used without null checks, so start() must have run;
        // nulling mTimer is how start() decides whether a stop is needed first.
        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
    }


    /**
     * 리스너 정의
     */
    class PasvLocationListener implements LocationListener
    {
        /**
         * Keeps only the newest passive fix, because later fixes within the same period overwrite
         * it before the timer reads it.
         */
        public void onLocationChanged(Location location)
        {
            Log.d("LOC", "PASV onLocationChanged()가 호출되었습니다");
            pasv_loc = location;
        }
        /**
         * Provider state changes are ignored; the enabled flags are set only in start(), so they
         * do not follow later changes.
         */
        public void onProviderDisabled(String provider)
        {
        }
        public void onProviderEnabled(String provider)
        {
        }
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }
    class NetLocationListener implements LocationListener
    {
        public void onLocationChanged(Location location)
        {
            Log.d("LOC", "NET onLocationChanged()가 호출되었습니다");
            net_loc = location;
        }
        public void onProviderDisabled(String provider)
        {
        }
        public void onProviderEnabled(String provider)
        {
        }
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }
    class GPSLocationListener implements LocationListener
    {
        public void onLocationChanged(Location location)
        {
            Log.d("LOC", "GPS onLocationChanged()가 호출되었습니다");
            gps_loc = location;
        }
        public void onProviderDisabled(String provider)
        {
        }
        public void onProviderEnabled(String provider)
        {
        }
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }


    /**
     * 각각의 디바이스 센서로부터 위치 데이타를 가져오기 위한 내부 클래스
     */
    class GetLastLocation extends TimerTask{

        @Override
        public void run() {
            // Returning here skips the reset at the end, so fixes keep accumulating, newest per
            // provider, until a callback is set.
            if(mOnLocationChangeListener == null) {
                return;
            }
            // 우선순위: passive > network > gps
            Location tmp_loc = null;
            String tmp_provider = null;
            if(gps_loc != null && net_loc != null){
                Log.d("LOC", "Both detected");
                if( gps_loc.getTime() > net_loc.getTime() ){
                    tmp_loc = gps_loc;  tmp_provider = LocationManager.GPS_PROVIDER;
                }
                else{
                    tmp_loc = net_loc;  tmp_provider = LocationManager.NETWORK_PROVIDER;
                }
            }

            // Each later non-null check overwrites the choice, so the result is passive if
            // present, else network, else GPS; e.g. with only GPS and network fixes, network is
            // reported.
            if (gps_loc != null) {
                Log.d("LOC", "GPS detected");
                tmp_loc = gps_loc;
                tmp_provider = LocationManager.GPS_PROVIDER;
            }

            if (net_loc != null) {
                Log.d("LOC", "NET detected:" + DateUtil.dateFormat(new Date(net_loc.getTime()), "yyyy.MM.dd HH:mm:ss"));
                tmp_loc = net_loc;
                tmp_provider = LocationManager.NETWORK_PROVIDER;
            }

            if (pasv_loc != null) {
                Log.d("LOC", "PASV detected");
                tmp_loc = pasv_loc;
                tmp_provider = LocationManager.PASSIVE_PROVIDER;
            }

            // Nothing is posted when no provider delivered a fix since the previous run, because
            // every run clears all three fields at its end.
            if(tmp_loc != null) {
                Log.d("LOC", "Location Updated");
                // Copied to finals because the anonymous Runnable can capture only effectively
                // final locals, and the fields are cleared right after.
                final Location loc = tmp_loc;
                final String provider = tmp_provider;
                // Posting to the main looper makes the callback run on the main thread once its
                // current work finishes, not on the Timer thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mOnLocationChangeListener.onLocationChanged(loc, provider);
                    }
                });
            }

            // 위치값을 모두 사용했으니 초기화
            net_loc = null;
            gps_loc = null;
            pasv_loc = null;
        }

    }
}
