/*
 * Builds one application-wide ApiClient with ServiceApi.API when the process starts and connects
 * it at once, so other code can reach it through getInstance().getApiClient() without its own
 * setup. The application registers itself as both connection listener and failure listener, and
 * those callbacks only log the outcome.
 */
package com.rallarex;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import unnamed.ApiClient;
import unnamed.ServiceApi;

public class KairosApp extends Application implements ApiClient.ConnectionCallbacks, ApiClient.OnConnectionFailedListener {

    /**
     * Set in onCreate; getInstance returns null until the framework has created this Application.
     */
    private static KairosApp instance;
    private ApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        apiClient = new ApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(ServiceApi.API)
                .build();
        apiClient.connect();
    }

    public static KairosApp getInstance() {
        return instance;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("KairosApp", "GoogleApiClient connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("KairosApp", "GoogleApiClient connected suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("KairosApp", "GoogleApiClient connected failed");
        if (connectionResult.hasResolution())
            Log.d("KairosApp", "Is resoluble");

    }
}
