/*
 * Stand-in for BaseGameActivity, the sign-in helper of Google's Play Games samples (BaseGameUtils,
 * not served by any registry): a support FragmentActivity with a GoogleApiClient stand-in. The
 * local player signs in when the player asks and out on signOut; once the activity starts, the
 * helper reports the sign-in state through onSignInSucceeded or onSignInFailed, as the real one does.
 */
package com.google.example.games.basegameutils;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends FragmentActivity {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GoogleApiClient mClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = new GoogleApiClient();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHandler.post(this::reportSignInState);
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    protected boolean isSignedIn() {
        return mClient.isConnected();
    }

    protected void beginUserInitiatedSignIn() {
        mClient.connect();
        mHandler.post(this::reportSignInState);
    }

    protected void signOut() {
        mClient.disconnect();
    }

    protected String getInvitationId() {
        return mClient.getConnectionInvitationId();
    }

    protected void showAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
    }

    private void reportSignInState() {
        if (isSignedIn()) {
            onSignInSucceeded();
        } else {
            onSignInFailed();
        }
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();
}
