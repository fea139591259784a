/* Stand-in for Play Games' Leaderboards (play-services-games is not served here). */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Only three calls are declared here. The real interface has more, such as loadTopScores.
 */
public interface Leaderboards {
    interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }

    Intent getAllLeaderboardsIntent(GoogleApiClient client);

    void submitScore(GoogleApiClient client, String leaderboardId, long score);

    PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection);
}
