/*
 * Robolectric tests that drive the app from the launcher entry through PIN entry, option setup,
 * arming, shake detection and the PIN-guarded stop, checking screens, stored preferences, the
 * ongoing notification and the alarm, vibration and torch effects. All tests share the
 * application's default SharedPreferences, the same store MyUtils opens, and read ShakeService's
 * static isLightOn and blinking fields. The helpers below carry the call order the service needs:
 * startShakeService registers an accelerometer and media info before creating the service, shake
 * then feeds readings to the registered listeners, and enterPin answers the most recent PIN dialog
 * and runs the main looper.
 */
package com.garrero.donttouchmyphone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void launcherStartsMainActivityWhoseButtonOpensStartActivity() throws Exception {
        // Restricting the query to this package makes the first match this app's launcher entry,
        // so the test finds it from the manifest instead of assuming MainActivity; get(0) throws
        // if none is declared.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, found.activityInfo.name);
        Activity main = Robolectric.buildActivity(
                Class.forName(found.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        assertTrue(main instanceof MainActivity);
        assertTrue(main.findViewById(R.id.startActivityBtn).isShown());
        main.findViewById(R.id.startActivityBtn).performClick();
        assertEquals(StartActivity.class.getName(), nextActivity());
        // Matches the finish() in MainActivity.onClick.
        assertTrue(main.isFinishing());
    }

    @Test
    public void startRefusesAnEmptyPinAndSavesAFourDigitOne() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        EditText pin = start.findViewById(R.id.pinEditText);
        // Masking with TYPE_MASK_CLASS drops variation and flag bits, so a number field with extra
        // flags still passes.
        assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getInputType() & InputType.TYPE_MASK_CLASS);

        start.findViewById(R.id.start).performClick();
        assertEquals("FIELD CANNOT BE EMPTY", pin.getError().toString());
        // No PIN is stored, no screen is started and StartActivity stays open after an empty
        // entry.
        assertFalse(prefs.contains("PIN"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(start.isFinishing());

        // Five digits are typed and only the first four, "1234", are expected in the store.
        pin.setText("12345");
        start.findViewById(R.id.start).performClick();
        assertEquals("1234", prefs.getString("PIN", null));
        assertEquals(PinSetupActivity.class.getName(), nextActivity());
        assertTrue(start.isFinishing());
    }

    @Test
    public void backLeadsToThePreviousScreen() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.back).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity());
        assertTrue(start.isFinishing());

        // The system back action on PinSetupActivity, not a button, is what leads back to
        // StartActivity.
        Robolectric.buildActivity(PinSetupActivity.class).setup().get().onBackPressed();
        assertEquals(StartActivity.class.getName(), nextActivity());
    }

    @Test
    public void optionsToggleAreStoredAndShownOnReopen() {
        PinSetupActivity setup = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        ImageView flash = setup.findViewById(R.id.flasha);
        ImageView vibration = setup.findViewById(R.id.vibrata);
        // With no stored "flash" value the flash option starts unpressed.
        assertEquals(R.drawable.unpresed, imageOf(flash));

        flash.performClick();
        vibration.performClick();
        assertEquals(R.drawable.presed, imageOf(vibration));
        // A second click turns vibration back off, so each click toggles both the image and the
        // stored value.
        vibration.performClick();
        assertEquals(R.drawable.presed, imageOf(flash));
        assertEquals(R.drawable.unpresed, imageOf(vibration));
        // The defaults are chosen opposite to the expected results, so each assert proves a value
        // was actually written: true for flash, false for vibration.
        assertTrue(prefs.getBoolean("flash", false));
        assertFalse(prefs.getBoolean("vibration", true));

        // A fresh instance must read the toggles back from the preferences to show them.
        PinSetupActivity reopened = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        assertEquals(R.drawable.presed, imageOf(reopened.findViewById(R.id.flasha)));
        assertEquals(R.drawable.unpresed, imageOf(reopened.findViewById(R.id.vibrata)));
    }

    @Test
    public void startButtonArmsAfterOneSecond() throws Exception {
        PinSetupActivity setup = Robolectric.buildActivity(PinSetupActivity.class).setup().get();
        setup.findViewById(R.id.startBtn).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        // Waits in real time, up to 100 × 50 ms = 5 s, and stops as soon as the screen finishes.
        for (int i = 0; i < 100 && !setup.isFinishing(); i++) Thread.sleep(50);

        assertTrue(setup.isFinishing());
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The armed notification is posted under id 2; the stop test posts id 2 itself to check
        // that it is cancelled.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notifText), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FinalActivity.class.getName(), tap.getComponent().getClassName());
        // Exact equality means no flags beyond NEW_TASK and CLEAR_TASK are set on the tap intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tap.getFlags());
    }

    @Test
    @Config(shadows = OneCamera.class)
    public void shakeSoundsTheAlarmVibratesAndBlinksOnce() {
        // held is static, so clearing it stops a camera left open by an earlier test from making
        // open() throw.
        OneCamera.held = null;
        // commit() writes synchronously, so the service sees both options when it starts.
        prefs.edit().putBoolean("flash", true).putBoolean("vibration", true).commit();
        ShakeService service = startShakeService().get();
        MediaPlayer alarm = ReflectionHelpers.getField(service, "backgroundAlarm");
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(alarm.isLooping());
        // Starting the service raises the music stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Baseline (0, 0), then x changes by 3 and y by 0: the changes differ and one is at least
        // 2, so the alarm starts.
        shake(0, 0);
        shake(3, 0);
        assertTrue(alarm.isPlaying());
        assertEquals(700, shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // After the alarm starts the service no longer listens to the accelerometer.
        assertFalse(sensors().hasListener(service));
        boolean light = ShakeService.isLightOn;
        // The torch state flips every 500 ms of looper time: once after the first step, back again
        // after the second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!light, ShakeService.isLightOn);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(light, ShakeService.isLightOn);
    }

    @Test
    public void onlyAChangeOfAtLeastTwoThatDiffersBetweenXAndYSoundsTheAlarm() {
        // No options are stored here, so flash and vibration stay off.
        ShakeService service = startShakeService().get();
        MediaPlayer alarm = ReflectionHelpers.getField(service, "backgroundAlarm");
        shake(5, 5);     // the first reading sets the baseline only
        shake(6.5f, 5);  // each change is below 2.0, and the baseline follows it
        shake(8, 5);
        shake(11, 8);    // equal x and y changes
        assertFalse(alarm.isPlaying());
        assertTrue(sensors().hasListener(service));

        shake(11, 12);   // y alone, with both options off
        assertTrue(alarm.isPlaying());
        assertFalse(ShakeService.blinking);
        // A reading of 0 ms shows the vibrator was never started.
        assertEquals(0, shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void stopNeedsTheRightPinUnlessNoneIsStored() {
        // A stored PIN makes the stop button ask for it in a dialog.
        prefs.edit().putString("PIN", "1234").commit();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(2, new Notification());
        FinalActivity stop = Robolectric.buildActivity(FinalActivity.class).setup().get();

        stop.findViewById(R.id.stopBtn).performClick();
        enterPin("4321");
        // A wrong PIN shows the incorrect-PIN toast and leaves the service running.
        assertEquals(app.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStoppedService());

        stop.findViewById(R.id.stopBtn).performClick();
        enterPin("1234");
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The right PIN cancels the notification, stops the service and returns to
        // PinSetupActivity.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(PinSetupActivity.class.getName(), nextActivity());

        prefs.edit().remove("PIN").commit();
        ShadowAlertDialog.reset();
        // With no stored PIN the service is stopped at once, without any dialog.
        stop.findViewById(R.id.stopBtn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ShakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    @Config(shadows = OneCamera.class)
    public void rightPinEndsTheTorchBlinkingAndReleasesTheAlarm() {
        OneCamera.held = null;
        prefs.edit().putBoolean("flash", true).putString("PIN", "1234").commit();
        ServiceController<ShakeService> controller = startShakeService();
        MediaPlayer alarm = ReflectionHelpers.getField(controller.get(), "backgroundAlarm");
        shake(0, 0);
        shake(3, 0);
        // Half a second of looper time starts the torch blinking before the stop.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

        FinalActivity stop = Robolectric.buildActivity(FinalActivity.class).setup().get();
        stop.findViewById(R.id.stopBtn).performClick();
        enterPin("1234");
        controller.destroy();  // the host stops the service that FinalActivity asked it to stop
        // Destroying the service releases the alarm player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());

        boolean light = ShakeService.isLightOn;
        // Two seconds later the torch state has not changed, and no task remains scheduled on the
        // main looper, so the blinking callback was removed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(light, ShakeService.isLightOn);
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        // The camera must be released too, or a later open() through OneCamera would throw.
        assertTrue(shadowOf(OneCamera.held).isReleased());
    }

    /** A device's one camera: as on Android, it can't be opened again before it is released. */
    @Implements(Camera.class)
    public static class OneCamera extends ShadowCamera {
        static Camera held;

        @Implementation
        protected static Camera open() {
            // Opening again while the last camera is still unreleased throws, as a real device
            // would.
            if (held != null && !shadowOf(held).isReleased()) throw new RuntimeException("camera in use");
            // Camera 0 is opened and kept in held so that tests can check its release.
            return held = ShadowCamera.open(0);
        }
    }

    private String nextActivity() {
        // Takes the next recorded activity start off the shadow's queue, so each call checks a new
        // start; it throws if none was recorded.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static int imageOf(ImageView view) {
        // Gives the resource id the drawable was created from, which is compared with R.drawable
        // values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private ShadowSensorManager sensors() {
        return shadowOf(app.getSystemService(SensorManager.class));
    }

    private ServiceController<ShakeService> startShakeService() {
        // The accelerometer must exist before the service is created, or it would have no sensor
        // to register for.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Gives every media source a 1000 ms duration and no preparation delay so the alarm player
        // can load in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(ShakeService.class).create().startCommand(0, 1);
    }

    private void shake(float x, float y) {
        // z stays at 9.8 in every reading; only x and y vary between calls.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(app.getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, 9.8f}).build());
    }

    private static void enterPin(String pin) {
        // Uses the most recent dialog, so it must follow the stop click that opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm click posted to the main looper before the test checks its
        // results.
        shadowOf(getMainLooper()).idle();
    }
}
