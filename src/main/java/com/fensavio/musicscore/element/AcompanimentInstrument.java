/*
 * Holds one accompaniment track's settings: the instrument kind, a mute flag, a MIDI instrument
 * number, a volume, a pattern, a phase and a chord string. It is a plain mutable bean. The
 * constructor fixes only the instrument, and every other field is changed by its own setter with
 * no checks.
 */
package com.fensavio.musicscore.element;

public class AcompanimentInstrument implements BasicMusicScoreElementIF {
		private static final long serialVersionUID = 7468933748344425211L;
		private EnumAcompanimentInstrument accompanimentInstrument;
		private boolean mute;
		/**
		 * The MIDI number, volume, pattern and phase all start at -1 and keep that value until
		 * their setter is called. No setter checks its range.
		 */
		private int instrumentMidiNum = -1;
		private int instrumentVolume = -1;
		private int pattern = -1;
		private int phase = -1;
		/**
		 * Null until setOriginalChord is called.
		 */
		private String originalChord;
		
		/**
		 * Only the instrument kind is set here, so the mute flag starts false and the numbers keep
		 * their -1 defaults.
		 */
		public AcompanimentInstrument(EnumAcompanimentInstrument accompanimentInstrument){
			super();
			this.accompanimentInstrument = accompanimentInstrument;
		}

		public EnumAcompanimentInstrument getAccompanimentInstrument() {
			return this.accompanimentInstrument;
		}

		public void setAccompanimentInstrument(
				EnumAcompanimentInstrument accompanimentInstrument) {
			this.accompanimentInstrument = accompanimentInstrument;
		}

		public int getInstrumentMidiNum() {
			return instrumentMidiNum;
		}

		public void setInstrumentMidiNum(int instrumentMidiNum) {
			this.instrumentMidiNum = instrumentMidiNum;
		}

		public boolean isMute() {
			return mute;
		}

		public void setMute(boolean mute) {
			this.mute = mute;
		}

		public int getPhase() {
			return phase;
		}

		public void setPhase(int phase) {
			this.phase = phase;
		}

		public int getPattern() {
			return pattern;
		}

		public void setPattern(int pattern) {
			this.pattern = pattern;
		}

		public String getOriginalChord() {
			return originalChord;
		}

		public void setOriginalChord(String originalChord) {
			this.originalChord = originalChord;
		}

		public int getInstrumentVolume() {
			return instrumentVolume;
		}

		public void setInstrumentVolume(int instrumentVolume) {
			this.instrumentVolume = instrumentVolume;
		}
	}
