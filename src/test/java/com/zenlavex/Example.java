package com.zenlavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.zenlavex.library.ShadowVmaxInterstitialWrapper;
import com.zenlavex.library.VmaxInterstitialWrapper;
import com.zenlavex.wrapper.CreativeNearby;
import com.zenlavex.wrapper.CreativePlayGames;
import com.zenlavex.wrapper.ShadowCreativeNearby;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's example: does the game's part and no more. A plain Activity stands for the game's,
 * the shadows print each native callback as the game's C++ side would receive it. Run it with
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVmaxInterstitialWrapper.class, ShadowCreativeNearby.class})
public class Example {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void game() {
        NativeCalls.print = true;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // the device has the Play Games app, and its player is signed in to the stand-in
        PackageInfo playGames = new PackageInfo();
        playGames.packageName = "com.google.android.play.games";
        playGames.applicationInfo = new ApplicationInfo();
        shadowOf(game.getPackageManager()).installPackage(playGames);
        Games.setPlayerName("Example Player");

        VmaxInterstitialWrapper.init(game, "ad-spot-id", android.R.drawable.star_big_on, "com.example.othergame");
        CreativeNearby.init(game);
        CreativePlayGames.init(game);

        CreativeNearby.connectGoogleApiClient();
        idle();
        CreativeNearby.createRoom("Example room");
        idle();

        VmaxInterstitialWrapper.showInterstitial();
        System.out.println("started " + shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        CreativePlayGames.getSignedInGPGS();
        idle();
        System.out.println("signed in: " + CreativePlayGames.getSignedInGPGS());
        CreativePlayGames.submitScoreGPGS(1200, "leaderboard-id");
        CreativePlayGames.loadLeaderboardScore("leaderboard-id");
        idle();
        System.out.println("player: " + CreativePlayGames.getPlayerNameGPGS());
        System.out.println("score loaded: " + CreativePlayGames.isScoreLoaded("leaderboard-id")
                + ", score: " + CreativePlayGames.getScore("leaderboard-id"));
    }
}
