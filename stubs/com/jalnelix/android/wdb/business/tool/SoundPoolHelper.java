// Stands in for the company app-sound helper (SoundPoolHelper).
package com.jalnelix.android.wdb.business.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The "can play sound" switch is kept in SharedPreferences. Playing is a plain stand-in: a sound
 * that may play (switch on, or forced) is recorded in the played list instead of reaching a speaker.
 */
public class SoundPoolHelper {
    private static final String PREFS = "wdb_sound_pool";
    private static final String KEY = "can_play_sound";
    private static final SoundPoolHelper INSTANCE = new SoundPoolHelper();

    /** Sounds played, in order. */
    public final List<VDSoundEnum> played = new ArrayList<>();

    public enum VDSoundEnum {
        MESSAGE, REFRESH, SUCCESS
    }

    public static SoundPoolHelper getInstance() {
        return INSTANCE;
    }

    public void play(Context context, VDSoundEnum sound, boolean force) {
        if (force || loadCanPlaySoundSwitch()) {
            played.add(sound);
        }
    }

    public void syncCanPlaySoundSwitch(boolean canPlay) {
        prefs().edit().putBoolean(KEY, canPlay).apply();
    }

    public boolean loadCanPlaySoundSwitch() {
        return prefs().getBoolean(KEY, true);
    }

    private SharedPreferences prefs() {
        return AppUtil.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
