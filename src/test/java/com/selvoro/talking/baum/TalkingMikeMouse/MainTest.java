/*
 * Robolectric tests that drive Main through an ActivityController, letting real time pass with
 * Screens.pass and checking the frame shown, sounds played, vibrations, stored preferences and
 * started intents. Screens.Voice feeds the recorder and Screens.Speaker counts what reaches the
 * AudioTrack; the ShortWritingAudioTrack shadow in @Config lets short writes reach that listener.
 * Private fields are read by reflection to check that the recorder and the track get released.
 * Tests build Voice and Speaker before starting the screen, and the @After method stops the
 * controller.
 */
package com.selvoro.talking.baum.TalkingMikeMouse;

import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.drawable;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.frame;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.pass;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.played;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.preferences;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.started;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.ShortWritingAudioTrack.class)
public class MainTest {
    
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh controller and screen.
     */
    private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
    
    // Ends the screen's timers and recording thread, which would run on into the next test.
    @After
    public void stop() {
        controller.stop();
    }
    
    private Main start() {
        // setup runs the activity through create, start, resume and becoming visible, so the
        // screen's timers and listening begin here.
        return controller.setup().get();
    }
    
    private long[] vibration(Main main) {
        // The shadow keeps the last pattern passed to vibrate, or null if vibrate was never
        // called.
        return shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }
    
    private int musicVolume(Main main) {
        return ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
    @Test
    public void startShowsIdlePoseStoresDefaultsAndRaisesVolume() {
        final Main main = start();
        assertEquals("a0_0", frame(main));
        assertEquals("-1", preferences().getString("VoiceSensity", null));
        assertEquals("4", preferences().getString("VoiceListen", null));
        // A default opposite to the expected value makes the check fail if the key was never
        // written.
        assertTrue(preferences().getBoolean("AdInternShow", false));
        assertTrue(preferences().getBoolean("VibrationSet", false));
        // With the volume left on automatic, the music stream is expected at 80% of its maximum of
        // 15: 15 * 80 / 100 = 12 in integer arithmetic.
        assertEquals(15 * 80 / 100, musicVolume(main));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
    
    @Test
    public void listensAndRepeatsTheTakeHigherWithoutItsQuietTail() throws Exception {
        // Reads get the full requested size and stay held after the loud ones, so listening goes
        // on until quiet() is called.
        final Screens.Voice voice = new Screens.Voice(0, true);
        final Screens.Speaker speaker = new Screens.Speaker();
        final Main main = start();
        // Within 1.1 s the two loud reads have come, so the screen shows its listening view and
        // a2_ frames.
        pass(1100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ImageViewMainTalk).getVisibility());
        assertTrue(frame(main).startsWith("a2_"));
        
        voice.quiet();
        pass(800);
        assertTrue(frame(main).startsWith("a1_"));
        // Playback at 11025 Hz of a take recorded at 8000 Hz is what makes it sound higher.
        assertEquals(11025, speaker.track.getSampleRate());
        // Two loud buffers and five quiet ones, less the two buffers of the trimmed tail.
        final int buffer = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The factor 2 turns 16-bit samples into the bytes the Speaker counts, each read being
        // buffer samples long: 5 * buffer * 2.
        assertEquals(5 * buffer * 2, speaker.bytes);
        // Kept so the test can check later that the next listening cycle released it.
        final AudioRecord firstRecorder = ReflectionHelpers.getField(main, "audioRecord");
        final AudioTrack firstTrack = speaker.track;
        
        // Delivers an event to the track by reflection through the static method the native layer
        // calls; after it the screen is expected back on idle frames.
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<AudioTrack>(speaker.track)), ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        pass(500);
        assertTrue(frame(main).startsWith("a0_"));
        // The next listening cycle and the next playback each release the one they replace.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, firstRecorder.getState());
        main.playAudioRecording(true);
        // Gives the new playback time to create and write a track, so speaker.track then points at
        // the new one.
        pass(300);
        assertTrue(speaker.track != firstTrack);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, firstTrack.getState());
    }
    
    @Test
    public void takeShorterThanTheTrimKeepsAllItsSamples() throws Exception {
        // Reads of 100 samples keep the whole take shorter than what the tail trim would remove,
        // so every sample is expected at the speaker.
        new Screens.Voice(100, false);
        final Screens.Speaker speaker = new Screens.Speaker();
        start();
        // 1.3 s covers the loud reads, the quiet reads that end the take, and the playback.
        pass(1300);
        // Two loud reads and five quiet ones of 100 samples.
        assertEquals(700 * 2, speaker.bytes);
    }
    
    @Test
    public void idleBreakPlaysAnIdleAnimation() throws Exception {
        final Main main = start();
        // Counting over every idle slot accepts whichever one the break picks, and a count of one
        // checks that exactly one break ran in 6.5 s.
        pass(6500);
        int breaks = 0;
        for (final int slot : Options.ANIMATION_IDLE) {
            breaks += played(main, slot) ? 1 : 0;
        }
        assertEquals(1, breaks);
    }
    
    @Test
    public void touchAreaPlaysItsAnimationSoundAndVibration() throws Exception {
        final Main main = start();
        touch(main.findViewById(R.id.ViewMainTouch1));
        pass(200);
        assertTrue(played(main, 17));
        // Slot 17's pattern is played once, so the shadow's last pattern equals that slot's entry.
        assertArrayEquals(Options.VIBRATOR_POOL[17], vibration(main));
        pass(600);
        // 600 ms more lets the touch animation end and the screen return to idle frames.
        assertTrue(frame(main).startsWith("a0_"));
    }
    
    @Test
    public void touchIconPlaysItsSlotWithoutVibrationWhenItIsOff() throws Exception {
        // Written before start because the screen reads the flag when it starts.
        preferences().edit().putBoolean("VibrationSet", false).commit();
        final Main main = start();
        main.findViewById(R.id.ImageViewMainTouchIcon1).performClick();
        pass(200);
        assertTrue(played(main, 6));
        // Null means vibrate was never called for the icon's slot.
        assertNull(vibration(main));
    }
    
    @Test
    public void pianoShowsKeysThatPlayNotesAndHides() throws Exception {
        final Main main = start();
        final View piano = main.findViewById(R.id.ImageViewMainPiano);
        piano.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayoutMainPiano).getVisibility());
        assertEquals("icon_piano_off", drawable(main.findViewById(R.id.ImageViewMainPiano)));
        
        // The key ViewMainPiano2_24 plays slot 31, one of the piano slots whose vibration is a
        // short tick.
        touch(main.findViewById(R.id.ViewMainPiano2_24));
        pass(200);
        assertTrue(played(main, 31));
        pass(600);
        assertTrue(frame(main).startsWith("a0_"));
        
        piano.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayoutMainPiano).getVisibility());
        assertEquals("icon_piano_on", drawable(main.findViewById(R.id.ImageViewMainPiano)));
    }
    
    @Test
    public void preferencesOpenButNotOverThePianoAndTheirVolumeAppliesAtNextStart() {
        final Main main = start();
        main.findViewById(R.id.ImageViewMainPiano).performClick();
        main.findViewById(R.id.ImageViewMainPreferences).performClick();
        // Null means the preferences button started nothing while the piano was shown.
        assertNull(started());
        main.findViewById(R.id.ImageViewMainPiano).performClick();
        main.findViewById(R.id.ImageViewMainPreferences).performClick();
        assertEquals(UserPreferences.class.getName(), started().getComponent().getClassName());
        
        // A separate preferences screen is built so its volume list can be checked against the
        // shadow's maximum of 15.
        final UserPreferences userPreferences = Robolectric.buildActivity(UserPreferences.class).setup().get();
        final ListPreference volume = (ListPreference) userPreferences.findPreference("Volume");
        assertEquals("-1", volume.getEntryValues()[0]);
        // Entry i + 1 holds level i, so entry 16 holds level 15, the maximum.
        assertEquals("15", volume.getEntryValues()[16]);
        volume.setValue("5");
        // setValue stores "5" in the shared file, and a new Main reads it at start and sets the
        // stream to 5.
        assertEquals(5, musicVolume(Robolectric.buildActivity(Main.class).setup().get()));
    }
    
    @Test
    public void gameHubOpensHubWhichOpensTheGameTapped() {
        final Main main = start();
        main.findViewById(R.id.ImageViewMainGameHub).performClick();
        assertEquals(Hub.class.getName(), started().getComponent().getClassName());
        
        final Hub hub = Robolectric.buildActivity(Hub.class).setup().get();
        assertEquals(Options.AD_INTERN_TITLE.length, hub.getListView().getCount());
        // Position 1 reaches onListItemClick, which opens AD_INTERN_LINK[1].
        hub.getListView().performItemClick(null, 1, 1);
        final Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Options.AD_INTERN_LINK[1], intent.getDataString());
    }
    
    @Test
    public void moreAppsOpensAppList() {
        start().findViewById(R.id.ImageViewMainAppList).performClick();
        final Intent intent = started();
        assertEquals("com.selvoro.marketing.AppList", intent.getComponent().getClassName());
        assertEquals("Talking", intent.getStringExtra("CallBy"));
    }
    
    @Test
    public void gameOfferShowsAGameThatATapOpensUntilStop() throws Exception {
        final Main main = start();
        // The offer's first step runs without delay; 100 ms lets its post reach the view.
        pass(100);
        final View offer = main.findViewById(R.id.ImageViewMainGameOffer);
        assertEquals(View.VISIBLE, offer.getVisibility());
        // Entry 0 is shown because entry 1's link ends with this app's package name and is
        // skipped.
        assertEquals("offer_adfree", drawable(main.findViewById(R.id.ImageViewMainGameOffer)));
        offer.performClick();
        assertEquals(Options.AD_INTERN_LINK[0], started().getDataString());
        // Stopping the screen stops the offer, which hides its view.
        controller.stop();
        assertEquals(View.GONE, offer.getVisibility());
    }
    
    @Test
    public void stopReleasesRecorderAndTrackAndEndsTimers() throws Exception {
        new Screens.Voice(100, false);
        final Main main = start();
        // 1.3 s is enough for a take and its playback, so both a recorder and a track exist when
        // stopping.
        pass(1300);
        controller.stop();
        final AudioRecord audioRecord = ReflectionHelpers.getField(main, "audioRecord");
        final AudioTrack audioTrack = ReflectionHelpers.getField(main, "audioTrack");
        assertEquals(AudioRecord.STATE_UNINITIALIZED, audioRecord.getState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, audioTrack.getState());
        final Object shown = main.<ImageView>findViewById(R.id.ImageViewMainAnimation).getDrawable();
        // An unchanged drawable after 700 ms shows that no animation timer is still moving frames.
        pass(700);
        assertTrue(shown == main.<ImageView>findViewById(R.id.ImageViewMainAnimation).getDrawable());
    }
}
