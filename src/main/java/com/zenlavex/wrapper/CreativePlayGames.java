/*
 * Handles Play Games sign-in, leaderboards and the player's score through one static
 * GoogleApiClient. init builds the client, registering a fresh instance of this class as both
 * connection listeners. Most other methods dereference activity or mGoogleApiClient, so init must
 * run first. A successful connection reaches onConnected, which starts an asynchronous load of the
 * player's all-time public score into static fields. isScoreLoaded and getScore read those fields.
 * A failed connection reaches onConnectionFailed, which uses the flags to allow only one
 * resolution attempt at a time.
 */
package com.zenlavex.wrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class CreativePlayGames implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static Activity activity = null;
    public static GoogleApiClient mGoogleApiClient;
    /* Request code used to invoke sign in user interactions. */
    public static final int RC_SIGN_IN = 9001;
    /* Request code of the leaderboards screen. */
    public static final int RC_LEADERBOARDS = 9002;
    /* Is there a ConnectionResult resolution in progress? */
    public static boolean mResolvingConnectionFailure = false;
    /* Should the sign-in flow start automatically on the first connection failure? */
    private static boolean mAutoStartSignInFlow = true;
    /* Has the user clicked the sign-in button? */
    public static boolean mSignInClicked = false;
    /**
     * Only the load callback sets this, and nothing here sets it back to false. After the first
     * result arrives, later loads only refresh score.
     */
    private static boolean scoreLoaded = false;
    private static long score = 0;
    private static int failCount = 0;

    public static void init(Activity act) {
        activity = act;
        // This instance keeps no state of its own, because its callback methods act only on the
        // static fields.
        CreativePlayGames cpg = new CreativePlayGames();
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(cpg)
                .addOnConnectionFailedListener(cpg)
                .addApi(Games.API)
                .build();
    }

    public static boolean getSignedInGPGS() {
        if (!mGoogleApiClient.isConnected()) loginGPGS();
        // connect is asynchronous, so a call that has just started login returns false. A later
        // call reports the outcome.
        return mGoogleApiClient.isConnected();
    }

    public static void loginGPGS() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Setting this lets onConnectionFailed start the resolution flow even after
                    // the automatic first attempt has been used.
                    mSignInClicked = true;
                    mGoogleApiClient.connect();
                }
            });
        } catch (Exception ex) {
            System.out.println("Log in failed: " + ex.getMessage() + ".");
        }
    }

    public static void signoutGPGS() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();
                }
            });
        } catch (Exception ex) {
            System.out.println("Log out failed: " + ex.getMessage() + ".");
        }

    }

    public static void getLeaderboardGPGS() {
        PackageManager packageManager = activity.getPackageManager();
        try {
            // Acts as an install check: it throws NameNotFoundException when the Play Games app is
            // absent, which leads to the toast.
            packageManager.getApplicationInfo("com.google.android.play.games", 0);
            if (mGoogleApiClient.isConnected()) activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), RC_LEADERBOARDS);
            // When not connected, this only starts login, unless a connection is already in
            // progress. The caller must ask again once connected to see the screen.
            if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) loginGPGS();
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(activity, "Please Install Google Play Games", Toast.LENGTH_SHORT).show();
        }
    }

    public static void submitScoreGPGS(int score, String id) {
        if (mGoogleApiClient.isConnected()) {
            PackageManager packageManager = activity.getPackageManager();
            try {
                packageManager.getApplicationInfo("com.google.android.play.games", 0);
                // Nothing is sent when the client is disconnected or the Play Games app is
                // missing, and the caller is not told.
                Games.Leaderboards.submitScore(mGoogleApiClient, id, score);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    public static String getPlayerNameGPGS() {
        // An empty name is returned whenever the client is not connected.
        String name = "";
        if (mGoogleApiClient.isConnected()) {
            name = Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName();
        }
        return name;
    }

    public static void loadLeaderboardScore(String LeaderboardID) {
        // The result arrives later through the callback, which overwrites the single shared score
        // whatever leaderboard was asked for.
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(mGoogleApiClient, LeaderboardID,
                LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(@NonNull Leaderboards.LoadPlayerScoreResult result) {
                        // A player with no score on this leaderboard yet loads as 0
                        score = result.getScore() == null ? 0 : result.getScore().getRawScore();
                        scoreLoaded = true;
                    }
                });
    }

    public static boolean isScoreLoaded(String LeaderboardID) {
        // This only starts login; the loaded flag comes from an earlier onConnected load, not from
        // this call.
        if (!mGoogleApiClient.isConnected()) loginGPGS();

        return scoreLoaded;
    }

    public static int getScore(String LeaderboardID) {
        // The argument is unused. The last loaded raw score is narrowed to int, so values above
        // Integer.MAX_VALUE wrap.
        return (int) score;
    }

    /**
     * Returns true only when a resolution activity was launched with requestCode. Showing an error
     * dialog or alert, or retrying connect after a SendIntentException, all return false.
     */
    public static boolean resolveConnectionFailure(Activity activity,
                                                   GoogleApiClient client, ConnectionResult result, int requestCode,
                                                   String fallbackErrorMessage) {

        boolean resolutionStarted = false;

        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                resolutionStarted = true;
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent. Attempt to connect to
                // get an updated ConnectionResult.
                client.connect();
            }
        } else {
            // Not resolvable... so show an error message.
            int errorCode = result.getErrorCode();
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                    activity, requestCode);
            if (dialog != null) {
                dialog.show();
            } else {
                // No built-in dialog: show the fallback error message to the user.
                // This may occur when, for example, the Play Services APK is of an
                // incompatible signing key, meaning it will never connect.
                // If we don't notify the user, auto-sign in might fail silently.
                showAlert(activity, fallbackErrorMessage);
            }
        }

        return resolutionStarted;
    }

    private static void showAlert(Activity activity, String message) {
        (new AlertDialog.Builder(activity)).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        System.out.println("GPGS onConnected");
        // Every successful connection reloads the score for this fixed id string.
        loadLeaderboardScore("YOUR_LEADERBOARD_ID");
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reconnected at once, with no limit on attempts.
        mGoogleApiClient.reconnect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // While one resolution is in progress, later failures are ignored.
        if (!mResolvingConnectionFailure) {
            // If the sign in button was clicked or if auto sign-in is enabled,
            // launch the sign-in flow.
            if (mSignInClicked || mAutoStartSignInFlow) {
                // Clearing both flags means only the first failure starts automatically. After
                // that, a failure starts resolution only after loginGPGS sets mSignInClicked
                // again.
                mAutoStartSignInFlow = false;
                mSignInClicked = false;
                mResolvingConnectionFailure = true;

                // Attempt to resolve the connection failure.
                if (!resolveConnectionFailure(activity, mGoogleApiClient, connectionResult, RC_SIGN_IN, "Connection failed")) {
                    // If nothing was launched, the flag is cleared so the next failure can try
                    // resolution again.
                    mResolvingConnectionFailure = false;
                }
            }
        }
    }
}
