/*
 * Runs a started service that takes up to three base points with radii from string extras and
 * starts a LocationHelper. On each reported fix it broadcasts the coordinates, each point's
 * distance and an enter or exit code to a receiver class. onStartCommand parses the intent,
 * restarts the helper and arms an optional expiry Timer; the helper calls onLocationChanged on the
 * main thread. When the expiry fires, stopService() stops the helper and broadcasts a stopped
 * action with the last fix.
 */
package com.ellanix.location.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.ellanix.location.helper.BaseLocation;
import com.ellanix.location.helper.LocationHelper;
import com.ellanix.location.receiver.LocationReceiver;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service implements LocationHelper.OnLocationChangeListener {
    private Location mLastLocation;
    private Timer mTimer;

    /**
     * Kept across starts: a later intent without a loadable receiver name reuses the previous
     * class, and LocationReceiver is used only when none was ever set.
     */
    private Class<?> mReceiverClass;

    /**
     * 기준 위치값은 MAX_BASE_LOCATION_CNT개까지 받을 수 있다.
     */
    private ArrayList<BaseLocation> mBaseLocation = new ArrayList<>();
    public final static int MAX_BASE_LOCATION_CNT = 3;

    /**
     * 기본 거리값, baseLocation의 radius값이 설정되어 있지 않은 경우에 해당 값을 기본값으로 사용
     */
    private long mBaseRadius = 0;
    /**
     * Seconds until the service stops itself; 0 or less means no expiry.
     */
    private long mExpireSecond = 0;
    private long mUpdatePeriod = 5000;
    private String mExtraParam = "";

    private LocationHelper mLocationHelper;

    private static final String LOG_TAG = "LocationService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int i=0;
        double latitude;
        double longitude;
        String lat;
        String lng;
        long radius;


        Log.d(LOG_TAG, "Starting LocationService...");

        String receiver = intent.getStringExtra("receiver");
        if(receiver != null){
            try {
                mReceiverClass = Class.forName(receiver);
            } catch (Exception e) {
                Log.d(LOG_TAG, "Class not found:"+receiver);
            }
        }
        if(mReceiverClass == null) {
            mReceiverClass = LocationReceiver.class;
        }

        // The default radius is parsed as an int; a non-numeric value throws NumberFormatException
        // and aborts the start.
        String radiusTmp = intent.getStringExtra("radius");
        if(radiusTmp != null) {
            mBaseRadius = Integer.parseInt(radiusTmp);
        } else {
            mBaseRadius = 0;
        }

        // Refilled on every start, so the list always ends with exactly MAX_BASE_LOCATION_CNT
        // entries, position i holding index i+1.
        mBaseLocation.clear();
        while(i< MAX_BASE_LOCATION_CNT){
            i++;
            String iStr = Integer.toString(i);

            lat = intent.getStringExtra("latitude"+iStr);
            lng = intent.getStringExtra("longitude"+iStr);
            radiusTmp = intent.getStringExtra("radius"+iStr);

            // Indices run 1 to MAX_BASE_LOCATION_CNT; a blank or missing pair keeps its slot as null.
            if( (lat==null) || (lng==null) || (lat.isEmpty()) || (lng.isEmpty())  ){
                mBaseLocation.add(null);
                continue;
            }

            // Coordinates are parsed as float and then widened to double, so they carry float
            // precision.
            latitude = Float.parseFloat(lat);
            longitude = Float.parseFloat(lng);
            // Per-point radiusN overrides the default; e.g. radius=50 and radius2=200 gives point
            // 2 a radius of 200 and points 1 and 3 a radius of 50.
            radius = mBaseRadius;
            if(radiusTmp != null) {
                radius = Long.parseLong(radiusTmp);
            }

            /////////////////////////////////
            /// BaseLocation 설정 save
            BaseLocation base = new BaseLocation(new Location("DummyProvider"));
            base.setLatitude(latitude);
            base.setLongitude(longitude);
            base.setRadius(radius);
            mBaseLocation.add(base);
            /////////////////////////////////
        }

        // Both extras are required, since a missing one makes parseInt throw; the period must also
        // be positive for the helper's Timer.
        mUpdatePeriod = Integer.parseInt(intent.getStringExtra("update_period"));
        mExpireSecond = Integer.parseInt(intent.getStringExtra("expire_second"));

        ///////////////////////////////////////////////////////////////////
        /// LocationHelper 생성 및 시작
        if (mLocationHelper == null) {
            mLocationHelper = new LocationHelper(getApplicationContext());
        }
        mLocationHelper.setPeriod(mUpdatePeriod)
                .setOnLocationChangeListener(this)
                .start();

        ///////////////////////////////////////////////////////////////////
        /// expire second
        if (mTimer != null) {
            // An earlier expiry is cancelled even when the new value is 0, so a restart can turn
            // expiry off.
            mTimer.cancel();
        }
        if (mExpireSecond > 0) {
            mTimer = new Timer();
            // Delay in ms: e.g. expire_second=60 schedules the stop 60000 ms later on this Timer's
            // thread.
            mTimer.schedule(new StopServiceTimerTask(), mExpireSecond * 1000);
        }

        // Read after the helper starts; helper reports are posted to the main looper, so they run
        // only after this main-thread method returns and see this value, which is null when the
        // extra is absent.
        mExtraParam = intent.getStringExtra("extras");

        // The helper is not re-created, only reconfigured and restarted.
        // A restart after the process is killed gets this intent again, not null.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // timer를 올려서 일정 주기마다 가져오는 것 중지

        Log.d(LOG_TAG, "Stop LocationService...");

        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mLocationHelper != null) {
            mLocationHelper.stop();
            mLocationHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location loc, String provider) {
        Intent broadcast = new Intent(getApplicationContext(), mReceiverClass);
        broadcast.setAction("kr.co.duoit.locationservice.UPDATE_LOCATION");

        mLastLocation = loc;

        String lat = ""+loc.getLatitude();
        broadcast.putExtra("LATITUDE", lat);
        String lng = ""+loc.getLongitude();
        broadcast.putExtra("LONGITUDE", lng);
        broadcast.putExtra("PROVIDER", provider);

        // RADIUS goes out as a long, while coordinates and distances go out as strings and
        // transitions as ints.
        broadcast.putExtra("RADIUS", mBaseRadius);
        broadcast.putExtra("EXTRAS", mExtraParam);

        ////////////////////////////////////////////////////
        /// 구해진 location으로 distance 구하기.
        /// 두지점간의 거리 구하기
        float distance = 0;
        String distanceStr = "";
        for(int i=0;i<mBaseLocation.size();i++) {
            BaseLocation base = mBaseLocation.get(i);

            if(base != null) {
                // distanceTo gives meters, and a radius of 0 or less always reports enter; e.g.
                // with radius 100, distance 150 gives EXIT and distance 80 gives ENTER.
                distance = base.distanceTo(loc);
                distanceStr = ""+distance;
                //여기서 broadcast 대상에게 두 지점간의 거리를 전달하여 분석하도록 한다.
                broadcast.putExtra("DISTANCE"+(i+1), distanceStr);

                // radius가 설정되지 않은 경우 진입으로 처리
                if (base.getRadius() > 0 && distance > base.getRadius()) {
                    broadcast.putExtra("TRANSITION"+(i+1), LocationHelper.TRANSITION_EXIT);
                }
                else {
                    broadcast.putExtra("TRANSITION"+(i+1), LocationHelper.TRANSITION_ENTER);
                }
            }
        }
        /////////////////////////////////////////////////////

        sendBroadcast(broadcast);
    }


    /**
     * Runs on the expiry Timer's thread through StopServiceTimerTask.
     */
    private void stopService(){
        mTimer.cancel();
        mTimer.purge();
        if(mLocationHelper != null) {
            mLocationHelper.stop();
            mLocationHelper = null;
        }
        Intent i = new Intent("kr.co.duoit.locationservice").setPackage(getPackageName());
        // The Intent argument selects Service.stopService(Intent), not this private method; it
        // stops the service matching that action within this package.
        stopService(i);


        Intent broadcast = new Intent(getApplicationContext(), mReceiverClass);
        broadcast.setAction("kr.co.duoit.locationservice.STOPPED");
        // LATITUDE and LONGITUDE are left out when no fix was ever reported.
        if (mLastLocation != null) {
            String lat = ""+mLastLocation.getLatitude();
            broadcast.putExtra("LATITUDE", lat);
            String lng = ""+mLastLocation.getLongitude();
            broadcast.putExtra("LONGITUDE", lng);
        }
        broadcast.putExtra("EXTRAS", mExtraParam);

        sendBroadcast(broadcast);
    }


    class StopServiceTimerTask extends TimerTask {
        @Override
        public void run() {
            stopService();
        }
    }
}
