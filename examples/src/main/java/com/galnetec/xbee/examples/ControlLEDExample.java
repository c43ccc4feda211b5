package com.galnetec.xbee.examples;

import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.PinMode;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.SimulatedGpioProvider;
import com.pi4j.io.gpio.impl.GpioPinImpl;

import org.apache.log4j.BasicConfigurator;

/**
 * Toggles an LED twice on a simulated GPIO pin (pi4j's SimulatedGpioProvider), for machines that
 * are not a Raspberry Pi.
 */
public class ControlLEDExample {

    public static void main(String[] args) {
        BasicConfigurator.configure();
        GpioPinDigitalOutput pin = pinoSimulado();
        ControlLED.ToggleLED(pin, true);
        System.out.println("pin " + pin.getPin().getName() + ": " + pin.getState());
        ControlLED.ToggleLED(pin, false);
        System.out.println("pin " + pin.getPin().getName() + ": " + pin.getState());
    }

    /**
     * An output pin on the simulated provider, built without GpioFactory, whose controller loads
     * the Pi's native library at exit.
     */
    static GpioPinDigitalOutput pinoSimulado() {
        SimulatedGpioProvider provider = new SimulatedGpioProvider();
        provider.export(RaspiPin.GPIO_01, PinMode.DIGITAL_OUTPUT);
        return new GpioPinImpl(null, provider, RaspiPin.GPIO_01);
    }
}
