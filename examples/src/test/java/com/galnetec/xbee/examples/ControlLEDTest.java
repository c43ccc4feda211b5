/*
 * Checks that ToggleLED with true drives a simulated output pin from LOW to HIGH.
 */
package com.galnetec.xbee.examples;

import static org.junit.Assert.assertEquals;

import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.PinState;

import org.junit.Test;

public class ControlLEDTest {

    @Test
    public void toggleLEDTrocaOEstadoDoPino() {
        GpioPinDigitalOutput pin = ControlLEDExample.pinoSimulado();
        // Starting from LOW makes the HIGH assertion show an actual change.
        pin.setState(PinState.LOW);
        ControlLED.ToggleLED(pin, true);
        assertEquals(PinState.HIGH, pin.getState());
    }
}
