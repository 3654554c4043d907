/*
 * Runs a talking-character screen: it loops frame animations, listens on the microphone at 8000
 * Hz, and plays any captured speech back through an AudioTrack at 11025 Hz, so it comes out faster
 * and higher. Touch areas and piano keys start numbered animations with SoundPool sounds, and a
 * 150 ms timer started in onStart drives the idle cycle. The status field ties the parts together:
 * it is written by the UI thread, the recording thread and the AudioTrack marker callback, and
 * each part reads it to decide whether to listen, record, play or animate. onCreate must build the
 * frame and sound tables before onStart starts the timer, and onStop cancels the timers and
 * releases the audio objects.
 */
package com.selvoro.talking.baum.TalkingMikeMouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.AppList;
import com.selvoro.marketing.AppSpot;
import com.selvoro.marketing.VideoSpot;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The unchecked warning comes from casting ArrayList.clone() results to ArrayList<Short> in the
 * recording and playback code.
 */
@SuppressWarnings({ "unchecked", "unused" })
public class Main extends Activity {
    
    // Sample format for AudioRecord; with 16-bit PCM each sample is one short in the read buffer.
    public static final int         AUDIO_ENCODING                 = AudioFormat.ENCODING_PCM_16BIT;
    public static final int         CHANNEL_CONFIGURATION          = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static final int         AMPLITUDE_MAXIMUM              = 28000;
    // Voice threshold used when the stored sensitivity is AMPLITUDE_DEFAULT and the launching
    // intent carries no "auto" extra.
    private static final int        AMPLITUDE_MEDIUM               = 10000;
    public static final int         AMPLITUDE_VERY_QUIET           = 2500;
    // Cap on samples kept in one recording; at 8000 samples per second, 200000 samples is 25
    // seconds of input.
    private static final int        AUDIO_BUFFER_END               = 200000;
    // One entry is picked at random and added to the current time to set lastAnimationBreak, so
    // the next idle animation comes 4.5 to 6 seconds later.
    private static final long[]     ANIMATION_DELAY                = { 4500, 5000, 5500, 6000 };
    private static final int        ANIMATION_STARTUP_WAIT         = 500;
    // Period in ms of both the idle ticker and the frame timer, about 6.7 frames per second.
    private static final int        ANIMATION_INTERVAL             = 150;
    // Default for amplitudeChecks, the number of read blocks of quiet that end a recording.
    private static final int        AMPLITUDE_CHECKS               = 4;
    // Sentinel in the sensitivity preference meaning the threshold is taken from the intent extra
    // in onStart.
    private static final int        AMPLITUDE_DEFAULT              = -1;
    // PLAYING and ANIMATION make the recording thread drop input; IDLE and ANIMATION_IDLE are the
    // only states in which the idle ticker acts.
    private static final int        STATUS_PLAYING                 = 0;
    private static final int        STATUS_ANIMATION               = 1;
    private static final int        STATUS_RECORDING               = 2;
    private static final int        STATUS_IDLE                    = 3;
    private static final int        STATUS_ANIMATION_IDLE          = 4;
    // Volume, sensitivity and listen length are stored as strings and parsed with Integer.valueOf.
    public static final String      PREFERENCES_VOLUME             = "Volume";
    private static final String     PREFERENCES_VOICE_SENSITY      = "VoiceSensity";
    private static final String     PREFERENCES_VOICE_LISTEN       = "VoiceListen";
    private static final String     PREFERENCES_ADINTERN_SHOW      = "AdInternShow";
    private static final String     PREFERENCES_VIBRATION_SET      = "VibrationSet";
    public static final String      INTENT_EXTRA_AUTO              = "auto";
    
    private Ad                      ad;
    private AppSpot                 appSpot;
    private GameOffer               gameOffer;
    private VideoSpot               videoSpot;
    private SoundPool               soundPool;
    // Slot 0 holds the idle ticker from onStart and slot 3 the frame timer of the running
    // animation; onStop cancels each non-null slot.
    private Timer[]                 timer                          = new Timer[4];
    private Vibrator                vibrator;
    // Indexed by animation number 0 to 31: the SoundPool sample id, or -1 when no raw resource "a"
    // plus that number exists.
    private final ArrayList<Integer> soundFile                      = new ArrayList<Integer>();
    // Raw resource ids e0, e1 and so on up to the first gap, used only by animation -9.
    private final ArrayList<Integer> soundFileExtended              = new ArrayList<Integer>();
    // Last SoundPool stream started, stopped by stopAnimation and when a touch animation ends.
    private int                     streamId                       = 0;
    
    // Comes from AudioRecord.getMinBufferSize, which is a byte count, but it is also used as the
    // short count of the read buffer and as the trim length.
    private int                     buffersizebytes;
    private int                     amplitudeLimit;
    // Multiplied by the samples returned per read to give the run of quiet samples that ends a
    // recording.
    private int                     amplitudeChecks;
    // True from startAudioRecording until the end-of-recording post or stopRecording, so
    // playAnimation(0) does not start a second recorder.
    private boolean                 liveRecording;
    // Loop condition of the recording thread; clearing it lets the thread exit after its current
    // read.
    private boolean                 isRecording;
    // Set by stopRecording so the end-of-recording post skips playback.
    private boolean                 killRecording;
    // Checked by the playback thread before it starts the animation and the AudioTrack.
    private boolean                 killPlaying;
    // Consecutive samples below amplitudeLimit since the last loud one.
    private int                     modeQuietCount;
    private MediaPlayer             mediaPlayer;
    private AudioRecord             audioRecord;
    private AudioTrack              audioTrack;
    private ArrayList<Short>        bufferRecorded                 = new ArrayList<Short>();
    // Copy of the most recent recording, replayed at random by idle animations.
    private ArrayList<Short>        lastBufferRecorded             = new ArrayList<Short>();
    // One list per animation 0 to 31 of drawable ids a{i}_0, a{i}_1 and so on up to the first gap.
    private ArrayList<ArrayList<Integer>> animationPool                  = new ArrayList<ArrayList<Integer>>();
    private ImageView[]             imageViewTouchIcon             = new ImageView[5];
    private ImageView               imageViewAnimation;
    private ImageView               imageViewTalk;
    private ImageView               imageViewPiano;
    private LinearLayout            linearLayoutPiano;
    // True while the piano layout is shown; the preferences button does nothing then.
    private boolean                 isPianoAvailable               = false;
    private Animation[]             animationPiano                 = new Animation[2];
    private SharedPreferences       preferences;
    
    private ArrayList<View>         viewTouch                      = new ArrayList<View>();
    private View                    viewPiano[]                    = new View[20];
    
    // Frames are decoded unscaled in RGB_565, which takes 2 bytes per pixel instead of 4 for
    // ARGB_8888.
    private BitmapFactory.Options   bitmapFactoryOptions;
    private int                     status;
    // Index of the running animation, checked when its last frame is reached.
    private int                     animationShow;
    // Next frame to draw; setting it past the frame count forces the end-of-sequence branch on the
    // next tick.
    private int                     animationShowPosition;
    // Time in ms after which the idle ticker starts a random idle animation.
    private long                    lastAnimationBreak;
    // Cleared when a touch animation ends, so the frame runnable stops drawing.
    private boolean                 animationRun;
    private boolean                 adInternShow;
    private boolean                 setVibration;
    
    // Each icon tap first stops sound, vibration, the frame timer, playback and recording, so the
    // new animation does not overlap old audio.
    final class MyOnClickListener implements OnClickListener {
        
        @Override
        public void onClick(View v) {
            
            stopAnimation();
            stopPlaying();
            stopRecording();
            
            switch (v.getId()) {
                case R.id.ImageViewMainTouchIcon1:
                    playAnimation(6);
                    break;
                case R.id.ImageViewMainTouchIcon2:
                    playAnimation(13);
                    break;
                case R.id.ImageViewMainTouchIcon3:
                    playAnimation(15);
                    break;
                case R.id.ImageViewMainTouchIcon4:
                    playAnimation(4);
                    break;
                case R.id.ImageViewMainTouchIcon5:
                    playAnimation(3);
                    break;
            }
        }
    }
    
    /*
     * ***************************************************************************************
     * onCreate etc.
     * ***************************************************************************************
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // getIdentifier returns 0 for a missing name, so touch views are collected from
        // ViewMainTouch1 upward until the first gap.
        for (int i = 1; i < 99; i++) {
            final int viewId = getResources().getIdentifier("ViewMainTouch" + i, "id", getPackageName());
            if (viewId > 0) {
                viewTouch.add(findViewById(viewId));
            } else {
                break;
            }
        }
        
        imageViewTouchIcon[0] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon1);
        imageViewTouchIcon[1] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon2);
        imageViewTouchIcon[2] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon3);
        imageViewTouchIcon[3] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon4);
        imageViewTouchIcon[4] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon5);
        imageViewAnimation = (ImageView) findViewById(R.id.ImageViewMainAnimation);
        imageViewTalk = (ImageView) findViewById(R.id.ImageViewMainTalk);
        imageViewPiano = (ImageView) findViewById(R.id.ImageViewMainPiano);
        linearLayoutPiano = (LinearLayout) findViewById(R.id.LinearLayoutMainPiano);
        
        // Each piano view gets the same touch listener as the touch areas; the listener maps its
        // id to an animation.
        viewPiano[0] = findViewById(R.id.ViewMainPiano1_1);
        viewPiano[1] = findViewById(R.id.ViewMainPiano1_2);
        viewPiano[2] = findViewById(R.id.ViewMainPiano1_3);
        viewPiano[3] = findViewById(R.id.ViewMainPiano1_4);
        viewPiano[4] = findViewById(R.id.ViewMainPiano1_5);
        viewPiano[5] = findViewById(R.id.ViewMainPiano1_6);
        viewPiano[6] = findViewById(R.id.ViewMainPiano1_7);
        viewPiano[7] = findViewById(R.id.ViewMainPiano1_8);
        viewPiano[8] = findViewById(R.id.ViewMainPiano2_3);
        viewPiano[9] = findViewById(R.id.ViewMainPiano2_4);
        viewPiano[10] = findViewById(R.id.ViewMainPiano2_6);
        viewPiano[11] = findViewById(R.id.ViewMainPiano2_7);
        viewPiano[12] = findViewById(R.id.ViewMainPiano2_12);
        viewPiano[13] = findViewById(R.id.ViewMainPiano2_13);
        viewPiano[14] = findViewById(R.id.ViewMainPiano2_15);
        viewPiano[15] = findViewById(R.id.ViewMainPiano2_16);
        viewPiano[16] = findViewById(R.id.ViewMainPiano2_18);
        viewPiano[17] = findViewById(R.id.ViewMainPiano2_19);
        viewPiano[18] = findViewById(R.id.ViewMainPiano2_23);
        viewPiano[19] = findViewById(R.id.ViewMainPiano2_24);
        
        final ImageView imageViewMoreApps = (ImageView) findViewById(R.id.ImageViewMainAppList);
        imageViewMoreApps.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                
                final Intent intent = new Intent(Main.this, AppList.class);
                intent.putExtra("CallBy", "Talking");
                startActivity(intent);
            }
        });
        
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Uses the same file name as PreferenceManager's default preferences for this package.
        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        gameOffer = new GameOffer((ImageView) findViewById(R.id.ImageViewMainGameOffer));
        
        // A SoundPool with one stream plays a single animation sound at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        
        // For animations 0 to 31 this collects frames until the first missing index, and it adds
        // -1 when a sound is missing so soundFile indices keep matching animation numbers.
        for (int i = 0; i < 32; i++) {
            ArrayList<Integer> animationPoolChild = new ArrayList<Integer>();
            for (int j = 0; j < 999; j++) {
                final int resIdImage = getResources().getIdentifier("a" + i + "_" + j, "drawable", getPackageName());
                if (resIdImage > 0) {
                    animationPoolChild.add(resIdImage);
                } else {
                    break;
                }
            }
            animationPool.add(i, animationPoolChild);
            final int resIdSound = getResources().getIdentifier("a" + i, "raw", getPackageName());
            if (resIdSound > 0) {
                soundFile.add(soundPool.load(this, resIdSound, 1));
            } else {
                soundFile.add(-1);
            }
        }
        // Collects e0 to e98 until the first missing one; animation -9 picks among these.
        for (int i = 0; i < 99; i++) {
            final int resIdSound = getResources().getIdentifier("e" + i, "raw", getPackageName());
            if (resIdSound > 0) {
                soundFileExtended.add(resIdSound);
            } else {
                break;
            }
        }
        
        for (final ImageView iView : imageViewTouchIcon) {
            iView.setOnClickListener(new MyOnClickListener());
        }
        for (final View v : viewTouch) {
            v.setOnTouchListener(new MyOnTouchListener());
        }
        for (final View v : viewPiano) {
            v.setOnTouchListener(new MyOnTouchListener());
        }
        
        final ImageView imageViewPreferences = (ImageView) findViewById(R.id.ImageViewMainPreferences);
        imageViewPreferences.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                
                if (!isPianoAvailable) {
                    startActivity(new Intent(v.getContext(), UserPreferences.class));
                }
            }
        });
        
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // "-1" means no volume was saved; then the music stream is raised to at least 80 % of its
        // maximum, e.g. max 15 gives 15 * 80 / 100 = 12, so a current volume of 10 becomes 12 and
        // 13 stays.
        final int volume = Integer.valueOf(preferences.getString(PREFERENCES_VOLUME, "-1"));
        if (volume == -1) {
            final int vcurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            final int vmax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            final int vmin = vmax * 80 / 100;
            if (vcurrent < vmin) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vmin, AudioManager.FLAG_PLAY_SOUND);
            }
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        }
        
        animationPiano[0] = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        animationPiano[1] = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        
        imageViewPiano.setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                
                // Flips the flag first so refreshPiano shows the new state.
                isPianoAvailable = !isPianoAvailable;
                refreshPiano();
            }
        });
        
        findViewById(R.id.ImageViewMainGameHub).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                startActivity(new Intent(v.getContext(), Hub.class));
            }
        });
        
        ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutMainAd));
        
        videoSpot = new VideoSpot((ImageView) findViewById(R.id.ImageViewMainVideoList));
        appSpot = new AppSpot(this, (ImageView) findViewById(R.id.ImageViewMainAppSpot), "");
        
        bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inScaled = false;
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // Hardware volume keys then change the music stream used by the SoundPool, AudioTrack and
        // MediaPlayer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    // Reloads the voice settings on each start, so changes made on the preferences screen apply on
    // return.
    @Override
    public void onStart() {
        
        super.onStart();
        
        videoSpot.start();
        appSpot.start(500);
        gameOffer.play();
        ad.start(500);
        
        // Shows the first frame of animation 0 until the ticker starts.
        imageViewAnimation.setImageResource(R.drawable.a0_0);
        lastAnimationBreak = System.currentTimeMillis() + ANIMATION_DELAY[new Random().nextInt(ANIMATION_DELAY.length)];
        // "-9" marks a missing sensitivity key, i.e. a first run; defaults are then written so
        // later starts read real values.
        amplitudeLimit = Integer.valueOf(preferences.getString(PREFERENCES_VOICE_SENSITY, "-9"));
        amplitudeChecks = Integer.valueOf(preferences.getString(PREFERENCES_VOICE_LISTEN, "-1"));
        adInternShow = preferences.getBoolean(PREFERENCES_ADINTERN_SHOW, true);
        setVibration = preferences.getBoolean(PREFERENCES_VIBRATION_SET, true);
        
        if (amplitudeLimit == -9) {
            amplitudeLimit = AMPLITUDE_DEFAULT;
            amplitudeChecks = AMPLITUDE_CHECKS;
            
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCES_VOICE_SENSITY, String.valueOf(amplitudeLimit));
            editor.putString(PREFERENCES_VOICE_LISTEN, String.valueOf(amplitudeChecks));
            editor.putBoolean(PREFERENCES_ADINTERN_SHOW, adInternShow);
            editor.putBoolean(PREFERENCES_VIBRATION_SET, setVibration);
            editor.commit();
        }
        
        // With the default sentinel the threshold comes from the "auto" extra of the launching
        // intent, else 10000.
        if (amplitudeLimit == AMPLITUDE_DEFAULT) {
            amplitudeLimit = getIntent().getIntExtra(INTENT_EXTRA_AUTO, AMPLITUDE_MEDIUM);
        }
        
        status = STATUS_IDLE;
        
        // Clearing the saved recording means idle animations do not replay audio from before the
        // stop.
        lastBufferRecorded.clear();
        liveRecording = false;
        final Handler handler = new Handler();
        
        // The ticker runs on a Timer thread, so each tick is posted to the UI thread through a
        // Handler made here on the main thread.
        timer[0] = new Timer();
        timer[0].schedule(new TimerTask() {
            @Override
            public void run() {
                
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        
                        // In IDLE the first tick calls playAnimation(0), which switches to
                        // ANIMATION_IDLE and starts listening, so the loop starts only once; after
                        // lastAnimationBreak either state starts a random idle animation.
                        if (status == STATUS_IDLE || status == STATUS_ANIMATION_IDLE) {
                            if (System.currentTimeMillis() > lastAnimationBreak) {
                                playAnimation(-1);
                            } else if (status == STATUS_IDLE) {
                                playAnimation(0);
                            }
                        }
                    }
                });
            }
        }, ANIMATION_STARTUP_WAIT, ANIMATION_INTERVAL);
    }
    
    // Stops animation, recording and playback before releasing the recorder and track, and cancels
    // the timers so no tick restarts listening.
    @Override
    public void onStop() {
        
        super.onStop();
        
        appSpot.stop();
        gameOffer.stop();
        stopAnimation();
        stopRecording();
        stopPlaying();
        
        if (audioRecord != null) {
            audioRecord.release();
        }
        
        if (audioTrack != null) {
            audioTrack.release();
        }
        
        for (final Timer t : timer) {
            if (t != null) {
                t.cancel();
            }
        }
        ad.stop();
    }
    
    @Override
    public void onDestroy() {
        
        // SoundPool and MediaPlayer are kept across stop and start and are released only here.
        super.onDestroy();
        soundPool.release();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        ad.destroy(false);
    }
    
    // Starts one capture session; the worker thread waits for a loud sample, records until quiet
    // or the cap, then hands the samples to playAudioRecording on the UI thread.
    public void startAudioRecording() {
        
        liveRecording = true;
        isRecording = true;
        killRecording = false;
        bufferRecorded.clear();
        
        // Capture is 8000 Hz mono 16-bit; any previous recorder is released before a new one is
        // made.
        buffersizebytes = AudioRecord.getMinBufferSize(8000, CHANNEL_CONFIGURATION, AUDIO_ENCODING);
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 8000, CHANNEL_CONFIGURATION, AUDIO_ENCODING, buffersizebytes);
        
        // Only an initialised recorder is started and gets a capture thread.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            
            audioRecord.startRecording();
            imageViewTalk.setVisibility(View.VISIBLE);
            // Made on the calling UI thread, so the posts below run on the UI thread.
            final Handler handler = new Handler();
            
            final Thread threadRecording = new Thread() {
                @Override
                public void run() {
                    
                    int bufferSize = 0;
                    // Counts reads; the first block after startRecording is read but never
                    // examined.
                    int bufferPointer = 0;
                    modeQuietCount = 0;
                    final short[] buffer = new short[buffersizebytes];
                    
                    while (isRecording) {
                        
                        final int bufferReadResult = audioRecord.read(buffer, 0, buffersizebytes);
                        
                        if (bufferPointer > 0) {
                            for (int i = 0; i < bufferReadResult; i++) {
                                // While the character is playing or animating, input is thrown
                                // away and the buffer emptied, so its own sound is not recorded.
                                if (status == STATUS_PLAYING || status == STATUS_ANIMATION) {
                                    bufferRecorded.clear();
                                    continue;
                                }
                                // The first sample above the threshold starts recording and, on
                                // the UI thread, animation 2; samples are signed, so negative
                                // peaks never trigger it.
                                if (buffer[i] > amplitudeLimit && status != STATUS_RECORDING) {
                                    status = STATUS_RECORDING;
                                    
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            playLayoutAnimation(2);
                                        }
                                    });
                                    
                                }
                                // Example: with amplitudeChecks 4 and 320 samples per read, 1281
                                // consecutive samples below the limit (about 0.16 s) end the
                                // recording; a sample at or above the limit resets the count.
                                if (status == STATUS_RECORDING) {
                                    bufferRecorded.add(buffer[i]);
                                    bufferSize++;
                                    if (bufferSize > AUDIO_BUFFER_END) {
                                        isRecording = false;
                                    } else if (buffer[i] < amplitudeLimit) {
                                        modeQuietCount++;
                                        if (modeQuietCount > amplitudeChecks * bufferReadResult) {
                                            isRecording = false;
                                        }
                                    } else {
                                        modeQuietCount = 0;
                                    }
                                }
                            }
                        }
                        bufferPointer++;
                    }
                    
                    // After the loop, the UI thread stops the recorder and, unless stopRecording
                    // was called, trims and plays the take.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            
                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                audioRecord.stop();
                            }
                            if (!killRecording) {
                                final ArrayList<Short> bufferRecordedTemp = (ArrayList<Short>)bufferRecorded.clone();
                                bufferRecorded.clear();
                                
                                // The tail that ended the recording is mostly quiet, so two buffer
                                // lengths are cut when amplitudeChecks is above 1, else one.
                                int cut;
                                if (amplitudeChecks > 1) {
                                    cut = buffersizebytes * 2;
                                } else {
                                    cut = buffersizebytes;
                                }
                                final int j;
                                // Example with buffersizebytes 640 and amplitudeChecks 4: cut is
                                // 1280, so 5000 samples keep 3720, but 1800 samples would leave
                                // 520, under 640, so all 1800 are kept.
                                if ((bufferRecordedTemp.size() - cut) < buffersizebytes) {
                                    j = bufferRecordedTemp.size();
                                } else {
                                    j = bufferRecordedTemp.size() - cut;
                                }
                                for (int i = 0; i < j; i++) {
                                    bufferRecorded.add(bufferRecordedTemp.get(i));
                                }
                                
                                bufferRecordedTemp.clear();
                                playAudioRecording(false);
                            }
                            liveRecording = false;
                            imageViewTalk.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            };
            threadRecording.start();
        }
    }
    
    // Sets PLAYING before the thread starts, so the recording thread drops input and the idle
    // ticker pauses until the marker callback sets IDLE.
    public void playAudioRecording(boolean playLastBufferRecorded) {
        
        status = STATUS_PLAYING;
        killPlaying = false;
        final Handler handler = new Handler();
        
        final Thread threadPlaying = new Thread() {
            @Override
            public void run() {
                
                // Animation 1 is posted to the UI thread unless stopPlaying ran first.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        
                        if (!killPlaying) {
                            playLayoutAnimation(1);
                        }
                    }
                });
                ArrayList<Short> bufferRecordedTmp;
                
                // A replay copies the saved take; a fresh take replaces the saved one so it can be
                // replayed later.
                if (playLastBufferRecorded) {
                    bufferRecordedTmp = (ArrayList<Short>)lastBufferRecorded.clone();
                } else {
                    bufferRecordedTmp = (ArrayList<Short>)bufferRecorded.clone();
                    lastBufferRecorded.clear();
                    lastBufferRecorded = (ArrayList<Short>)bufferRecorded.clone();
                }
                
                bufferRecorded.clear();
                
                // Unboxes the samples into a short array for AudioTrack.write.
                final short bufferRecordedMethod[] = new short[bufferRecordedTmp.size()];
                for (int i = 0; i < bufferRecordedTmp.size(); i++) {
                    try {
                        bufferRecordedMethod[i] = bufferRecordedTmp.get(i);
                    } catch (final ArrayIndexOutOfBoundsException e) {}
                }
                
                bufferRecordedTmp.clear();
                // Playback runs at 11025 Hz against 8000 Hz capture, so 8000 samples (1 s
                // recorded) play in about 0.73 s at higher pitch.
                final int buffersize = AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                
                if (audioTrack != null) {
                    audioTrack.release();
                }
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        buffersize, AudioTrack.MODE_STREAM);
                
                audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
                // The marker is set at the sample count, so the callback fires once the whole take
                // has played.
                audioTrack.setNotificationMarkerPosition(bufferRecordedMethod.length);
                audioTrack.setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener() {
                    public void onPeriodicNotification(AudioTrack track) {

                    }
                    
                    // Flushes the track, schedules the next idle animation and returns to IDLE,
                    // after which the ticker resumes animation 0 and listening.
                    public void onMarkerReached(AudioTrack track) {
                        
                        track.flush();
                        lastAnimationBreak = System.currentTimeMillis() + ANIMATION_DELAY[new Random().nextInt(ANIMATION_DELAY.length)];
                        status = STATUS_IDLE;
                    }
                });
                // In stream mode write blocks until the samples are queued, which is why this runs
                // on a worker thread.
                if (!killPlaying) {
                    audioTrack.play();
                    audioTrack.write(bufferRecordedMethod, 0, bufferRecordedMethod.length);
                }
            }
        };
        threadPlaying.start();
    }
    
    // 0 loops the listening animation; a positive number plays that animation; a negative number
    // picks a random idle animation or, half the time when a take exists, replays the take
    // instead.
    public void playAnimation(int animation) {
        
        if (animation == 0) {
            status = STATUS_ANIMATION_IDLE;
            if (!liveRecording) {
                startAudioRecording();
            }
        } else {
            // Any animation other than 0 ends listening first.
            status = STATUS_ANIMATION;
            stopRecording();
            if (animation < 0) {
                animation = Options.ANIMATION_IDLE[new Random().nextInt(Options.ANIMATION_IDLE.length)];
                if (lastBufferRecorded.size() > 0) {
                    if (new Random().nextInt(2) == 0) {
                        playAudioRecording(true);
                        return;
                    }
                }
            }
        }
        
        // Starts frames, then the matching sound.
        playLayoutAnimation(animation);
        
        // Animation -9 plays a random e-sound through a fresh MediaPlayer on a worker thread
        // instead of SoundPool.
        if (animation == -9) {
            final Thread thread = new Thread() {
                
                @Override
                public void run() {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();
                    }
                    // MediaPlayer.create returns a prepared player, so start is called at once;
                    // the prepared listener starts it again if it is prepared later.
                    mediaPlayer = MediaPlayer.create(getBaseContext(), soundFileExtended.get(new Random().nextInt(soundFileExtended.size())));
                    try {
                        mediaPlayer.start();
                    } catch (final IllegalStateException e1) {}
                    mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                        
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                        
                        public void onCompletion(MediaPlayer mp) {
                            // Setting the position to 999 makes the frame runnable take its
                            // end-of-sequence branch on its next tick once the sound finishes.
                            animationShowPosition = 999;
                            mp.reset();
                        }
                    });
                }
            };
            thread.start();
        } else {
            // Only animations with a loaded sample play one; the stream id is kept so it can be
            // stopped.
            if (soundFile.get(animation) > -1) {
                final int animationSound = animation;
                final Thread thread = new Thread() {
                    
                    @Override
                    public void run() {
                        streamId = soundPool.play(soundFile.get(animationSound), 1, 1, 1, 0, 1f);
                    }
                };
                thread.start();
                
            }
        }
    }
    
    // Cancels the previous frame timer, decodes every frame of the animation into bitmaps on the
    // calling thread, then draws one frame every 150 ms on the UI thread.
    public void playLayoutAnimation(final int animation) {
        
        if (timer[3] != null) {
            timer[3].cancel();
        }
        animationShow = animation;
        animationShowPosition = 0;
        animationRun = true;
        
        final ArrayList<Bitmap> imagePoolAnimation = new ArrayList<Bitmap>(animationPool.get(animation).size());
        
        for (final int i : animationPool.get(animation)) {
            imagePoolAnimation.add(BitmapFactory.decodeResource(getResources(), i, bitmapFactoryOptions));
        }
        
        final Runnable runnable = new Runnable() {
            
            private final int sizeAnimation = imagePoolAnimation.size();
            
            @Override
            public void run() {
                
                // Example: with 10 frames, position 10 wraps to 0; in ANIMATION, numbers below 18
                // or from 32 end and return to IDLE, while 18 to 31 switch to animation 0, which
                // then ends after one pass.
                if (animationShowPosition >= sizeAnimation) {
                    animationShowPosition = 0;
                    // In any other status the frames just loop, e.g. animation 0 while listening
                    // or 1 while playing.
                    if (status == STATUS_ANIMATION) {
                        if (animationShow < 18 || animationShow >= 32) {
                            lastAnimationBreak = System.currentTimeMillis() + ANIMATION_DELAY[new Random().nextInt(ANIMATION_DELAY.length)];
                            status = STATUS_IDLE;
                            soundPool.stop(streamId);
                            timer[3].cancel();
                            animationRun = false;
                        } else {
                            playLayoutAnimation(0);
                        }
                    }
                }
                if (animationRun) {
                    try {
                        // Draws the current frame and then moves the position on.
                        imageViewAnimation.setImageBitmap(imagePoolAnimation.get(animationShowPosition++));
                    } catch (final ArrayIndexOutOfBoundsException e) {}
                }
            }
        };
        
        final Handler handler = new Handler();
        
        timer[3] = new Timer();
        timer[3].schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        }, 0, ANIMATION_INTERVAL);
        
        // Vibrates with the pattern at this animation's index in Options.VIBRATOR_POOL; -1 means
        // no repeat.
        if (setVibration) {
            vibrator.vibrate(Options.VIBRATOR_POOL[animation], -1);
        }
    }
    
    /*
     * ***************************************************************************************
     * stop
     * ***************************************************************************************
     */
    
    public void stopRecording() {
        
        // Only sets flags: the recording thread exits after its current read, and killRecording
        // makes the finishing post skip playback.
        killRecording = true;
        isRecording = false;
        liveRecording = false;
    }
    
    public void stopPlaying() {
        
        // Also stops a playback thread that has not yet started the track or its animation.
        killPlaying = true;
        
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
        
        if (audioTrack != null) {
            try {
                // The catch absorbs the IllegalStateException AudioTrack.stop throws on an
                // uninitialised track.
                audioTrack.stop();
            } catch (final IllegalStateException e) {}
            audioTrack.flush();
        }
    }
    
    public void stopAnimation() {
        
        // Stops sound, vibration and the frame timer; the last frame drawn stays on screen.
        soundPool.stop(streamId);
        
        vibrator.cancel();
        
        if (timer[3] != null) {
            timer[3].cancel();
        }
    }
    
    /**
     * ***************************************************************************************
     * Piano
     * ***************************************************************************************
     */
    
    final class MyOnTouchListener implements OnTouchListener {
        
        /**
         * Acts only on ACTION_DOWN, but returns true for every event so the rest of each gesture
         * stays with this view; touch areas map to animations below 18 and piano views to 18 to
         * 31, each pair of "2_" views sharing one.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                stopAnimation();
                stopPlaying();
                stopRecording();
                switch (v.getId()) {
                    case R.id.ViewMainTouch1:
                        playAnimation(17);
                        break;
                    case R.id.ViewMainTouch2:
                        playAnimation(5);
                        break;
                    case R.id.ViewMainTouch3:
                        playAnimation(11);
                        break;
                    case R.id.ViewMainTouch4:
                        playAnimation(10);
                        break;
                    case R.id.ViewMainTouch5:
                        playAnimation(12);
                        break;
                    case R.id.ViewMainTouch12:
                        playAnimation(7);
                        break;
                    case R.id.ViewMainTouch6:
                        playAnimation(14);
                        break;
                    case R.id.ViewMainTouch7:
                        playAnimation(9);
                        break;
                    case R.id.ViewMainTouch8:
                        playAnimation(16);
                        break;
                    case R.id.ViewMainTouch9:
                        playAnimation(7);
                        break;
                    case R.id.ViewMainTouch10:
                        playAnimation(5);
                        break;
                    case R.id.ViewMainTouch11:
                        playAnimation(8);
                        break;
                    
                    case R.id.ViewMainPiano1_1:
                        playAnimation(18);
                        break;
                    case R.id.ViewMainPiano1_2:
                        playAnimation(20);
                        break;
                    case R.id.ViewMainPiano1_3:
                        playAnimation(22);
                        break;
                    case R.id.ViewMainPiano1_4:
                        playAnimation(23);
                        break;
                    case R.id.ViewMainPiano1_5:
                        playAnimation(25);
                        break;
                    case R.id.ViewMainPiano1_6:
                        playAnimation(27);
                        break;
                    case R.id.ViewMainPiano1_7:
                        playAnimation(29);
                        break;
                    case R.id.ViewMainPiano1_8:
                        playAnimation(30);
                        break;
                    case R.id.ViewMainPiano2_3:
                        playAnimation(19);
                        break;
                    case R.id.ViewMainPiano2_4:
                        playAnimation(19);
                        break;
                    case R.id.ViewMainPiano2_6:
                        playAnimation(21);
                        break;
                    case R.id.ViewMainPiano2_7:
                        playAnimation(21);
                        break;
                    case R.id.ViewMainPiano2_12:
                        playAnimation(24);
                        break;
                    case R.id.ViewMainPiano2_13:
                        playAnimation(24);
                        break;
                    case R.id.ViewMainPiano2_15:
                        playAnimation(26);
                        break;
                    case R.id.ViewMainPiano2_16:
                        playAnimation(26);
                        break;
                    case R.id.ViewMainPiano2_18:
                        playAnimation(28);
                        break;
                    case R.id.ViewMainPiano2_19:
                        playAnimation(28);
                        break;
                    case R.id.ViewMainPiano2_23:
                        playAnimation(31);
                        break;
                    case R.id.ViewMainPiano2_24:
                        playAnimation(31);
                        break;
                }
            }
            return true;
        }
    }
    
    // On show, the layout is made visible before sliding in; on hide, the slide-out starts and the
    // layout is set GONE straight after.
    public void refreshPiano() {
        
        if (isPianoAvailable) {
            imageViewPiano.setImageResource(R.drawable.icon_piano_off);
            linearLayoutPiano.setVisibility(View.VISIBLE);
            linearLayoutPiano.startAnimation(animationPiano[0]);
        } else {
            imageViewPiano.setImageResource(R.drawable.icon_piano_on);
            linearLayoutPiano.startAnimation(animationPiano[1]);
            linearLayoutPiano.setVisibility(View.GONE);
        }
    }
}
