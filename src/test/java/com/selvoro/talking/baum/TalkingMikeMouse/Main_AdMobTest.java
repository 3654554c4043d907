/*
 * Robolectric tests for the ad-carrying screen Main_AdMob: start-up help and wake lock, the touch
 * guard, the ad-free prompt, the options menu, the rotating internal ads, the web ad with its
 * banner fallback and the game hub. start keeps every controller it builds, because some tests
 * start the screen twice, and the @After method stops them all. Screens.started pops the next
 * started intent, so tests that don't check the help screen call it once after start to drop the
 * Info intent the first start sends.
 */
package com.selvoro.talking.baum.TalkingMikeMouse;

import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.drawable;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.pass;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.played;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.preferences;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.started;
import static com.selvoro.talking.baum.TalkingMikeMouse.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Main_AdMobTest {
    
    private final List<ActivityController<Main_AdMob>> controllers = new ArrayList<ActivityController<Main_AdMob>>();
    
    // Ends the screens' timers and recording threads, which would run on into the next test.
    @After
    public void stop() {
        for (final ActivityController<Main_AdMob> controller : controllers) {
            controller.stop();
        }
    }
    
    private Main_AdMob start() {
        final ActivityController<Main_AdMob> controller = Robolectric.buildActivity(Main_AdMob.class);
        controllers.add(controller);
        return controller.setup().get();
    }
    
    private void answer(int button) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the button click posts, such as starting an
        // activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
    
    @Test
    public void startHoldsWakeLockAndShowsInfoOnce() {
        start();
        final Intent info = started();
        assertEquals(Info.class.getName(), info.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The help screen is built from the very intent the first start sent.
        final Info infoScreen = Robolectric.buildActivity(Info.class, info).setup().get();
        // Info sets a bare TextView as its content, so it is the first child of the content frame.
        final TextView help = (TextView) ((ViewGroup) infoScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(infoScreen.getString(R.string.info_text), help.getText().toString());
        controllers.get(0).stop();
        // Cleared so the @After method does not stop that controller a second time.
        controllers.clear();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        
        start();
        // The second start runs on the same application state as the first and sends no help
        // intent.
        assertNull(started());
    }
    
    @Test
    public void touchesPlayTheirSlotsButNotTwiceWithin50Ms() throws Exception {
        final Main_AdMob main = start();
        // Opening the piano makes its keys reachable for the touch that follows.
        main.findViewById(R.id.ImageViewMainPiano).performClick();
        touch(main.findViewById(R.id.ViewMainTouch1));
        pass(100);
        assertTrue(played(main, 17));
        touch(main.findViewById(R.id.ViewMainPiano1_8));
        // Touched right after the piano key, within 50 ms, so slot 6 is expected not to play.
        touch(main.findViewById(R.id.ImageViewMainTouchIcon1));
        pass(100);
        assertTrue(played(main, 30));
        assertFalse(played(main, 6));
        // After the 100 ms pass the same touch is far enough from the last one to play slot 6.
        touch(main.findViewById(R.id.ImageViewMainTouchIcon1));
        pass(100);
        assertTrue(played(main, 6));
    }
    
    @Test
    public void noAdsAsksThenOpensTheAdFreeVersionButNotOverThePiano() {
        final Main_AdMob main = start();
        started();
        main.findViewById(R.id.ImageViewMainPiano).performClick();
        main.findViewById(R.id.ImageViewMainNoAds).performClick();
        // No dialog while the piano is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.findViewById(R.id.ImageViewMainPiano).performClick();
        main.findViewById(R.id.ImageViewMainNoAds).performClick();
        assertEquals(main.getString(R.string.noads_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer opens the same market link as Options.AD_INTERN_LINK[0].
        assertEquals("market://details?id=com.selvoro.talking.baum.TalkingMikeMouseAdFree", started().getDataString());
    }
    
    @Test
    public void optionsMenuOpensInfoMoreAndPreferences() {
        final Main_AdMob main = start();
        started();
        final Menu menu = new RoboMenu(main);
        // RoboMenu lets the screen inflate its options menu without a real action bar.
        main.onCreateOptionsMenu(menu);
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.menu_info)));
        assertEquals(Info.class.getName(), started().getComponent().getClassName());
        main.onOptionsItemSelected(menu.findItem(R.id.menu_more));
        // The more item opens a market search for the publisher's games.
        assertEquals("market://search?q=pub:\"Sample Publisher\"", started().getDataString());
        main.onOptionsItemSelected(menu.findItem(R.id.menu_preferences));
        assertEquals(UserPreferences.class.getName(), started().getComponent().getClassName());
    }
    
    @Test
    public void internalAdsShowOtherGamesForTwoRoundsAndOpenTheOneTapped() throws Exception {
        preferences().edit().putBoolean("AdInternShow", false).commit();
        // Started with the flag off, this screen's internal ad view is expected to stay hidden.
        final View hidden = start().findViewById(R.id.ImageViewMainAdIntern);
        preferences().edit().putBoolean("AdInternShow", true).commit();
        final Main_AdMob main = start();
        final View adIntern = main.findViewById(R.id.ImageViewMainAdIntern);
        // The first internal ad shows within 7.5 s.
        pass(7500);
        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals(View.VISIBLE, adIntern.getVisibility());
        assertEquals("offer_adfree", drawable(main.findViewById(R.id.ImageViewMainAdIntern)));
        
        started();
        adIntern.performClick();
        // A tap asks first, and the dialog names the game shown.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(Options.AD_INTERN_TITLE[0]));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Options.AD_INTERN_LINK[0], started().getDataString());
        
        pass(20000);
        // After one more 20 s interval the second round still shows the first image.
        assertEquals("offer_adfree", drawable(main.findViewById(R.id.ImageViewMainAdIntern)));
        pass(20000);
        // After the next interval the view is hidden, so the rotation ends after two rounds.
        assertEquals(View.GONE, adIntern.getVisibility());
    }
    
    @Test
    public void webAdLoadsItsPageAndFallsBackToTheBanner() throws Exception {
        final Main_AdMob main = start();
        started();
        // Lets the posted page load reach the WebView before its last URL is read.
        pass(100);
        final WebView webView = main.findViewById(R.id.WebViewMainAd);
        final String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page.startsWith("http://talkingmikemouse.android.ads.example/android/ad/talking/ad_top.pl?app="));
        final WebViewClient client = shadowOf(webView).getWebViewClient();
        // The banner is the second child of the ad bar, after the WebView.
        final View banner = ((LinearLayout) main.findViewById(R.id.LinearLayoutMainAd)).getChildAt(1);
        
        client.onPageFinished(webView, page);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, banner.getVisibility());
        // A finished page other than the ad page hides the web ad and shows the banner instead.
        client.onPageFinished(webView, "http://talkingmikemouse.android.ads.example/noad.html");
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        client.onPageFinished(webView, page);
        // A load error after a good page also falls back to the banner.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", page);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        
        // A link on the ad host loads inside the WebView and starts no activity.
        client.shouldOverrideUrlLoading(webView, "http://talkingmikemouse.android.ads.example/next.html");
        assertEquals("http://talkingmikemouse.android.ads.example/next.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(started());
        // A link on any other host is handed to an ACTION_VIEW intent instead.
        client.shouldOverrideUrlLoading(webView, "http://games.example/");
        assertEquals("http://games.example/", started().getDataString());
    }
    
    @Test
    public void bannerSitsInTheAdBarAndGameHubOpensHubOfCategory0() {
        final Main_AdMob main = start();
        started();
        assertTrue(((LinearLayout) main.findViewById(R.id.LinearLayoutMainAd)).getChildAt(1) instanceof AdView);
        main.findViewById(R.id.ImageViewMainGameHub).performClick();
        final Intent intent = started();
        assertEquals(Hub.class.getName(), intent.getComponent().getClassName());
        // -1 as default makes the check fail if the Category extra is missing.
        assertEquals(0, intent.getIntExtra("Category", -1));
    }
}
