/*
 * Appends MIDI channel events to a caller's int list, each one led by a variable-length delta
 * time, building the event bytes that later go into a track.
 */
package com.fensavio.lib.utils.midi;

import java.util.List;

public class NoteToMidiBytesConvertor {

	public static void progChange(int prog, List<Integer> playEvents) {
		playEvents.add(0);
		playEvents.add(192);
		playEvents.add(prog);
	}

	/**
	 * Starts the note at delta 0 and ends it duration ticks later.
	 */
	public static void noteOnOffNow(int duration, int note, int velocity, List<Integer> playEvents) {
		noteOn(0, note, velocity, playEvents);
		noteOff(duration, note, playEvents);
	}

	public  static void noteOff(int delta, int note, List<Integer> playEvents) {
		addDeltaTime(delta, playEvents);
		playEvents.add(128);
		playEvents.add(note);
		playEvents.add(0);
	}

	public static void noteOn(int delta, int note, int velocity, List<Integer> playEvents) {
		addDeltaTime(delta, playEvents);

		playEvents.add(144);
		playEvents.add(note);
		playEvents.add(velocity);
	}

	private static void addDeltaTime(int delta, List<Integer> playEvents) {
		// Uses seven bits per byte, with the top bit set on every byte but the last: 200 gives
		// 129, 72 and 20000 gives 129, 156, 32. A delta of 32768 or more adds no bytes.
		if (delta < 128) {
			playEvents.add(delta);
		} else if (delta < 16384) {
			int high = delta / 128;
			int low = delta - ((high * 128));
			playEvents.add(high + 128);
			playEvents.add(low);
		} else if (delta < 32768) {
			playEvents.add((delta >> 14) + 128);
			playEvents.add(((delta >> 7) & 127) + 128);
			playEvents.add(delta & 127);
		}
	}

}
