/*
 * Draws an accompaniment instrument on the score as a square icon chosen by the element's
 * instrument kind, with an optional text label. The constructor fills a set of static bitmaps
 * shared by every instance, rebuilding them when the note head width differs from the width they
 * were last scaled for, then picks one for this instance. onDraw places that icon at the absolute
 * position inherited from the base class, and setPatternState can be called any time before
 * drawing to add the label.
 */
package com.fensavio.musicscore.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.fensavio.main.R;
import com.fensavio.musicscore.element.AcompanimentInstrument;

public class DrawAccompanimentInstrument extends UIforBasicMusicScoreElementABS {

	/**
	 * Static cache shared by all instances: each bitmap is decoded once and reused until the note
	 * head width changes.
	 */
	private static Bitmap pianoBitMap;
	private static Bitmap bassMap;
	private static Bitmap padMap;
	private static Bitmap drumBitMap;
	private static Bitmap guitarMap;
	private static Bitmap stringHighMap;
	private static Bitmap stringLowMap;
	private static Bitmap brassHighMap;
	private static Bitmap brassLowMap;

	// note head width the cached bitmaps were scaled for
	private static float previousNoteHeadWidth = 0;
	/**
	 * Bitmap picked by the constructor for this instance's instrument kind; onDraw draws it.
	 */
	private Bitmap drawBitmap;
	/**
	 * Label text; when it is null, onDraw draws only the icon.
	 */
	private String patternState;

	public DrawAccompanimentInstrument(AcompanimentInstrument accompanimentInstrument, int remainRightWidth) {
		super(remainRightWidth);
		this.basicMusicScoreElementIF = accompanimentInstrument;

		// Each icon is a square with a side of noteHeadWidth times 3.8, cut to an int, so a width
		// of 20 gives 76 by 76 pixels. A changed width forces every cached bitmap to be decoded
		// and scaled again.
		if (pianoBitMap == null  || previousNoteHeadWidth != noteHeadWidth) {
			pianoBitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.piano);
			pianoBitMap = Bitmap.createScaledBitmap(pianoBitMap, (int) (noteHeadWidth * 3.8f), (int) (noteHeadWidth * 3.8f), true);
		}

		if (bassMap == null  || previousNoteHeadWidth != noteHeadWidth) {
			bassMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.guitar);
			bassMap = Bitmap.createScaledBitmap(bassMap, (int) (noteHeadWidth * 3.8f), (int) (noteHeadWidth * 3.8f), true);
		}

		if (guitarMap == null  || previousNoteHeadWidth != noteHeadWidth) {
			guitarMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.guitar);
			guitarMap = Bitmap.createScaledBitmap(guitarMap, (int) (noteHeadWidth * 3.8f), (int) (noteHeadWidth * 3.8f), true);
		}

		if (padMap == null  || previousNoteHeadWidth != noteHeadWidth) {
			padMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pad);
			padMap = Bitmap.createScaledBitmap(padMap, (int) (noteHeadWidth * 3.8f), (int) (noteHeadWidth * 3.8f), true);
		}

		if (drumBitMap == null  || previousNoteHeadWidth != noteHeadWidth) {
			drumBitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.drum);
			drumBitMap = Bitmap.createScaledBitmap(drumBitMap, (int) (noteHeadWidth * 3.8f), (int) (noteHeadWidth * 3.8f), true);
		}
		
		if (stringHighMap == null  || previousNoteHeadWidth != noteHeadWidth) {
			stringHighMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pad);
			stringHighMap = Bitmap.createScaledBitmap(stringHighMap, (int) (noteHeadWidth * 3.8f), (int) (noteHeadWidth * 3.8f), true);
		}
		if (stringLowMap == null  || previousNoteHeadWidth != noteHeadWidth) {
			stringLowMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pad);
			stringLowMap = Bitmap.createScaledBitmap(stringLowMap, (int) (noteHeadWidth * 3.8f), (int) (noteHeadWidth * 3.8f), true);
		}
		if (brassHighMap == null  || previousNoteHeadWidth != noteHeadWidth) {
			brassHighMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pad);
			brassHighMap = Bitmap.createScaledBitmap(brassHighMap, (int) (noteHeadWidth * 3.8f), (int) (noteHeadWidth * 3.8f), true);
		}
		if (brassLowMap == null  || previousNoteHeadWidth != noteHeadWidth) {
			brassLowMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pad);
			brassLowMap = Bitmap.createScaledBitmap(brassLowMap, (int) (noteHeadWidth * 3.8f), (int) (noteHeadWidth * 3.8f), true);
		}
		
		// This is recorded only after all the checks above, so each check compares against the
		// width the whole cache was built for. Updating it earlier would let the later checks skip
		// rescaling.
		previousNoteHeadWidth = noteHeadWidth;
		// This holds a reference to the shared bitmap, not a copy. A later instance built with a
		// new width replaces the static field, but this instance keeps the old bitmap.
		switch (accompanimentInstrument.getAccompanimentInstrument()) {
		
		case Piano:
			drawBitmap = pianoBitMap;
			break;
		case Bass:
			drawBitmap = bassMap;
			break;
		case Pad:
			drawBitmap = padMap;
			break;
		case Guitar:
			drawBitmap = guitarMap;
			break;
		case Drum:
			drawBitmap = drumBitMap;
			break;
		case StringHigh:
			drawBitmap = stringHighMap;
			break;
		case StringLow:
			drawBitmap = stringLowMap;
			break;
		case BrassHigh:
			drawBitmap = brassHighMap;
			break;
		case BrassLow:
			drawBitmap = brassLowMap;
			break;
		
		}

	}

	public void setPatternState(String patternState) {
		this.patternState = patternState;
	}



	@Override
	public void onDraw(Canvas canvas) {
		// The icon's top-left corner goes at the element's absolute position.
		canvas.drawBitmap(drawBitmap, absoluteXposition, absoluteYposition, paint);

		// The label's baseline sits one note head width below the icon's top. It is drawn after
		// the bitmap with the same paint, so it appears over the icon.
		if (patternState != null)
			canvas.drawText(patternState, absoluteXposition, absoluteYposition + noteHeadWidth, paint);
	}
	

}
