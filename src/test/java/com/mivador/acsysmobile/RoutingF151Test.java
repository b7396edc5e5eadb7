/*
 * Inherits every RoutingTest case, expecting ActivityRegister as the first screen.
 */
package com.mivador.acsysmobile;

public class RoutingF151Test extends RoutingTest {
}
