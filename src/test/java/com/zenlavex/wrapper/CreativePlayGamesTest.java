/*
 * Checks CreativePlayGames sign-in, leaderboards, scores and failure handling against a plain
 * Activity. setUp resets static fields that persist between tests, the private ones by reflection,
 * and inits with a connection that succeeds. Idling the main looper delivers the connection
 * callbacks. installPlayGames adds the Play Games package to the package manager, which the
 * leaderboard and score calls check for.
 */
package com.zenlavex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CreativePlayGamesTest {
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleApiClient.setConnectionErrorCode(ConnectionResult.SUCCESS);
        // Both fields are private. Auto sign-in on and no score loaded is the state each test
        // starts from.
        ReflectionHelpers.setStaticField(CreativePlayGames.class, "mAutoStartSignInFlow", true);
        ReflectionHelpers.setStaticField(CreativePlayGames.class, "scoreLoaded", false);
        CreativePlayGames.mResolvingConnectionFailure = false;
        CreativePlayGames.mSignInClicked = false;
        CreativePlayGames.init(game);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() {
        CreativePlayGames.loginGPGS();
        idle();
    }

    private void installPlayGames() {
        PackageInfo playGames = new PackageInfo();
        playGames.packageName = "com.google.android.play.games";
        playGames.applicationInfo = new ApplicationInfo();
        playGames.applicationInfo.packageName = playGames.packageName;
        shadowOf(game.getPackageManager()).installPackage(playGames);
    }

    @Test
    public void signsInOnASecondAskAndOut() {
        // The first query returns false but starts a connect; after the idle, the same query
        // returns true.
        assertFalse(CreativePlayGames.getSignedInGPGS());
        idle();
        assertTrue(CreativePlayGames.getSignedInGPGS());

        CreativePlayGames.signoutGPGS();
        // Signing out disconnects at once, with no idle needed.
        assertFalse(CreativePlayGames.mGoogleApiClient.isConnected());
    }

    @Test
    public void suspendedConnectionReconnects() {
        signIn();

        new CreativePlayGames().onConnectionSuspended(1);
        assertFalse(CreativePlayGames.mGoogleApiClient.isConnected());
        // A suspension disconnects at once; the reconnect completes on the next idle.
        idle();

        assertTrue(CreativePlayGames.mGoogleApiClient.isConnected());
    }

    @Test
    public void leaderboardsOpenWhenSignedInAndNeedThePlayGamesApp() {
        CreativePlayGames.getLeaderboardGPGS();
        // Without the Play Games package, a toast is shown and no screen is started.
        assertEquals("Please Install Google Play Games", ShadowToast.getTextOfLatestToast());

        installPlayGames();
        signIn();
        CreativePlayGames.getLeaderboardGPGS();

        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Games.ACTION_SHOW_LEADERBOARDS, screen.intent.getAction());
        // The screen is started for a result with RC_LEADERBOARDS, so its return can be matched.
        assertEquals(CreativePlayGames.RC_LEADERBOARDS, screen.requestCode);
    }

    @Test
    public void bestSubmittedScoreIsLoaded() {
        installPlayGames();
        signIn();
        // onConnected loads a leaderboard on which the player has no score yet
        assertTrue(CreativePlayGames.isScoreLoaded("none"));
        // A loaded board with no score for the player reads 0.
        assertEquals(0, CreativePlayGames.getScore("none"));

        CreativePlayGames.submitScoreGPGS(500, "board");
        CreativePlayGames.submitScoreGPGS(300, "board");
        CreativePlayGames.loadLeaderboardScore("board");
        idle();

        // The loaded score is the best submitted, 500, not the later 300.
        assertEquals(500, CreativePlayGames.getScore("board"));
    }

    @Test
    public void scoreIsNotSubmittedWithoutThePlayGamesApp() {
        signIn();

        CreativePlayGames.submitScoreGPGS(700, "other board");
        CreativePlayGames.loadLeaderboardScore("other board");
        idle();

        // Without the Play Games package the submit does not reach the board, so the score read
        // back stays 0.
        assertEquals(0, CreativePlayGames.getScore("other board"));
    }

    @Test
    public void playerNameIsTheSignedInPlayers() {
        Games.setPlayerName("Ada");
        // Before sign-in there is no player, so the name is empty rather than null.
        assertEquals("", CreativePlayGames.getPlayerNameGPGS());

        signIn();

        assertEquals("Ada", CreativePlayGames.getPlayerNameGPGS());
    }

    @Test
    public void failedSignInStartsOneResolution() {
        GoogleApiClient.setConnectionErrorCode(ConnectionResult.SIGN_IN_REQUIRED);

        signIn();
        // SIGN_IN_REQUIRED has a resolution, so a sign-in activity is started for RC_SIGN_IN and
        // the resolving flag is set.
        assertEquals(CreativePlayGames.RC_SIGN_IN, shadowOf(game).getNextStartedActivityForResult().requestCode);
        assertTrue(CreativePlayGames.mResolvingConnectionFailure);

        signIn();
        // While that flag is set, a second failure starts nothing.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void unresolvableSignInShowsTheErrorDialogElseAnAlert() {
        GoogleApiClient.setConnectionErrorCode(ConnectionResult.SERVICE_MISSING);
        signIn();
        // SERVICE_MISSING gets Play services' own error dialog, and the resolving flag stays
        // clear.
        assertEquals("Get Google Play services", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(CreativePlayGames.mResolvingConnectionFailure);

        GoogleApiClient.setConnectionErrorCode(13);
        signIn();
        // Error code 13 gets no such dialog, so a generic alert reports the failure.
        assertEquals("Connection failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
