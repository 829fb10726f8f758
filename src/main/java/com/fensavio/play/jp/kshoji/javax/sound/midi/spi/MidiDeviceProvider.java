/*
 * Abstract base for supplying MIDI devices: subclasses list device descriptors and build devices,
 * and the support check is worked out from that list.
 */
package com.fensavio.play.jp.kshoji.javax.sound.midi.spi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiDevice.Info;

public abstract class MidiDeviceProvider{
	abstract public MidiDevice getDevice(Info info) throws IllegalArgumentException;

	abstract public Info[] getDeviceInfo();

	/**
	 * Scans getDeviceInfo() in order using the argument's equals, returning on the first match; an
	 * empty list gives false, and a null info throws once any entry exists.
	 */
	public boolean isDeviceSupported(Info info){
		for(Info deviceInfo : getDeviceInfo()){
			if(info.equals(deviceInfo)){
				return true;
			}
		}

		return false;
	}
}
