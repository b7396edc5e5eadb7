/*
 * Inherits RoutingTest's cases, but overrides registrationScreen to expect ActivityBleLckURegister
 * instead.
 */
package com.mivador.acsysmobile;

import com.mivador.acsysmobile.blelck.ActivityBleLckURegister;

public class RoutingFBlelckTest extends RoutingTest {
    @Override
    Class<?> registrationScreen() {
        return ActivityBleLckURegister.class;
    }
}
