/*
 * Checks which screen the app's start opens and how the launcher asks for permissions.
 * registrationScreen is the hook that subclasses override to change the expected first screen. The
 * first test flips the stored registered flag between two starts. The second builds the launcher
 * one lifecycle step at a time, so the fingerprint service can be removed before the activity
 * starts.
 */
package com.mivador.acsysmobile;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The start of each flavor (subclasses run under the others): registration first, login once registered. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /**
     * This is the expected first screen on a fresh install; RoutingFBlelckTest overrides it.
     */
    Class<?> registrationScreen() {
        return ActivityRegister.class;
    }

    @Test
    public void startOpensRegistrationThenLoginOnceRegistered() {
        assertEquals(registrationScreen(), AppDriver.start().getClass());
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the second start already reads user_registered as
        // "true".
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("user_registered", "true").commit();
        assertEquals(ActivityLogin.class, AppDriver.start().getClass());
    }

    @Test
    public void launcherWithoutFingerprintServiceAsksForPermissionsOnlyWhileInFront() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create() runs at first, so that the base context exists and its fingerprint service
        // can be removed before start and resume.
        ActivityController<ActivityMain> launcher = Robolectric.buildActivity(ActivityMain.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        ShadowContextImpl phone = Shadow.extract(launcher.get().getBaseContext());
        phone.removeSystemService(Context.FINGERPRINT_SERVICE); // a phone without a fingerprint sensor has none
        launcher.start().resume();
        // The permission request is expected within two idle seconds of the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher.get()).getLastRequestedPermission();
        assertNotNull(asked);
        launcher.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // assertSame checks object identity: five idle seconds after pause, no new request may
        // have replaced the recorded one.
        assertSame(asked, shadowOf(launcher.get()).getLastRequestedPermission());
    }
}
