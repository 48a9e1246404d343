/*
 * Base service that tracks network connectivity for its subclasses. On creation it sets a static
 * interrupted flag from the current connection state, then starts the shared connectivity listener
 * and registers itself with it. The listener's callbacks flip that flag until onDestroy
 * unregisters. Both flags are static, so every running subclass instance reads the same values.
 */
package com.dorvira.model.io;

import android.app.Service;

import com.dorvira.android.io.NetworkConnectivityListener;

public abstract class DorviRaService extends Service implements NetworkConnectivityListener.NetworkListener {

    protected Object mConnectionSyncObject = new Object();

    private static volatile boolean mInterrupted = false;

    private static volatile boolean mWasInterrupted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mInterrupted = !NetworkConnectivityListener.connectivityListener().hasConnection();
        NetworkConnectivityListener.connectivityListener().startListening();
        NetworkConnectivityListener.connectivityListener().registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkConnectivityListener.connectivityListener().unregisterListener(this);
        NetworkConnectivityListener.connectivityListener().stopListening();
    }

    @Override
    public void onConnected() {
        synchronized (mConnectionSyncObject){
            if(mInterrupted){
                mInterrupted = false;
            }
            // Set on each reconnect and cleared on each disconnect, so it shows whether the latest
            // transition was a reconnect.
            mWasInterrupted = true;
        }

    }

    @Override
    public void onDisconnected() {
        synchronized (mConnectionSyncObject){
            if(!mInterrupted){
                mInterrupted = true;
            }
            mWasInterrupted = false;
        }
    }

    protected static boolean interrupted() {
        return mInterrupted;
    }

    protected static boolean wasInterrupted(){
        return mWasInterrupted;
    }
}
