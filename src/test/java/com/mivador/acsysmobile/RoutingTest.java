package com.mivador.acsysmobile;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The start of each flavor (subclasses run under the others): registration first, login once registered. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    Class<?> registrationScreen() {
        return ActivityRegister.class;
    }

    @Test
    public void startOpensRegistrationThenLoginOnceRegistered() {
        assertEquals(registrationScreen(), AppDriver.start().getClass());
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("user_registered", "true").commit();
        assertEquals(ActivityLogin.class, AppDriver.start().getClass());
    }
}
