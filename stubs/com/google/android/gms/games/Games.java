/*
 * Stand-in for Google Play Games services (play-services-games is not served here), a sign-in
 * service: the signed-in player's name is a setting that a test sets with setPlayerName; scores
 * are kept in memory per leaderboard, the player's score being the best submitted. Results come
 * on the main looper.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final Api<Void> API = new Api<>("Games.API");

    /** The action of the intent that stands for the screen listing all leaderboards. */
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private static String playerName;
    private static final Map<String, Long> bestScores = new HashMap<>();

    /** Test setting: the display name of the signed-in player. */
    public static void setPlayerName(String name) {
        playerName = name;
    }

    private Games() {
    }

    public static final Players Players = new Players() {
        @Override
        public Player getCurrentPlayer(GoogleApiClient client) {
            return new Player() {
                @Override
                public String getDisplayName() {
                    return playerName;
                }
            };
        }
    };

    public static final Leaderboards Leaderboards = new Leaderboards() {
        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW_LEADERBOARDS);
        }

        @Override
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            synchronized (bestScores) {
                Long best = bestScores.get(leaderboardId);
                if (best == null || score > best) {
                    bestScores.put(leaderboardId, score);
                }
            }
        }

        @Override
        public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
                String leaderboardId, int span, int leaderboardCollection) {
            final Long best;
            synchronized (bestScores) {
                best = bestScores.get(leaderboardId);
            }
            return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
                @Override
                public LeaderboardScore getScore() {
                    return best == null ? null : new LeaderboardScore() {
                        @Override
                        public long getRawScore() {
                            return best;
                        }
                    };
                }

                @Override
                public Status getStatus() {
                    return new Status(0);
                }
            });
        }
    };
}
