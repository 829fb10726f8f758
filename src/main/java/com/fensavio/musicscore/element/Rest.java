/*
 * A silent score element holding a notated duration, a played length set separately, and an
 * optional PitchAndDuration. It is mutable through its setters.
 */
package com.fensavio.musicscore.element;

import com.fensavio.record.PitchAndDuration;

public class Rest implements BasicMusicScoreElementIF {

	private static final long serialVersionUID = -7919345601200507734L;
	private NoteAndRestDuration restDuration;
	/**
	 * Not derived from restDuration; it is 0 until setRealDurationTime is called.
	 */
	private int realDurationTime;
	private PitchAndDuration pitchAndDuration;

	public Rest(NoteAndRestDuration restDuration) {
		this.restDuration = restDuration;
	}

	public NoteAndRestDuration getRestDuration() {
		return restDuration;
	}

	public void setRestDuration(NoteAndRestDuration restDuration) {
		this.restDuration = restDuration;
	}

	public int getRealDurationTime() {
		return realDurationTime;
	}

	public void setRealDurationTime(int realDurationTime) {
		this.realDurationTime = realDurationTime;
	}

	public PitchAndDuration getPitchAndDuration() {
		return pitchAndDuration;
	}

	public void setPitchAndDuration(PitchAndDuration pitchAndDuration) {
		this.pitchAndDuration = pitchAndDuration;
	}

	/**
	 * Shows only the notated duration, for example "duration: QUARTER".
	 */
	public String toString() {
		return "duration: " + this.restDuration;
	}
}
