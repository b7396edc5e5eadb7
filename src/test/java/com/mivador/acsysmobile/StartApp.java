package com.mivador.acsysmobile;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The README's start command: runs the flavor's program with the server stand-in up and prints the screen reached. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StubServer.shared();
        Activity screen = AppDriver.start();
        View title = screen.findViewById(R.id.txtTitlebar);
        System.out.println("program " + RuntimeEnvironment.getApplication().getPackageName() + " reached "
                + screen.getClass().getName()
                + (title instanceof TextView ? " \"" + ((TextView) title).getText() + "\"" : ""));
    }
}
