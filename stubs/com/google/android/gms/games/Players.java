/* Stand-in for Play Games' Players (play-services-games is not served here). */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    Player getCurrentPlayer(GoogleApiClient client);
}
