/* Stand-in for Play Games' LeaderboardScore (play-services-games is not served here). */
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRawScore();
}
