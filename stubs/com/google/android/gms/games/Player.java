/* Stand-in for Play Games' Player (play-services-games is not served here). */
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();
}
