/*
 * Reads the chosen PlayerType from the default shared preferences, where it is kept as the
 * constant's name.
 */
package audia.rap.noizy.musk;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's podcast settings, kept in the default shared preferences.
 */
public class PodcastPreferences {

    /**
     * Key under which the PlayerType name is stored.
     */
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    // STREAM when nothing is stored. A stored name that is not a PlayerType makes valueOf throw.
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
