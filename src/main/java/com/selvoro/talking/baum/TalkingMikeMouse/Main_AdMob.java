/*
 * Runs a talking-avatar screen that listens on the microphone, records speech once it rises above
 * a loudness threshold, and plays it back faster through an AudioTrack while animating frame
 * images. Touch areas, icons and piano keys start numbered animations with SoundPool or
 * MediaPlayer sounds and vibration. Four timers (idle ticks, a web ad, in-house ad rotation and
 * frame drawing) post their work to the UI thread. A shared status field, written by the UI,
 * recording and playback threads, decides whether microphone samples are kept and when idle
 * animations start. onStart creates the timers and takes the wake lock, and onStop cancels and
 * releases them.
 */
package com.selvoro.talking.baum.TalkingMikeMouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.selvoro.marketing.UserInfos;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lifecycle sets the order: onCreate loads views, resources and listeners once, onStart reads
 * preferences and starts the timers, and onStop ends recording, playback and the timers.
 */
public class Main_AdMob extends Activity {
	
	// Constants
	public static final int AMPLITUDE_MAXIMUM = 28000;
	/**
	 * Used as the recording threshold when the launching intent carries no "auto" extra.
	 */
	private final int AMPLITUDE_MEDIUM = 10000;
	public static final int AMPLITUDE_VERY_QUIET = 2500;
	/**
	 * Limit on samples kept in one recording; at 8000 samples per second, 200000 samples is 25
	 * seconds.
	 */
	private final int AUDIO_BUFFER_END = 200000;
	private final int AD_INTERN_STARTUP_WAIT = 7000;
	private final int AD_INTERVAL = 30000;
	/**
	 * One of these delays in milliseconds is picked at random after each animation or playback,
	 * giving 4.5 to 6 seconds before the next idle animation.
	 */
	private final long[] ANIMATION_DELAY = {4500,5000,5500,6000};
	private final int ANIMATION_STARTUP_WAIT = 500;
	/**
	 * Milliseconds between idle ticks and between animation frames.
	 */
	private final int ANIMATION_INTERVAL = 150;
	/**
	 * Milliseconds after an accepted touch during which further touches are ignored.
	 */
	private final int ANIMATION_TOUCH_DELAY = 50;
	/**
	 * Default multiplier for the quiet run that ends a recording: more than this many reads' worth
	 * of quiet samples stops it.
	 */
	private final int AMPLITUDE_CHECKS = 4;
	/**
	 * Stored sensitivity value meaning the threshold comes from the launching intent's "auto"
	 * extra on every onStart.
	 */
	private final int AMPLITUDE_DEFAULT = -1;
	/**
	 * STATUS_PLAYING and STATUS_ANIMATION make the recording thread discard samples,
	 * STATUS_RECORDING keeps them, and the two idle states let the idle timer start animations.
	 */
	private final int STATUS_PLAYING = 0;
	private final int STATUS_ANIMATION = 1;
	private final int STATUS_RECORDING = 2;
	private final int STATUS_IDLE = 3;
	private final int STATUS_ANIMATION_IDLE = 4;
	private final String PREFERENCES_VOICE_SENSITY = "VoiceSensity";
	private final String PREFERENCES_VOICE_LISTEN = "VoiceListen";
	private final String PREFERENCES_ADINTERN_SHOW = "AdInternShow";
	private final String PREFERENCES_INFO_SHOW = "ShowInfo";
	private final String PREFERENCES_VIBRATION_SET = "VibrationSet";
	public static final String PREFERENCES_VOLUME = "Volume";
	public static final String INTENT_EXTRA_AUTO = "auto";
	public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;

	// Audio
	private AudioRecord audioRecord;
	/**
	 * Minimum buffer size reported by AudioRecord, used as the sample count of each read and as
	 * the unit for trimming the end of a recording.
	 */
	private int buffersizebytes;
	private AudioTrack audioTrack;
	private MediaPlayer mediaPlayer;
	/**
	 * Keeps the recording loop running; it is cleared by the loop itself at a limit or by
	 * stopRecording.
	 */
	private boolean isRecording;
	/**
	 * True from the start of a recording session until its end handler runs, so the idle tick does
	 * not open a second AudioRecord.
	 */
	private boolean liveRecording;
	/**
	 * Set by stopRecording so that the end handler skips playback of a recording that was
	 * interrupted.
	 */
	private boolean killRecording;
	/**
	 * Set by stopPlaying so a playback thread that has not started yet neither animates nor plays.
	 */
	private boolean killPlaying;
	private int amplitudeChecks;
	/**
	 * Sample value a microphone sample must exceed to start a recording; samples below it count as
	 * quiet.
	 */
	private int amplitudeLimit;
	/**
	 * Count of quiet samples in a row during a recording; any loud sample resets it to zero.
	 */
	private int modeQuietCount;
	private SoundPool soundPool;
	/**
	 * SoundPool sound ids indexed by animation number, with -1 where no sound exists, so the list
	 * stays aligned with animationPool.
	 */
	private final ArrayList<Integer> soundFile = new ArrayList<Integer>();
	/**
	 * Raw resource ids, not SoundPool ids, because the -9 animation plays them through
	 * MediaPlayer.
	 */
	private final ArrayList<Integer> soundFileExtended = new ArrayList<Integer>(); 
	/**
	 * Stream of the last SoundPool sound, stopped when an animation ends or is stopped.
	 */
	private int streamId = 0;
	private Vibrator vibrator;
	private boolean setVibration;
	
	// Animation
	private ArrayList<Short> bufferRecorded = new ArrayList<Short>();
	/**
	 * Copy of the most recent recording, replayed at random in place of an idle animation.
	 */
	private ArrayList<Short> lastBufferRecorded = new ArrayList<Short>();
	private int status;
	private PowerManager.WakeLock wakeLock;
	private ImageView[] imageView = new ImageView[2];
	/**
	 * Drawable ids of frame images, where the outer index is the animation number and the inner
	 * index the frame.
	 */
	private ArrayList<ArrayList<Integer>> animationPool = new ArrayList<ArrayList<Integer>>();
	/**
	 * Slots are 0 for the idle tick, 1 for web ad reloads, 2 for in-house ad rotation and 3 for
	 * animation frames.
	 */
	private Timer timer[] = new Timer[4];
	private int animationShow;
    /**
     * Cleared when an animation ends with the status set to idle, which stops frame updates on the
     * remaining ticks.
     */
    private boolean animationRun;
    private ImageView imageViewAnimation;
    /**
     * Time in milliseconds after which the idle tick starts a random idle animation.
     */
    private long lastAnimationBreak;
    private ImageView[] imageViewTouchIcon = new ImageView[5];
    private ArrayList<View> viewTouch = new ArrayList<View>();
    /**
     * Time in milliseconds before which touches are ignored.
     */
    private long lastAnimationTouch;
    private ImageView imageViewPiano;
    private LinearLayout linearLayoutPiano;
    /**
     * Visible state of the piano; while it is true, the preferences, no-ads and in-house ad
     * buttons do nothing.
     */
    private boolean isPianoAvailable = false;
    private Animation[] animationPiano = new Animation[2];
	/**
	 * Piano key views in the order of the ids found in onCreate; they share the touch listener
	 * with the other touch areas.
	 */
	private View[] viewPiano = new View[20];

	// User choices
	private SharedPreferences preferences;

	// Ads and hub
	private LinearLayout linearLayoutAd;
	/**
	 * From preferences; decides whether the in-house ad rotation timer runs.
	 */
	private boolean adInternShow;
	private ImageView imageViewTalk;
	private ImageView imageViewAdIntern;
	private ImageView imageViewGameHub;
	/**
	 * Index into the in-house ad arrays of the ad now shown; it starts at -1 so the first tick
	 * moves to 0.
	 */
	private int adInternShower;
	/**
	 * Number of complete passes through the in-house ad pool; rotation stops when it reaches 2.
	 */
	private int adInternShowTotal;
	private WebView webViewAd = null;
	/**
	 * Set before each web ad reload and cleared on a load error, so a page that finishes after an
	 * error does not show the web view.
	 */
	private boolean runLoad;
	/**
	 * Query parameters from UserInfos, appended to every web ad URL.
	 */
	private StringBuilder paramUrl;
	/**
	 * App name in lowercase with every character outside a-z and 0-9 removed, used as the host
	 * prefix of web ad URLs; for example "My App 2" becomes "myapp2".
	 */
	private String appNameUrl;
	private AdView adView;

	/**
	 * Wires views and listeners and loads assets; the timers and recording start only in onStart.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Dynamically retrieve the touch areas
		for(int i=1;i<99;i++) {
			// Touch areas are looked up by the names ViewMainTouch1, ViewMainTouch2 and so on,
			// stopping at the first name with no id, so adding a numbered view to the layout
			// registers it without code changes.
			int viewTouchID = getResources().getIdentifier("ViewMainTouch"+i, "id", getPackageName());
			if(viewTouchID>0) {
				viewTouch.add(findViewById(viewTouchID));
			} else {
				break;
			}
		}
    	
        // Views
        imageViewTouchIcon[0] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon1);
    	imageViewTouchIcon[1] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon2);
    	imageViewTouchIcon[2] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon3);
    	imageViewTouchIcon[3] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon4);
    	imageViewTouchIcon[4] = (ImageView) findViewById(R.id.ImageViewMainTouchIcon5);
    	
        imageViewAnimation = (ImageView) findViewById(R.id.ImageViewMainAnimation);
        imageViewTalk = (ImageView) findViewById(R.id.ImageViewMainTalk);
        imageViewAdIntern = (ImageView) findViewById(R.id.ImageViewMainAdIntern);
        imageView[0] = (ImageView) findViewById(R.id.ImageViewMainPreferences);
        imageView[1] = (ImageView) findViewById(R.id.ImageViewMainNoAds);
        imageViewPiano = (ImageView) findViewById(R.id.ImageViewMainPiano);
        linearLayoutPiano = (LinearLayout) findViewById(R.id.LinearLayoutMainPiano);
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
        imageViewGameHub = (ImageView) findViewById(R.id.ImageViewMainGameHub);
	    final PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		// Bright screen wake lock, acquired in onStart and released in onStop so the screen stays
		// on while the avatar is visible.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag");
		vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
		preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		paramUrl = UserInfos.UserParams(this);
        // A null app name string would throw here.
        appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
		
		// Load sound assets
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
		// For each of the 32 animation numbers, frames named a<i>_<j> are collected until the
		// first missing j, and the raw sound a<i> is loaded if present; a missing sound adds -1 so
		// indices stay aligned.
		for(int i=0;i<32;i++) {
			
			// Load
			ArrayList<Integer> animationPoolChild = new ArrayList<Integer>();
			for(int j=0;j<999;j++) {
				int resIdImage = getResources().getIdentifier("a"+i+"_"+j, "drawable", getPackageName());
				if(resIdImage>0) {
					animationPoolChild.add(resIdImage);
				} else {
					break;
				}
			}
			animationPool.add(i,animationPoolChild);
			
			// Load files
			int resIdSound = getResources().getIdentifier("a"+i, "raw", getPackageName());
			if(resIdSound>0) {
				soundFile.add(soundPool.load(this, resIdSound,1));
			} else {
				soundFile.add(-1);
			}
		}
		// Extended sounds e0, e1 and so on are collected until the first gap; the -9 animation
		// picks one at random.
		for(int i=0;i<99;i++) {
			int resIdSound = getResources().getIdentifier("e"+i, "raw", getPackageName());
			if(resIdSound>0) {
				soundFileExtended.add(resIdSound);
			} else {
				break;
			}
		}
		
		// Listeners
		for(ImageView iView : imageViewTouchIcon) {
			// One listener class serves the icons, touch areas and piano keys, choosing the
			// animation by view id.
			iView.setOnTouchListener(new MyOnTouchListener());
		}
		for(View v : viewTouch) {
			v.setOnTouchListener(new MyOnTouchListener());
		}
		for(View v : viewPiano) {
			v.setOnTouchListener(new MyOnTouchListener());
		}
        for(ImageView iView : imageView) {
    		iView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// While the piano is open, these buttons ignore clicks.
                	if(!isPianoAvailable) {
	                	switch(v.getId()) {
		                	case R.id.ImageViewMainPreferences:
			                	startActivity(new Intent(v.getContext(), UserPreferences.class));
			                	break;
		                	case R.id.ImageViewMainNoAds:
			                	
			                	// Help about removing ads
			                	AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			        			builder.setIcon(R.drawable.icon);
			        			builder.setTitle(R.string.noads_title);
		        	    		builder.setMessage(R.string.noads_text);
			        			builder.setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
	    	    					public void onClick(DialogInterface dialog, int which) {
	    	    						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selvoro.talking.baum.TalkingMikeMouseAdFree")));
	            	    			}
	    	    		    	});
			        			builder.setNegativeButton(R.string.all_cancel, null);
			        			AlertDialog alert = builder.create();
			        			alert.show();
			        			break;
		                }
	            	}
                }
            });
        }
        
        // User help
        if(preferences.getBoolean(PREFERENCES_INFO_SHOW,true)) {
			// The help screen opens only on the first launch; the stored flag keeps it from
			// opening again.
			Intent intent = new Intent(this,Info.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			Editor edit = preferences.edit();
			edit.putBoolean(PREFERENCES_INFO_SHOW, false);
			edit.commit();
        }
        
        // Volume
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Stored volume "-1" means no user choice: the music stream is raised to 80 percent of its
		// maximum if it is lower, for example a maximum of 15 gives 15*80/100 = 12, and a louder
		// current volume is kept.
		int volume = Integer.valueOf(preferences.getString(PREFERENCES_VOLUME,"-1"));
		if(volume==-1) {
			int volumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int volumeMax = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*80)/100; 
			if(volumeCurrent<volumeMax) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volumeMax,AudioManager.FLAG_PLAY_SOUND);
			}
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,AudioManager.FLAG_PLAY_SOUND);
		}
        
		// Internal ad listener
        imageViewAdIntern.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(!isPianoAvailable) {
            		// The index is copied when the button is clicked, so the dialog keeps the same
            		// ad even if rotation moves on while it is open.
            		final int adInternId = adInternShower;
		            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		    		builder.setMessage(String.format(getString(R.string.ad_intern_dialog_title),Options.AD_INTERN_TITLE[adInternId]));
		    		builder.setCancelable(true);
		    		builder.setPositiveButton(getString(R.string.all_yes), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Options.AD_INTERN_LINK[adInternId])));
		               }
		    		});
		    		builder.setNegativeButton(getString(R.string.all_no), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		    		});
		    		AlertDialog alert = builder.create();
		    		alert.show();
            	}
            }
        });
        
        // Piano
        animationPiano[0] = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        animationPiano[1] = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        // Each click toggles the piano and runs its slide animation.
        imageViewPiano.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	isPianoAvailable = !isPianoAvailable;
            	refreshPiano();
            }
        });
        
        // Advertise
	    linearLayoutAd = (LinearLayout) findViewById(R.id.LinearLayoutMainAd);
	    // The web ad view and the AdMob banner share the ad area; LinkWebViewClient shows one and
	    // hides the other when a page finishes or fails.
	    webViewAd = (WebView) findViewById(R.id.WebViewMainAd);
		webViewAd.setWebViewClient(new LinkWebViewClient());
		// Needed for the web ad page's scripts; the background is fully transparent so the page
		// blends with the layout.
		webViewAd.getSettings().setJavaScriptEnabled(true);
		webViewAd.setBackgroundColor(0x00000000);
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		linearLayoutAd.addView(adView);
        AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);

        // Listener
        imageViewGameHub.setOnClickListener(new View.OnClickListener() {
            // Opens the hub screen with category 0 as an extra.
            public void onClick(View v) {
	        	final Intent intent = new Intent(v.getContext(), Hub.class);
	        	intent.putExtra("Category",0);
	        	startActivity(intent);
            }
        });
    }
    
    /**
     * Runs on every return to the foreground and creates new timers, which onStop cancels.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // Retrieve user choice/defaults
        imageViewAnimation.setImageResource(R.drawable.a0_0);
        // The first idle animation starts 4.5 to 6 seconds after the screen starts.
        lastAnimationBreak = System.currentTimeMillis()+ANIMATION_DELAY[(new Random()).nextInt(ANIMATION_DELAY.length)];
        lastAnimationTouch = System.currentTimeMillis();
        // Sensitivity "-9" means nothing has been stored yet; the block below then writes the
        // defaults and marks the help as seen.
        amplitudeLimit = Integer.valueOf(preferences.getString(PREFERENCES_VOICE_SENSITY,"-9"));
        amplitudeChecks = Integer.valueOf(preferences.getString(PREFERENCES_VOICE_LISTEN,"-1"));
        adInternShow = preferences.getBoolean(PREFERENCES_ADINTERN_SHOW,true);
        setVibration = preferences.getBoolean(PREFERENCES_VIBRATION_SET,true);
        
        // Default values
        if(amplitudeLimit==-9) {
        	amplitudeLimit = AMPLITUDE_DEFAULT;
        	amplitudeChecks = AMPLITUDE_CHECKS;
        	final Editor editor = preferences.edit();
			editor.putString(PREFERENCES_VOICE_SENSITY, String.valueOf(amplitudeLimit));
			editor.putString(PREFERENCES_VOICE_LISTEN, String.valueOf(amplitudeChecks));
			editor.putBoolean(PREFERENCES_ADINTERN_SHOW,adInternShow);
			editor.putBoolean(PREFERENCES_VIBRATION_SET,setVibration);
			editor.putBoolean(PREFERENCES_INFO_SHOW, false);
			editor.commit();
        }
        
        // Deal with passed arguments
        if(amplitudeLimit==AMPLITUDE_DEFAULT) {
        	// With the default sensitivity, the threshold is the intent's "auto" extra, or 10000
        	// if it has none.
        	amplitudeLimit = getIntent().getIntExtra(INTENT_EXTRA_AUTO,AMPLITUDE_MEDIUM);
        }

        // Set prepare state and activate wakelock
        wakeLock.acquire();
        // Idle status lets the first tick start recording; old replay data is dropped.
        status = STATUS_IDLE;
        lastBufferRecorded.clear();
        liveRecording = false;
        
        // Animation
        final Handler handler = new Handler();
        // Every 150 ms after a 500 ms start: in either idle state, once the break time has passed,
        // a random idle animation starts; before that, plain idle switches to listening through
        // playAnimation(0), and listening idle just waits.
        timer[0] = new Timer();
        timer[0].schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                    	if(status==STATUS_IDLE || status==STATUS_ANIMATION_IDLE) {
                    		if(System.currentTimeMillis()>lastAnimationBreak) {
                    			playAnimation(-1);
                    		} else if(status==STATUS_IDLE) {
                    			playAnimation(0);
                    		}
                    	}
                    }
                });
            }
        }, ANIMATION_STARTUP_WAIT, ANIMATION_INTERVAL);
        
        // Ad
        final Handler adHandler = new Handler();
        // Reloads the web ad at once and then every 30 seconds; the view is hidden until
        // onPageFinished decides what to show.
        timer[1] = new Timer();
        timer[1].schedule(new TimerTask() {
            @Override
            public void run() {
                adHandler.post(new Runnable() {
                    public void run() {
        				runLoad = true;
    					webViewAd.setVisibility(View.GONE);
    					// The current time at the end makes each request URL distinct.
    					webViewAd.loadUrl("http://"+appNameUrl+".android.ads.example/android/ad/talking/ad_top.pl?"+paramUrl+"&"+System.currentTimeMillis());
                    }
                });
            }
        }, 0L, AD_INTERVAL);
        
        // The first in-house ad appears after 7 seconds and changes every 20 seconds (AD_INTERVAL
        // minus 10000).
        if(adInternShow) {
			adInternShower = -1;
			adInternShowTotal = 0;
			imageViewAdIntern.setVisibility(View.GONE);
			final Handler adInternHandler = new Handler();
	        timer[2] = new Timer();
	        timer[2].schedule(new TimerTask() {
	            @Override
	            public void run() {
	                adInternHandler.post(new Runnable() {
	                    public void run() {
	        				// Advances the index and counts a full pass at each wrap; for a pool
	        				// of 3 it shows indices 0, 1, 2, 0, 1, 2, and at the next wrap the
	        				// count reaches 2, so the image is hidden and the timer cancelled.
	        				adInternShower++;
	        				if(adInternShower>=Options.AD_INTERN_POOL.length) {
		        				adInternShower = 0;
		        				adInternShowTotal++;
	        				}
	        				// An ad whose link ends with this app's package name is skipped by
	        				// moving one step further, with the same wrap counting.
	        				if(Options.AD_INTERN_LINK[adInternShower].endsWith(getPackageName())) {
		        				adInternShower++;
		        				if(adInternShower>=Options.AD_INTERN_POOL.length) {
			        				adInternShower = 0;
			        				adInternShowTotal++;
		        				}
	        				}
	        				if(adInternShowTotal<2) {
	        					imageViewAdIntern.setImageResource(Options.AD_INTERN_POOL[adInternShower]);
	        					imageViewAdIntern.setVisibility(View.VISIBLE);
	        				} else {
	        					imageViewAdIntern.setVisibility(View.GONE);
	        					timer[2].cancel();
	        				}
	                    }
	                });
	            }
	        }, AD_INTERN_STARTUP_WAIT, AD_INTERVAL-10000);
        } else {
			imageViewAdIntern.setVisibility(View.GONE);
        }
    }
    
    /**
     * Stops animation, recording and playback before releasing audio objects and cancelling all
     * four timers; the wake lock release pairs with the acquire in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopAnimation();
        stopRecording();
        stopPlaying();
		if(audioRecord!=null) {
			audioRecord.release();
		}
		if(audioTrack!=null) {
			audioTrack.release();
		}
		for(Timer t : timer) {
			if(t!=null) {
				t.cancel();
			}
		}
		wakeLock.release();
    }
    
    /**
     * SoundPool and MediaPlayer live across start and stop, so they are released only here.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	soundPool.release();
    	if(mediaPlayer!=null) {
    		mediaPlayer.release();
    	}
    }
    
	/**
	 * Opens the microphone at 8000 Hz mono 16-bit and starts a thread that waits for a sample
	 * above the threshold, collects samples until a long enough quiet run or the length limit,
	 * then trims the quiet end on the UI thread and plays the result.
	 */
	public void startAudioRecording() {
		
		// Deal with UI
		liveRecording = true;
		// A new session clears the kill flag and any samples left from earlier.
		isRecording = true;
		killRecording = false;
		bufferRecorded.clear();

        // Setup
		buffersizebytes = AudioRecord.getMinBufferSize(8000, CHANNEL_CONFIGURATION, AUDIO_ENCODING);
        // Any previous recorder is released before a new one is made.
        if(audioRecord!=null) {
        	audioRecord.release();
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 8000, CHANNEL_CONFIGURATION, AUDIO_ENCODING, buffersizebytes);
        
        // Let the magic happen
	    if (audioRecord.getState()==AudioRecord.STATE_INITIALIZED) {
	        // If the recorder fails to initialize, nothing starts and liveRecording stays true.
	        audioRecord.startRecording();
	        imageViewTalk.setVisibility(View.VISIBLE);
	        final Handler handler = new Handler();

	        // Thread for recording audio
		    final Thread threadRecording = new Thread() {
		        // Reads buffersizebytes samples per loop; the result of the first read (round 0)
		        // is not examined.
		        public void run() {
		        	modeQuietCount = 0;
		        	int bufferSize = 0;
		        	int round = 0;
		            short[] buffer = new short[buffersizebytes];
		            while (isRecording) {
		                int bufferReadResult = audioRecord.read(buffer, 0, buffersizebytes);
		                if(round>0) {
				            for(int i=0;i<bufferReadResult;i++) {

				            	// Ignore pre-recording
				                if(status==STATUS_PLAYING || status==STATUS_ANIMATION) {
				                	// While the avatar plays or animates, samples are thrown away
				                	// so its own sound is not recorded.
				                	bufferRecorded.clear();
				                } else {

					                // Start of recording
					                if(buffer[i]>amplitudeLimit && status!=STATUS_RECORDING) {
					                	// The first loud sample switches to recording and posts
					                	// the listening animation 2 to the UI thread.
					                	status = STATUS_RECORDING;
					                    handler.post(new Runnable() {
					                      @Override
					                      public void run() {
							                playLayoutAnimation(2);
					                      }
					                    });
					                }
					                if(status==STATUS_RECORDING) {
					                	bufferRecorded.add(buffer[i]);

					                	// Max time
						                bufferSize++;
						                // Stops after 200000 kept samples, 25 seconds at 8000 Hz.
						                if(bufferSize>AUDIO_BUFFER_END) {
						                	isRecording = false;
						                } else {
								                
							                // Breaks
							                if(buffer[i]<amplitudeLimit) {
							                	modeQuietCount++;
							                	// The quiet limit grows with the read size: with
							                	// amplitudeChecks 4 and reads of 1024 samples, more
							                	// than 4096 quiet samples in a row, about half a
							                	// second, end the recording.
							                	if(modeQuietCount>(amplitudeChecks*bufferReadResult)) {
									                isRecording = false;
							                	}
							                } else {
							                	modeQuietCount = 0;
							                }
						                }
					                }
				                }
				            }
		                }
		                // The loop runs until isRecording is cleared, either by the recording
		                // limits above or by stopRecording, which also sets killRecording.
		                round++;
		            }
		            
		            // End
		            handler.post(new Runnable() {
	                      @Override
	                      public void run() {
				            // Runs on the UI thread after the loop ends; the recorder is stopped
				            // only if it initialized.
				            if(audioRecord.getState()==AudioRecord.STATE_INITIALIZED) {
				            	audioRecord.stop();
				            }
				            // A session ended by stopRecording is not played.
				            if(!killRecording) {
					            ArrayList<Short> bufferRecordedTemp = (ArrayList<Short>) bufferRecorded.clone();
					            bufferRecorded.clear();
					            int cutLength;
					            // The quiet tail is cut: two read sizes when amplitudeChecks is
					            // above 1, otherwise one.
					            if(amplitudeChecks>1) {
					            	cutLength = 2*buffersizebytes;
					            } else {
					            	cutLength = buffersizebytes;
					            }
					            int bufferRecordedTempEnd;
					            // The cut is skipped if fewer than one read size of samples would
					            // remain; with buffersizebytes 1024 and a cut of 2048, 10000
					            // samples become 7952, but 2500 samples are kept whole since 452
					            // would be left.
					            if((bufferRecordedTemp.size()-cutLength)<buffersizebytes) {
					            	bufferRecordedTempEnd = bufferRecordedTemp.size();
					            } else {
					            	bufferRecordedTempEnd = bufferRecordedTemp.size()-cutLength;
					            }
					            for(int i=0;i<bufferRecordedTempEnd;i++) {
					            	bufferRecorded.add(bufferRecordedTemp.get(i));
					            }
					            bufferRecordedTemp.clear();
					        	// The trimmed samples in bufferRecorded are played and saved as
					        	// the new lastBufferRecorded.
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
	
	/**
	 * Plays either the fresh recording (false) or the saved last one (true) on a new thread
	 * through an AudioTrack at 11025 Hz; the samples were recorded at 8000 Hz, so playback runs
	 * about 1.38 times faster with higher pitch.
	 */
	public void playAudioRecording(final boolean playLastBufferRecorded) {
		// Playing status makes the recording thread discard samples until the end marker sets idle
		// again.
		status = STATUS_PLAYING;
		killPlaying = false;
		
        // Thread for playing audio
        final Handler handler = new Handler();
	    final Thread threadPlaying = new Thread() {
	        public void run() {
				handler.post(new Runnable() {
	                public void run() {
	                	if(!killPlaying) {
	                		// Talking animation 1 runs in a loop while playback lasts, since the
	                		// frame timer ends animations only in STATUS_ANIMATION.
	                		playLayoutAnimation(1);
	                	}
	                }
	            });
	    		ArrayList<Short> bufferRecordedTmp;
        		// Replay copies the saved samples; a new recording is copied and also stored as
        		// lastBufferRecorded for later replays.
        		if(playLastBufferRecorded) {
        			bufferRecordedTmp = (ArrayList<Short>) lastBufferRecorded.clone();
        		} else {
	        		bufferRecordedTmp = (ArrayList<Short>) bufferRecorded.clone();
	        		lastBufferRecorded.clear();
	        		lastBufferRecorded = (ArrayList<Short>) bufferRecorded.clone();
        		}
        		bufferRecorded.clear();
        		// Boxed samples are unboxed into an array, the form that AudioTrack.write takes.
        		short[] bufferRecordedMethod = new short[bufferRecordedTmp.size()];
	        	for(int i=0;i<bufferRecordedTmp.size();i++) {
	        		try {
	        			bufferRecordedMethod[i] = bufferRecordedTmp.get(i);
	        		} catch(ArrayIndexOutOfBoundsException exp) {}
	        	}
	        	bufferRecordedTmp.clear();
				final int minBufferSize = AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				if(audioTrack!=null) {
					audioTrack.release();
				}
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
				audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
				// For mono 16-bit audio one frame is one sample, so the marker falls on the last
				// written sample.
				audioTrack.setNotificationMarkerPosition(bufferRecordedMethod.length);
				audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
					@Override
					public void onMarkerReached(AudioTrack track) {
						track.flush();
	        			// At the marker, the next idle animation is scheduled and status returns
	        			// to idle so listening can start again.
	        			lastAnimationBreak = System.currentTimeMillis()+ANIMATION_DELAY[(new Random()).nextInt(ANIMATION_DELAY.length)];
						status = STATUS_IDLE;
					}

					@Override
					public void onPeriodicNotification(AudioTrack track) {}
				});
				// The kill flag is checked again so a stop during setup keeps the track silent.
				if(!killPlaying) {
					audioTrack.play();
					audioTrack.write(bufferRecordedMethod, 0, bufferRecordedMethod.length);
				}
	        }
	    };
	    threadPlaying.start();
	}
	
	/**
	 * Number 0 means listening: it shows the idle frames and starts recording if no session is
	 * live. Any other number stops recording first; a negative number is replaced by a random
	 * entry of Options.ANIMATION_IDLE.
	 */
	public void playAnimation(int animation) {
		if(animation==0) {
			status = STATUS_ANIMATION_IDLE;
			if(!liveRecording) {
				startAudioRecording();
			}
		} else {
			status = STATUS_ANIMATION;
			stopRecording();
			if(animation<0) {
				animation = Options.ANIMATION_IDLE[(new Random()).nextInt(Options.ANIMATION_IDLE.length)];
				
				// Sometimes replay the last recording instead
				if(lastBufferRecorded.size()>0 && (new Random()).nextInt(2)==0) {
					// When a last recording exists, an idle break replays it half of the time
					// instead of an idle animation.
					playAudioRecording(true);
					return;
				}
			}
		}
		playLayoutAnimation(animation);
		// Number -9 plays a random extended sound through MediaPlayer; other numbers play their
		// SoundPool sound if one was loaded.
		if(animation==-9) {
		    final Thread thread = new Thread() {
		        public void run() {
	        		if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
	        			mediaPlayer.stop();
	        		}
	        		if(mediaPlayer!=null) {
	        			mediaPlayer.release();
	        		}
			        // Any previous player is stopped and released before a new one is created for
			        // a random resource from soundFileExtended.
			        mediaPlayer = MediaPlayer.create(getBaseContext(), soundFileExtended.get((new Random()).nextInt(soundFileExtended.size())));
		            try {
						mediaPlayer.start();
					} catch(IllegalStateException e) {
					}
			        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				        public void onPrepared(MediaPlayer mp) {
				        	mp.start();
				        }
				    });
			        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				        public void onCompletion(MediaPlayer mp) {
				        	// 999 is past the end of any frame list, so the next frame tick wraps
				        	// and ends the animation.
				        	animationShowPosition = 999;
				        	mp.reset();
				        }
				    });
		        }
			};
		    thread.start();
		} else if(soundFile.get(animation)>-1) {
		    // SoundPool was built for one stream, so this sound replaces any sound still playing.
		    final int animationSound = animation;
		    final Thread thread = new Thread() {
		        public void run() {
		           streamId = soundPool.play(soundFile.get(animationSound), 1, 1, 1, 0, 1);
		        }
			};
		    thread.start();
		}
	}
	
	/**
	 * Draw the avatar
	 */
    private int animationShowPosition;
	/**
	 * Shows the frames of one animation every 150 ms on a fresh timer[3], first cancelling the
	 * previous one; when the frames run out in STATUS_ANIMATION it ends the animation, and in any
	 * other status it loops.
	 */
	public void playLayoutAnimation(final int animation) {
		if(timer[3]!=null) {
			timer[3].cancel();
		}
		animationShow = animation;
		animationShowPosition = 0;
		animationRun = true;
		final Handler handler = new Handler();
        timer[3] = new Timer();
        timer[3].schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                		// On wrap, piano animations 18 to 31 continue with animation 0 and keep
                		// the animation status; any other animation sets the next break time,
                		// returns to idle, stops its sound and cancels this timer.
                		if(animationShowPosition>=animationPool.get(animationShow).size()) {
        					animationShowPosition = 0;
                			if(status==STATUS_ANIMATION) {
                				if(animationShow>=18 && animationShow<32) {
	                				playLayoutAnimation(0);
                				} else {
		                			lastAnimationBreak = System.currentTimeMillis()+ANIMATION_DELAY[(new Random()).nextInt(ANIMATION_DELAY.length)];
		                			status = STATUS_IDLE;
		                			soundPool.stop(streamId);
		                			timer[3].cancel();
		        	                animationRun = false;
                				}
                			}
                		} if(animationRun) {
                			try {
                				imageViewAnimation.setImageResource(animationPool.get(animationShow).get(animationShowPosition++));
                			} catch(ArrayIndexOutOfBoundsException exp) {}
                		}
                    }
                });
            }
        }, 0L, ANIMATION_INTERVAL);
        if(setVibration) {
        	// The vibration pattern comes from Options.VIBRATOR_POOL at the animation number and
        	// plays once, since the repeat index is -1.
        	vibrator.vibrate(Options.VIBRATOR_POOL[animation], -1);
        }
	}
	
	/**
	 * Ends recording: the thread's loop stops and killRecording makes its end handler skip
	 * playback.
	 */
	public void stopRecording() {
		killRecording = true;
		isRecording = false;
		liveRecording = false;
	}
	
	/**
	 * Sets the kill flag first so playback threads not yet started stay silent, then stops
	 * MediaPlayer and AudioTrack.
	 */
	public void stopPlaying() {
		killPlaying = true;
		if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if(audioTrack!=null) {
			// stop throws IllegalStateException if the track never initialized; flush still runs
			// after it.
			try {
				audioTrack.stop();
			} catch(IllegalStateException e) {
			}
			audioTrack.flush();
		}
	}
	
	/**
	 * Stops the SoundPool stream, vibration and the frame timer; the status is not changed here.
	 */
	public void stopAnimation() {
		soundPool.stop(streamId);
		vibrator.cancel();
		if(timer[3]!=null) {
			timer[3].cancel();
		}
	}
	
	/**
	 * Opening shows the layout, then slides it in; closing starts the slide-out, then hides the
	 * layout. The icon changes to match.
	 */
	public void refreshPiano() {
		if(isPianoAvailable) {
			imageViewPiano.setImageResource(R.drawable.icon_piano_off);
			linearLayoutPiano.setVisibility(View.VISIBLE);
			linearLayoutPiano.startAnimation(animationPiano[0]);
		} else {
			imageViewPiano.setImageResource(R.drawable.icon_piano_on);
			linearLayoutPiano.startAnimation(animationPiano[1]);
			linearLayoutPiano.setVisibility(View.GONE);
		}
	}
	
    /**
     * Menu items come from R.menu.main and are handled in onOptionsItemSelected.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return(true);
	}
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch(item.getItemId()) {
			case R.id.menu_info:
				handled = true;
				intent = new Intent(this,Info.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				break;
			// Link
			case R.id.menu_more:
				handled = true;
				// Opens a store search for the publisher's apps in a new task.
				intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:\"Sample Publisher\""));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case R.id.menu_preferences:
				handled = true;
				startActivity(new Intent(this,UserPreferences.class));
				break;
		}    
		return(handled);
	}
	
	/**
	 * Deal with animation
	 */
	final class MyOnTouchListener implements View.OnTouchListener {
		
		/**
		 * On ACTION_DOWN, at most once per 50 ms, stops every sound, animation and recording, then
		 * starts the animation number mapped to the touched view; pairs of piano keys with the
		 * same number share one sound. Returning false leaves the event unconsumed.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				if(System.currentTimeMillis()>lastAnimationTouch) {
					stopAnimation();
					stopPlaying();
					stopRecording();
					lastAnimationTouch = System.currentTimeMillis()+ANIMATION_TOUCH_DELAY;
					switch(view.getId()) {
						case R.id.ViewMainTouch1: playAnimation(17); break;
						case R.id.ViewMainTouch2: playAnimation(5); break;
						case R.id.ViewMainTouch3: playAnimation(11); break;
						case R.id.ViewMainTouch4: playAnimation(10); break;
						case R.id.ViewMainTouch5: playAnimation(12); break;
						case R.id.ViewMainTouch12: playAnimation(7); break;
						case R.id.ViewMainTouch6: playAnimation(14); break;
						case R.id.ViewMainTouch7: playAnimation(9); break;
						case R.id.ViewMainTouch8: playAnimation(16); break;
						case R.id.ViewMainTouch9: playAnimation(7); break;
						case R.id.ViewMainTouch10: playAnimation(5); break;
						case R.id.ViewMainTouch11: playAnimation(8); break;
						case R.id.ImageViewMainTouchIcon1: playAnimation(6); break;
						case R.id.ImageViewMainTouchIcon2: playAnimation(13); break;
						case R.id.ImageViewMainTouchIcon3: playAnimation(15); break;
						case R.id.ImageViewMainTouchIcon4: playAnimation(4); break;
						case R.id.ImageViewMainTouchIcon5: playAnimation(3); break;
						case R.id.ViewMainPiano1_1: playAnimation(18); break;
						case R.id.ViewMainPiano1_2: playAnimation(20); break;
						case R.id.ViewMainPiano1_3: playAnimation(22); break;
						case R.id.ViewMainPiano1_4: playAnimation(23); break;
						case R.id.ViewMainPiano1_5: playAnimation(25); break;
						case R.id.ViewMainPiano1_6: playAnimation(27); break;
						case R.id.ViewMainPiano1_7: playAnimation(29); break;
						case R.id.ViewMainPiano1_8: playAnimation(30); break;
						case R.id.ViewMainPiano2_3: playAnimation(19); break;
						case R.id.ViewMainPiano2_4: playAnimation(19); break;
						case R.id.ViewMainPiano2_6: playAnimation(21); break;
						case R.id.ViewMainPiano2_7: playAnimation(21); break;
						case R.id.ViewMainPiano2_12: playAnimation(24); break;
						case R.id.ViewMainPiano2_13: playAnimation(24); break;
						case R.id.ViewMainPiano2_15: playAnimation(26); break;
						case R.id.ViewMainPiano2_16: playAnimation(26); break;
						case R.id.ViewMainPiano2_18: playAnimation(28); break;
						case R.id.ViewMainPiano2_19: playAnimation(28); break;
						case R.id.ViewMainPiano2_23: playAnimation(31); break;
						case R.id.ViewMainPiano2_24: playAnimation(31); break;
					}
				}
			}
			return(false);
		}
	};
	
    /**
     * Class for interacting with the main interface of the ad.
     */
    public class LinkWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links outside the app's ad host open in an external viewer, while ad host links load
			// in this view; returning true means the WebView does not load the URL itself.
			if(!url.startsWith("http://"+appNameUrl+".")) {
 				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				view.loadUrl(url);
			}
			return(true);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// After a successful reload, the web view is shown unless the server sends the
			// noad.html page, in which case the AdMob banner is shown.
			if(runLoad) {
				if(url.contains("noad.html")) {
					view.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.VISIBLE);
					adView.setVisibility(View.GONE);
				}
			}
		}
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// On error the AdMob banner is shown and runLoad is cleared, so onPageFinished for the
			// failed load changes nothing until the next reload sets it again.
			runLoad = false;
			view.setVisibility(View.GONE);
			adView.setVisibility(View.VISIBLE);
        }
	}
}
