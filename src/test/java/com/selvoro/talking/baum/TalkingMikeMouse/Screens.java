/*
 * Static helpers for the screen tests, working through Robolectric shadows and reflection. pass
 * sleeps real time and idles the main looper, so both real Timer threads and posted work get to
 * run; drawable and frame map a shown drawable back to its resource entry name; played asks the
 * screen's SoundPool shadow about raw resource "a" + slot. Voice and Speaker register themselves
 * with the audio shadows when built, and ShortWritingAudioTrack has to be listed in a test's
 * @Config shadows to take effect.
 */
package com.selvoro.talking.baum.TalkingMikeMouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// What the screen tests share: real time for the screens' timers, touches, the frame shown, and
// a voice for the microphone and an ear on the speaker.
final class Screens {
    
    // Lets the main looper run for the time given, as the screen's own thread would.
    static void pass(long millis) throws InterruptedException {
        // Steps of 50 ms round the time up: pass(120) sleeps three times, 150 ms in all.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            // Idling after each sleep runs whatever the screen's threads posted during it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
    
    static void touch(View view) {
        // Only a down event at (0, 0) is sent, with no up, so only handlers that act on the down
        // react.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }
    
    static String drawable(ImageView imageView) {
        final Drawable drawable = imageView.getDrawable();
        // The shadow records the resource a drawable was created from, and gives 0 or less when it
        // was made some other way.
        int id = shadowOf(drawable).getCreatedFromResId();
        if (id <= 0) {
            // A drawable not made from a resource is taken to be a BitmapDrawable, whose bitmap's
            // shadow knows the resource.
            id = shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromResId();
        }
        return imageView.getResources().getResourceEntryName(id);
    }
    
    static String frame(Activity activity) {
        return drawable((ImageView) activity.findViewById(R.id.ImageViewMainAnimation));
    }
    
    static boolean played(Activity activity, int slot) {
        final SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        // The private field soundPool is read by name; slot 17 maps to the raw resource a17.
        return shadowOf(soundPool).wasResourcePlayed(activity.getResources().getIdentifier("a" + slot, "raw", activity.getPackageName()));
    }
    
    static SharedPreferences preferences() {
        // The file name is the package plus "_preferences", the one the screens and
        // UserPreferences use; mode 0 is private.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.selvoro.talking.baum.TalkingMikeMouse_preferences", 0);
    }
    
    static Intent started() {
        // Each call takes the next started intent off the shadow's queue, or gives null when none
        // is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
    
    // After the read the recorder skips, two loud reads, then quiet ones; held back until
    // quiet() when held. Reads give as many samples as asked, or samplesPerRead.
    static final class Voice implements ShadowAudioRecord.AudioRecordSource {
        
        private final int samplesPerRead;
        private final CountDownLatch held;
        private int reads;
        
        Voice(int samplesPerRead, boolean held) {
            this.samplesPerRead = samplesPerRead;
            // A count of 0 when not held makes every await return at once.
            this.held = new CountDownLatch(held ? 1 : 0);
            ShadowAudioRecord.setSource(this);
        }
        
        void quiet() {
            held.countDown();
        }
        
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // samplesPerRead of 0 or less means filling the whole size asked for.
            final int samples = samplesPerRead > 0 ? samplesPerRead : size;
            try {
                // reads counts from 1: read 1 is the one the recorder skips, reads 2 and 3 are
                // loud, and only read 4 on waits, up to 10 s, for quiet().
                if (++reads > 3) {
                    held.await(10, TimeUnit.SECONDS);
                }
                // The short sleep keeps the recording thread from spinning through reads.
                Thread.sleep(2);
            } catch (final InterruptedException e) {}
            // 20000 makes reads 2 and 3 loud; every other read is silence.
            Arrays.fill(data, offset, offset + samples, reads == 2 || reads == 3 ? (short) 20000 : 0);
            return samples;
        }
    }
    
    // Hears what the app writes to its AudioTrack.
    static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        
        /**
         * Volatile because the audio thread writes these and the test thread reads them.
         */
        volatile AudioTrack track;
        volatile int bytes;
        
        Speaker() {
            ShadowAudioTrack.addAudioDataListener(this);
        }
        
        @Override
        public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, android.media.AudioFormat format) {
            track = audioTrack;
            bytes += audioData.length;
        }
    }
    
    // Robolectric 4.18.1 drops AudioTrack.write(short[]); this hands the shorts to its byte path.
    @Implements(AudioTrack.class)
    public static class ShortWritingAudioTrack extends ShadowAudioTrack {
        
        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            // Two bytes per short, in native order, as a 16-bit PCM write expects.
            final ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.nativeOrder());
            bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
            // The byte path's count is halved back to shorts: 100 shorts go in as 200 bytes and
            // 200 / 2 = 100 is returned.
            return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2;
        }
    }
}
