/*
 * Draws a key signature as a row of sharp or flat bitmaps. The constructor sizes bitmaps that all
 * instances share and widens the view by 0.4 note head per accidental. setAbSoluteStartXPosition
 * then computes one x/y pair per accidental into xyValueAboutKey, and onDraw draws the chosen
 * bitmap at each pair. Positions exist only after the X position has been set.
 */
package com.fensavio.musicscore.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.fensavio.main.R;
import com.fensavio.musicscore.element.KeySignature;
import com.fensavio.musicscore.element.KindOfClef;

import java.util.ArrayList;
import java.util.List;

public class DrawKeySignature extends UIforBasicMusicScoreElementABS {

	/**
	 * These static bitmaps are shared by every instance and are rebuilt only when the note head
	 * width differs from the one last used.
	 */
	private static Bitmap sharpBitmap;
	private static Bitmap flatBitmap;
	private KindOfClef currentClef;
	private KeySignature keySignature;
	private String stringSharpOrFlat;
	private Bitmap drawSharpOrFlatBitmap;
	private List<float[]> xyValueAboutKey;

	//비트맵을 다시 생성해야 하는지 판단하기 위한 이전 음표머리 너비.
	private static float previousNoteHeadWidth = 0.0f;


	public DrawKeySignature(KeySignature inKeySignature, KindOfClef inCurrentClef, int remainRightWidth) {
		super(remainRightWidth);
		super.basicMusicScoreElementIF = inKeySignature;
		currentClef = inCurrentClef;

		//최초 한번 또는 음표머리 크기가 바뀐 경우에만 생성.
		if (sharpBitmap == null || previousNoteHeadWidth != noteHeadWidth)
		{
			// The full resource is decoded and then replaced by a scaled copy. A note head of
			// 32.88 gives a 23x36 sharp and a 19x36 flat.
			sharpBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sharp);
			//새롭게 생성.
			sharpBitmap = Bitmap.createScaledBitmap(sharpBitmap, (int)(noteHeadWidth * (0.7f) ) , (int)(noteHeadWidth * (1.1f)), true);
		}

		if (flatBitmap == null || previousNoteHeadWidth != noteHeadWidth)
		{
			flatBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flat);
			//새롭게 생성.
			flatBitmap = Bitmap.createScaledBitmap(flatBitmap, (int)(noteHeadWidth * (0.6f) ) , (int)(noteHeadWidth * (1.1f)), true);
		}
		
		// This is stored after both checks, so both checks compare against the old width.
		previousNoteHeadWidth = noteHeadWidth;

		float addWidth = 0.0f;

		// With zero accidentals the view width is left unchanged. With three sharps it grows by
		// 1.2 note heads, about 39.46 for a note head of 32.88.
		if (inKeySignature.getNumberOfSharpsOrFlatsAboutKey() > 0) {
			for (int i = 0; i < inKeySignature.getNumberOfSharpsOrFlatsAboutKey(); i++) {
				addWidth += (noteHeadWidth * (0.4f));
			}

			setSumWidthAndRightMarginOfView(addWidth);
		}

		keySignature = inKeySignature;
		xyValueAboutKey = new ArrayList<float[]>();

		// A true value selects the sharp bitmap and a false value selects the flat one.
		if (inKeySignature.isKindOfSharpsOrFlatKey()) {
			stringSharpOrFlat = "＃";
			drawSharpOrFlatBitmap = sharpBitmap;
		} else {
			stringSharpOrFlat = "♭";
			drawSharpOrFlatBitmap = flatBitmap;
		}

	}// 생성자

	/**
	 * The list is cleared first, so setting the X position again replaces the positions instead of
	 * adding more.
	 */
	private void getXYaboutKey(boolean isSharpKey, int key) {
		xyValueAboutKey.clear();

		// Each accidental steps half a note head to the right. Heights move in steps of half a
		// line spacing.
		float spanBetweenKey = noteHeadWidth / 2;
		float heightBetweenKey = DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine() / 2;
		float[] xy;

		float addHeight = DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine();

		// The F clef shift is added to the absoluteYposition field itself, so it stays in that
		// field after this call.
		if (currentClef == KindOfClef.F) {
			this.absoluteYposition += addHeight;
		}

		//조표 개수만큼 위치를 누적 (fall-through).
		if (isSharpKey) {
			// Sharps start 0.3 line spacing below the base. With a spacing of 25.83 that is 7.75,
			// and the second sharp lands at base + 7.75 + 3 * 12.92 ≈ base + 46.5.
			addHeight *= 0.3f;

			// The cases fall through: key 3 enters at case 3 and adds entries for positions 3, 2
			// and 1, so the rightmost comes first. A key outside 1 to 7 adds nothing.
			switch (key) {
				case 7:
					xy = new float[]{absoluteXposition + spanBetweenKey * 6,
							absoluteYposition + addHeight + heightBetweenKey * 4};
					xyValueAboutKey.add(xy);

				case 6:
					xy = new float[]{absoluteXposition + spanBetweenKey * 5,
							absoluteYposition + addHeight + heightBetweenKey};
					xyValueAboutKey.add(xy);

				case 5:
					xy = new float[]{absoluteXposition + spanBetweenKey * 4,
							absoluteYposition + addHeight + heightBetweenKey * 5};
					xyValueAboutKey.add(xy);

				case 4:
					xy = new float[]{absoluteXposition + spanBetweenKey * 3,
							absoluteYposition + addHeight + heightBetweenKey * 2};
					xyValueAboutKey.add(xy);

				case 3:
					xy = new float[]{absoluteXposition + spanBetweenKey * 2,
							absoluteYposition + addHeight - heightBetweenKey};
					xyValueAboutKey.add(xy);

				case 2:
					xy = new float[]{absoluteXposition + spanBetweenKey,
							absoluteYposition + addHeight + heightBetweenKey * 3};
					xyValueAboutKey.add(xy);

				case 1:
					xy = new float[]{absoluteXposition,
							absoluteYposition + addHeight};
					xyValueAboutKey.add(xy);
					break;
			}

		} else {
			// Flats start only 0.1 line spacing below the base.
			addHeight *= 0.1f;

			switch (key) {
				case 7:
					xy = new float[]{absoluteXposition + spanBetweenKey * 6,
							absoluteYposition + addHeight + heightBetweenKey * 7};
					xyValueAboutKey.add(xy);
				case 6:
					xy = new float[]{absoluteXposition + spanBetweenKey * 5,
							absoluteYposition + addHeight + heightBetweenKey * 3};
					xyValueAboutKey.add(xy);

				case 5:
					xy = new float[]{absoluteXposition + spanBetweenKey * 4,
							absoluteYposition + addHeight + heightBetweenKey * 6};
					xyValueAboutKey.add(xy);

				case 4:
					xy = new float[]{absoluteXposition + spanBetweenKey * 3,
							absoluteYposition + addHeight + heightBetweenKey * 2};
					xyValueAboutKey.add(xy);

				case 3:
					xy = new float[]{absoluteXposition + spanBetweenKey * 2,
							absoluteYposition + addHeight + heightBetweenKey * 5};
					xyValueAboutKey.add(xy);

				case 2:
					xy = new float[]{absoluteXposition + spanBetweenKey,
							absoluteYposition + addHeight + heightBetweenKey};
					xyValueAboutKey.add(xy);
				case 1:
					// The first flat sits two line spacings below the base.
					xy = new float[]{absoluteXposition,
							absoluteYposition + addHeight + heightBetweenKey * 4};
					xyValueAboutKey.add(xy);
					break;
			}

		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		paint.setTextSize(noteHeadWidth * 2.2f);

		for (float[] k : xyValueAboutKey) {
			// Each bitmap is drawn with its top-left corner at the stored pair.
			canvas.drawBitmap(drawSharpOrFlatBitmap, k[0], k[1], paint);
		}
	}

	@Override
	public void setAbSoluteStartXPosition(float inputAboutXPosition) {
		// The parent updates absoluteXposition first, and the positions are then computed from it.
		super.setAbSoluteStartXPosition(inputAboutXPosition);
		getXYaboutKey(keySignature.isKindOfSharpsOrFlatKey(), keySignature.getNumberOfSharpsOrFlatsAboutKey());
	}

	@Override
	public KeySignature getKeySignature() {
		return keySignature;
	}

}
