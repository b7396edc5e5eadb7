package com.mivador.acsysmobile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.mivador.acsysmobile.utils.ViewUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the program as Android would under Robolectric: the manifest's launcher first, then each screen it starts. */
public final class AppDriver {

    public static final String CLOUD = "http://127.0.0.1:8731/";
    public static final String SERVER_ID = "demo";
    public static final String KEY = "ABC1234";
    public static final String IMEI = "356938035643809";
    public static final String PIN = "1234";
    public static final String PASSWORD = "Aa,1234";

    private AppDriver() {
    }

    /** Leaves this phone registered as registration does: the app's prefs and the server's record of the key. */
    public static void registered(StubServer server) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("com.mivador.Cloud", CLOUD).putString("com.mivador.CloudName", "Local server")
                .putString("com.mivador.ServerId", SERVER_ID).putString("com.mivador.KeySerialNumber", KEY)
                .putString("com.mivador.IMEI", IMEI).putString("com.mivador.Pin", PIN)
                .putString("app_password", PASSWORD).putString("user_registered", "true").commit();
        JsonObject key = server.state.find("keys", "serial", KEY);
        key.addProperty("imei", IMEI);
        key.addProperty("pin", PIN);
    }

    /** Starts the program of a registered phone and logs in with the password; returns the landing screen. */
    public static Activity signIn() {
        Activity login = start();
        ((EditText) login.findViewById(R.id.l_et_password)).setText(PASSWORD);
        login.findViewById(R.id.l_ll_login).performClick();
        Activity landing = next(login);
        if (landing == null) {
            throw new AssertionError("login did not open the landing screen");
        }
        return landing;
    }

    /** Starts the launcher, grants each permission it asks for as a user would, and returns the screen it opens. */
    public static Activity start() {
        ViewUtils.progressDialog = null; // a new process holds none of the dialogs an earlier test left
        ViewUtils.progressDialogList = null;
        Application app = RuntimeEnvironment.getApplication();
        Activity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int second = 0; second < 60; second++) {
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            if (request != null) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            Activity next = next(main);
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        throw new AssertionError("the launcher did not move on");
    }

    /** Creates, starts and resumes the activity an intent names, as Android does for startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the activity started last, launched; null when it started none. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity(); // the system's permission dialog, not an app screen
        }
        return intent == null ? null : AppDriver.<T>launch(intent);
    }

    /** Runs the main looper until the condition holds (server replies arrive from other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
