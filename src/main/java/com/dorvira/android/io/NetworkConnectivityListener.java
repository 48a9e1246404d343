/*
 * Tracks device connectivity through a lazily created singleton. startListening registers a
 * broadcast receiver for connectivity changes on the engine's context. While listening, each
 * change sets the shared state to CONNECTED or NOT_CONNECTED and calls every registered listener.
 * hasConnection does not use that state; it polls all networks on demand. stopListening
 * unregisters the receiver and clears the listening flag.
 */
package com.dorvira.android.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dorvira.android.DorviRaEngine;

import java.util.ArrayList;
import java.util.List;

public class NetworkConnectivityListener {

    private static final String TAG = "NetworkListener";
    private static final boolean DBG = false;

    private static NetworkConnectivityListener mInstance;

    private List<NetworkListener> mListeners = new ArrayList<NetworkListener>();
    /**
     * Starts as UNKNOWN from the constructor and is written only by the receiver, so it keeps its
     * last value after stopListening.
     */
    private State mState;
    private boolean mListening;
    private String mReason;
    private boolean mIsFailover;
    private NetworkInfo mNetworkInfo;
    private NetworkInfo mOtherNetworkInfo;
    private ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();

    public enum State { UNKNOWN, CONNECTED, NOT_CONNECTED }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts with another action, or any that arrive while the flag is false, fall
            // through to the warning below.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && mListening == true) {

                // get the connectivity manager
                ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // get the active network
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();

                // are we connected?
                boolean connected;
                // A null active network counts as disconnected. A network that is still connecting
                // already counts as connected here.
                if (networkInfo == null || networkInfo.isConnectedOrConnecting() == false) {
                    connected = false;
                } else {
                    connected = true;
                }

                // change the connectivity state
                mState = connected ? State.CONNECTED : State.NOT_CONNECTED;

                // inform all the connectivity listeners
                for (NetworkListener listener : mListeners) {
                    // mState was just set to one of these two values, so each listener gets
                    // exactly one callback per broadcast and UNKNOWN never reaches this loop.
                    if (mState == State.CONNECTED) {
                        listener.onConnected();
                    } else if (mState == State.NOT_CONNECTED) {
                        listener.onDisconnected();
                    }
                }

            } else {
                // mState may still be UNKNOWN here if no connectivity broadcast has been handled
                // yet.
                Log.w(TAG, "onReceived() called with " + mState.toString() + " and " + intent);
            }
        }
    }

    private NetworkConnectivityListener() {
        // private constructor because this is a singleton
        mState = State.UNKNOWN;
    }

    /**
     * The list accepts duplicates, so a listener registered twice is called twice for each change.
     */
    public void registerListener(NetworkListener listener) {
        // add this listener to the list of network listeners
        mListeners.add(listener);
    }

    /**
     * Removes only the first matching entry. A listener added twice must be unregistered twice.
     */
    public void unregisterListener(NetworkListener listener) {
        // remove this listener from the list
        mListeners.remove(listener);
    }

    /**
     * Synchronized so that two threads making the first call concurrently cannot create two
     * instances.
     */
    public static synchronized NetworkConnectivityListener connectivityListener() {

        // create an instance?
        if (mInstance == null) {
            mInstance = new NetworkConnectivityListener();
        }

        return mInstance;
    }

    /**
     * Without an engine context this returns true. Otherwise it returns true only if some network
     * reports CONNECTED; for example, wifi CONNECTING plus mobile DISCONNECTED gives false, unlike
     * the receiver's check.
     */
    public boolean hasConnection() {

        // without a context a connection is assumed
        boolean haveConnection = true;
        Context context = DorviRaEngine.engine().context();

        // do we have a context?
        if (context != null) {

            haveConnection = false;

            // get the connectivity manager
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {

                // get all available networks
                NetworkInfo[] networksInfo = manager.getAllNetworkInfo();

                if (networksInfo != null) {

                    // loop through all networks
                    for (NetworkInfo networkInfo : networksInfo) {

                        // are we connected?
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            haveConnection = true;
                        }
                    }
                }
            }
        }

        return haveConnection;
    }

    /**
     * The flag makes repeated calls register the receiver only once, which keeps registration and
     * unregistration paired.
     */
    public synchronized void startListening() {

        // starting to listen?
        if (mListening == false) {

            // create and register an intent filter
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // register the filter
            DorviRaEngine.engine().context().registerReceiver(mReceiver, intentFilter);

            // reflect that we're listening
            mListening = true;
        }
    }

    public synchronized void stopListening() {

        // stopping listening?
        if (mListening) {
            // Runs only after a matching registerReceiver, because the flag is set only there;
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered.
            DorviRaEngine.engine().context().unregisterReceiver(mReceiver);
            mNetworkInfo = null;
            mOtherNetworkInfo = null;
            mIsFailover = false;
            mReason = null;
            mListening = false;
        }
    }

    public State getState() {
        return mState;
    }

    public NetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }

    public NetworkInfo getOtherNetworkInfo() {
        return mOtherNetworkInfo;
    }

    public boolean isFailover() {
        return mIsFailover;
    }

    public String getReason() {
        return mReason;
    }

    public static interface NetworkListener {

        public void onConnected();
        public void onDisconnected();
    }
}
