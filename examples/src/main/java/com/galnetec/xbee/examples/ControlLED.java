/*
 * Inverts a Pi4J digital output pin, logs the state the caller expects, then holds the calling
 * thread for five seconds.
 */
package com.galnetec.xbee.examples;

import com.pi4j.io.gpio.GpioPinDigitalOutput;

import org.apache.log4j.Logger;

public class ControlLED {
	
	private final static Logger log = Logger.getLogger(ControlLED.class);
	
	public static void ToggleLED(GpioPinDigitalOutput startupPin, boolean turnOnLight) {
		log.info("<--Pi4J--> GPIO Control Example ... started.");
		// Toggle inverts the pin's current level; turnOnLight only appears in the log below.
		startupPin.toggle();
		log.info("--> GPIO state should be: " + turnOnLight);
		
		// An interrupt ends the pause early, and the flag is set again so callers can still see
		// it.
		try {Thread.sleep(5000);} catch (InterruptedException e) {e.printStackTrace(); Thread.currentThread().interrupt();}
	}

}
