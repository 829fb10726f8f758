package com.fensavio.musicscore;

/**
 * Durations in ticks with a quarter note at 480; a dot adds half of the base value and a double
 * dot adds three quarters, e.g. 480 + 240 + 120 = 840.
 */
public enum NoteMarkDuration {
	WHOLE(1920), // 온음
	HALF_DOUBLE_DOT(1680), // 2 점 2분음표  7/4
	HALF_DOT(1440), // 점 2분음표 3/4
	HALF(960), // 2분음표 
	QUARTER_DOUBLE_DOT(840), // 2점 4분음표
	QUARTER_DOT(720), // 점 4분음표
	QUARTER(480), // 4분음표
	EIGHTH_DOUBLE_DOT(420), // 2점 8분음표
	EIGHTH_DOT(360), // 점 8분음표
	EIGHTH(240), // 8분음표
	SIXTEENTH_DOUBLE_DOT(210),// 2점 16분음표
	SIXTEENTH_DOT(180), // 점 16분음표
	SIXTEENTH(120), // 16분음표
	THIRTY_SECOND_DOUBLE_DOT(105), // 2점 32분음표
	THIRTY_SECOND_DOT(90),  // 점 32분음표
	THIRTY_SECOND(60), // 32 분 음표
	SIXTY_FOURTH_DOT(45), // 점 64 분음표
	SIXTY_FOURTH(30), // 64 분 음표
	ONE_HUNDRED_TWEENTY_EIGHTH(15),
	NOTHING(0);

	private int duration;

	private NoteMarkDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return this.duration;
	}
	
	/*
	 * 1 == 온음표, 2분음표, 4분음표, 8, 16, 32, 64분음표
	 * 2 == 점음표 (1.5배)
	 * 3 == 2점음표 (1.75배)
	 * 그 외 -1
	 */
	public int durationType() {
		// Matching is on the tick value, so a new constant also needs a case here or it returns
		// -1; 15 and 0 return -1 already.
		switch (duration) {
		case 1920:
		case 960:
		case 480:
		case 240:
		case 120:
		case 60:
		case 30:
			return 1;
		case 1440:
			return 2;
		case 720:
			return 2;
		case 360:
			return 2;
		case 180:
			return 2;
		case 90:
			return 2;
		case 45:
			return 2;
		case 1680:
			return 3;
		case 840:
			return 3;
		case 420:
			return 3;
		case 210:
			return 3;
		case 105:
			return 3;
		default:
			return -1;
		}
	}
}
