/*
 * Robolectric tests for MainActivity, the control screen. setUp starts DeviceStub, a local HTTP
 * server that records the paths posted to it, and points device.url at it before the activity is
 * built. The tests cover menu targets, the double back press to exit, the image shrinking on a
 * timer, the direction buttons and refresh, voice commands, and text-to-speech start-up. The
 * static helpers awaitToast and assertStarts are shared with BackupViewReportTest.
 */
package com.example.geophinex_v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    DeviceStub device;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        device = new DeviceStub();
        // refreshReportsConnectionState changes this property after the activity exists and then
        // sees a failed connection, so the address is read for each request.
        System.setProperty("device.url", device.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        device.stop();
        // Clearing the property stops a changed address from leaking into later tests.
        System.clearProperty("device.url");
    }

    /** Runs the main looper until the toast shows, for at most 10 s. */
    static void awaitToast(String text) throws InterruptedException {
        // Up to 200 rounds of 50 ms give about a 10 s limit, and the loop stops as soon as the
        // toast is seen. The sleep lets background work finish, and idle runs main-looper tasks,
        // such as the toast, that the work posted.
        for (int i = 0; i < 200 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the toast never showed, the failure message names its text.
        assertTrue("toast " + text, ShadowToast.showedToast(text));
    }

    static void assertStarts(Activity from, Class<?> screen) {
        // getNextStartedActivity consumes the intent, so calls made one after another check
        // successive starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building the target from the captured intent and checking for a non-empty title shows
        // that the screen opens and sets a title.
        Activity opened = Robolectric.buildActivity(screen.asSubclass(Activity.class), next).setup().get();
        assertFalse(opened.getTitle().toString().isEmpty());
    }

    @Test
    public void menuToastsControlAndOpensScreens() {
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.control);
        assertEquals("Control Activity", ShadowToast.getTextOfLatestToast());
        // On this screen the control item only toasts and starts nothing.
        assertEquals(null, shadow.getNextStartedActivity());
        shadow.clickMenuItem(R.id.location);
        assertStarts(activity, py_req.class);
        shadow.clickMenuItem(R.id.backup);
        assertStarts(activity, backup.class);
        shadow.clickMenuItem(R.id.report);
        assertStarts(activity, report.class);
    }

    @Test
    public void backTwiceWithinThreeSecondsCloses() {
        activity.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 3100 ms passes the 3 s window, so the next press counts as a first press again. Only the
        // press after it, made within the window, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pictureShrinksAfterOneSecond() {
        ImageView image = activity.findViewById(R.id.imageView);
        // The width starts at some value other than 1. After one second of looper time it is set
        // to 1.
        assertTrue(image.getLayoutParams().width != 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, image.getLayoutParams().width);
    }

    @Test
    public void buttonsPostTheirCommands() throws Exception {
        int[] buttons = {R.id.btn_left, R.id.btn_up, R.id.btn_down, R.id.btn_right};
        for (int button : buttons) {
            // The reset makes awaitToast wait for this button's own toast, not one left from an
            // earlier button.
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            awaitToast("Successfully Connected with GeoPhinex");
        }
        // Each button posts once, in order, to its own path on the device server.
        assertEquals(Arrays.asList("/left", "/up", "/down", "/right"), device.paths);
    }

    @Test
    public void refreshReportsConnectionState() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.ic_refresh);
        awaitToast("Successfully Connected with GeoPhinex");
        // refresh posts to the root path "/".
        assertEquals(Arrays.asList("/"), device.paths);

        // A reply that is not JSON is reported as "Incorrect JSON".
        device.reply = "<html>busy</html>";
        shadowOf(activity).clickMenuItem(R.id.ic_refresh);
        awaitToast("Incorrect JSON");

        // Closing a socket bound to port 0 leaves a port with no listener, so the refresh fails
        // with "Not Connected!!!".
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("device.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        shadowOf(activity).clickMenuItem(R.id.ic_refresh);
        awaitToast("Not Connected!!!");
    }

    @Test
    public void voiceCommandsSendAndSpeak() throws Exception {
        // Nothing resolves the speech recognition intent yet, so the activity reports that speech
        // input is unsupported.
        activity.GetSpeachInput(null);
        assertEquals("Your device doesnt support Speach Input", ShadowToast.getTextOfLatestToast());

        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(recognizer);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering a recognizer activity with this filter, including the DEFAULT category,
        // makes the intent resolve for the next calls.
        packages.addIntentFilterForActivity(recognizer, filter);
        // This is the last TextToSpeech instance created, which the test takes to be the one the
        // activity made when it was built.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        speak("home");
        // "home" gives a toast and speaks a confirmation, and the device server records a post to
        // /left.
        awaitToast("Home Executed");
        assertEquals("Home Button Executed", tts.getLastSpokenText());
        awaitToast("Successfully Connected with GeoPhinex");
        assertEquals(Arrays.asList("/left"), device.paths);

        speak("sideways");
        // A word with no command is answered by speaking "Try Again".
        assertEquals("Try Again", tts.getLastSpokenText());
    }

    private void speak(String word) {
        activity.GetSpeachInput(null);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The recognized word is handed back as a RESULT_OK result carrying a one-item
        // EXTRA_RESULTS list, the same shape a real recognizer returns.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(word))));
    }

    @Test
    public void textToSpeechStartIsReported() {
        TextToSpeech.OnInitListener init = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        // SUCCESS before the default locale is available gives "Language not Supported". After
        // addLanguageAvailability it gives "TTS Enabled", and ERROR gives the failure toast.
        init.onInit(TextToSpeech.SUCCESS);
        assertEquals("Language not Supported", ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        init.onInit(TextToSpeech.SUCCESS);
        assertEquals("TTS Enabled", ShadowToast.getTextOfLatestToast());
        init.onInit(TextToSpeech.ERROR);
        assertEquals("TTS Initialization has failed", ShadowToast.getTextOfLatestToast());
    }
}
