package com.selvoro.talking.baum.TalkingMikeMouse;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

// Edits the preferences Main reads at its start, in the same file <package>_preferences: Volume,
// VoiceSensity and VoiceListen as strings of numbers, AdInternShow and VibrationSet as booleans.
@SuppressWarnings("deprecation")
public class UserPreferences extends PreferenceActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // Volume choices are automatic (-1), then each level of the music stream.
        final int volumeMax = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final String[] entries = new String[volumeMax + 2];
        final String[] values = new String[volumeMax + 2];
        entries[0] = getString(R.string.preferences_auto);
        values[0] = "-1";
        for (int i = 0; i <= volumeMax; i++) {
            entries[i + 1] = String.valueOf(i);
            values[i + 1] = String.valueOf(i);
        }
        final ListPreference volume = (ListPreference) findPreference(Main.PREFERENCES_VOLUME);
        volume.setEntries(entries);
        volume.setEntryValues(values);
    }
}
