/*
 * Lays out and draws the group of notes held in one Notes element on an Android canvas, together
 * with their accidentals, augmentation dots, ledger lines and an optional chord label. Setting the
 * Y position computes the clef's C4 reference Y and the half-space step. Setting the X position
 * then turns each note's pitch and duration into head geometry, stored as one
 * NoteHeadRectFAndRotationXY per note. Y must therefore be set before X, and X before onDraw,
 * which reads only that list plus inherited paint and selection flags. The sharp, flat and natural
 * bitmaps are static, so every instance shares them, and they are rescaled whenever the inherited
 * head width changes.
 */
package com.fensavio.musicscore.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.fensavio.main.R;
import com.fensavio.musicscore.element.KindOfClef;
import com.fensavio.musicscore.element.Note;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.Notes;
import com.fensavio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DrawNotes extends UIforBasicMusicScoreElementABS {

	/**
	 * Only G and F change the layout; for any other clef the C4 reference Y keeps its default of
	 * zero and the octave base stays 3.
	 */
	private KindOfClef kindOfClef;

	/**
	 * Head width the shared bitmaps were last scaled for; being static, each constructor's value
	 * decides whether the next instance rescales.
	 */
	private static float previousNoteHeadWidth = 0f;

	private static Bitmap sharpBitmap, flatBitmap, naturalBitmap;

	/**
	 * Filled by setAbsoluteYposition: the middle reference Y, the top Y of C4, and the step of
	 * half a staff space per staff position.
	 */
	private float middleOfStaffLineYvalue;
	private float startYvalueC4note,stemStartX,stemEndY;
	private float noteHeadYspanValue;
	private Notes notes;
	private List<Note> noteList;
	private int resultPitchPosition;
	/**
	 * Rebuilt on each setAbSoluteStartXPosition and null until then, with entries in the same
	 * order as noteList.
	 */
	private List<NoteHeadRectFAndRotationXY> noteHeadRectFAndRotationXYList;

	public DrawNotes(Notes notes, int durationRemainWidth, KindOfClef kindOfClef) {
		super(durationRemainWidth);
		this.kindOfClef = kindOfClef;
		this.notes = notes;
		noteList = notes.getNoteList();
		basicMusicScoreElementIF = notes;

		// accidental bitmaps are shared and rescaled only when the note head width changes
		if (sharpBitmap == null || previousNoteHeadWidth != noteHeadWidth) {
			// Scaled sizes in head widths are 0.7 by 1.1 for the sharp, 0.6 by 1.1 for the flat
			// and 0.6 by 1.0 for the natural, truncated to ints; a width of 20 gives a 14 by 22
			// sharp.
			sharpBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sharp);
			sharpBitmap = Bitmap.createScaledBitmap(sharpBitmap, (int) (noteHeadWidth * 0.7f),
					(int) (noteHeadWidth * 1.1f), true);
		}

		if (flatBitmap == null || previousNoteHeadWidth != noteHeadWidth) {
			flatBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flat);
			flatBitmap = Bitmap.createScaledBitmap(flatBitmap, (int) (noteHeadWidth * 0.6f),
					(int) (noteHeadWidth * 1.1f), true);
		}

		if (naturalBitmap == null || previousNoteHeadWidth != noteHeadWidth) {
			naturalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.natural);
			naturalBitmap = Bitmap.createScaledBitmap(naturalBitmap, (int) (noteHeadWidth * 0.6f),
					(int) noteHeadWidth, true);
		}
		// Recorded only after all three checks, so each one compares against the same earlier
		// width.
		previousNoteHeadWidth = noteHeadWidth;
	}

	@Override
	public void onDraw(Canvas canvas) {

		for (NoteHeadRectFAndRotationXY noteHeadRectFAndRotationXY : noteHeadRectFAndRotationXYList) {
			RectF rectF = noteHeadRectFAndRotationXY.getNoteHeadRectF();
			RectF dotRectF = noteHeadRectFAndRotationXY.getNoteDotRectf();

			RectF whireHeadRecF = noteHeadRectFAndRotationXY.getNoteWhiteHeadRecF();
			// The colour and filter are captured so the selection highlight can be swapped in;
			// only the filter is put back at the end of the iteration.
			int btnPressColor = paint.getColor();
			ColorFilter preFilter = paint.getColorFilter();

			if (isTouchedFromEditMode) {
				paint.setColorFilter(Utils.getSelectedElementFilter());
				btnPressColor = Color.rgb(0xFF, 0x40, 0x81);
			}

			paint.setColor(btnPressColor);
			// Whole and half heads carry an inset white rectangle and are stroked around it at a
			// tenth of a head width; stroke and style are restored so later ovals and lines keep
			// the paint's own settings.
			if (whireHeadRecF != null) {
				float preWidth = paint.getStrokeWidth();
				Paint.Style preStyle = paint.getStyle();
				paint.setStrokeWidth(noteHeadWidth * 0.1f);
				paint.setStyle(Paint.Style.STROKE);
				canvas.save();
				// Non-whole heads are tilted 45 degrees counter-clockwise about their own centre;
				// save and restore keep the rotation from affecting later drawing.
				if(!noteHeadRectFAndRotationXY.isWholeDurationNote()){
					canvas.rotate(-45, noteHeadRectFAndRotationXY.getNoteMiddleWhiteHeadRotationX(), noteHeadRectFAndRotationXY.getNoteMiddleWhiteHeadRotationY());
				}
				canvas.drawOval(whireHeadRecF, paint);
				canvas.restore();
				paint.setStrokeWidth(preWidth);
				paint.setStyle(preStyle);
			}
			else{
				canvas.save();
				if(!noteHeadRectFAndRotationXY.isWholeDurationNote()){
					canvas.rotate(-45, noteHeadRectFAndRotationXY.getRotationX(), noteHeadRectFAndRotationXY.getRotationY());
				}
				canvas.drawOval(rectF, paint);
				canvas.restore();
			}

			if (dotRectF != null) {
				paint.setColor(btnPressColor);
				canvas.drawOval(dotRectF, paint);
			}

			List<RectF> overDoubleDotList = noteHeadRectFAndRotationXY.getOverDoubleNoteDotRectFList();

			if (overDoubleDotList != null && overDoubleDotList.size() > 0) {
				for (RectF overRectF : overDoubleDotList) {
					paint.setColor(btnPressColor);
					canvas.drawOval(overRectF, paint);
				}
			}

			// A value of -1 picks the flat, raised half a head width; 2 picks the natural and any
			// other non-zero value the sharp, both raised a third. Every accidental starts half a
			// head width left of the head.
			if (noteHeadRectFAndRotationXY.getAccidentalValue() != 0) {
				int value = noteHeadRectFAndRotationXY.getAccidentalValue();

				float minusYvalue = noteHeadWidth / 3f;

				Bitmap accidentalBitmap = sharpBitmap;

				if (value == -1) {
					accidentalBitmap = flatBitmap;
					minusYvalue = noteHeadWidth / 2f;
				} else if (value == 2) {
					accidentalBitmap = naturalBitmap;
				}

				canvas.drawBitmap(accidentalBitmap, rectF.left - noteHeadWidth * 0.5f,
						rectF.top - minusYvalue, paint);
			}

			float spanValueBetweenLine = DefineStandardScoreValueFromDeviceWidthHeight
					.getSpanValueBetweenStaffLineAndLine();

			int lineCount = 0;

			// For whole notes, ledger lines reach a fifth of a head width past each side of the
			// head.
			float wholeDurationNoteSpanXValue = 0f;
			if (noteHeadRectFAndRotationXY.isWholeDurationNote()) {
				wholeDurationNoteSpanXValue = noteHeadWidth / 5f;
			}

			// ledger lines above the staff

			while (absoluteYposition - spanValueBetweenLine * lineCount + spanValueBetweenLine
			/ 2f > rectF.bottom) {

				// Lines step upward from absoluteYposition while a line plus half a span still
				// lies below the head's bottom. Example with span 20, absoluteYposition 100 and
				// bottom 50: tests 110, 90 and 70 pass, drawing at 100, 80 and 60; then 50 fails.
				canvas.drawLine(
						rectF.left - wholeDurationNoteSpanXValue,
						absoluteYposition - spanValueBetweenLine * lineCount,
						rectF.right + wholeDurationNoteSpanXValue,
						absoluteYposition - spanValueBetweenLine * lineCount, paint);
				lineCount++;
			}

			// Below the staff, each test uses the count before it is incremented, so the line
			// drawn sits one span lower than the level tested. Example with span 20,
			// absoluteYposition 100, head top 230 and head width 20: 200 < 225 draws at 220, 220 <
			// 225 draws at 240, and 240 stops the loop.
			lineCount = 0;
			// ledger lines below the staff
			while (absoluteYposition + spanValueBetweenLine * 5f + spanValueBetweenLine * lineCount < rectF.top - noteHeadWidth / 4f) {
				lineCount++;

				canvas.drawLine(
						rectF.left - wholeDurationNoteSpanXValue,
						absoluteYposition + spanValueBetweenLine * 5
								+ spanValueBetweenLine * lineCount,
						rectF.right + wholeDurationNoteSpanXValue,
						absoluteYposition + spanValueBetweenLine * 5 + spanValueBetweenLine
								* lineCount, paint);

			}

			// Only the selection filter needs undoing; otherwise the filter was never changed.
			if (isTouchedFromEditMode) {
				paint.setColorFilter(preFilter);
			}
		}

		// The chord label uses its own highlight state, separate from the note heads, and white
		// otherwise.
		ColorFilter preChordFilter = Utils.getNormalStaffFilter();

		int chordColor = Color.rgb(0xFF, 0xFF, 0xFF);

		if (isTouchedFromEditModeForChord) {
			preChordFilter = Utils.getSelectedElementFilter();
			chordColor = Color.rgb(0xFF, 0x40, 0x81);
		}

		paint.setColorFilter(preChordFilter);
		paint.setColor(chordColor);

		// The label is drawn at the element's X, one head width above the staff's start Y, at 1.6
		// head widths in size.
		if (!"".equals(chord) && chord != null) {
			paint.setTextSize(noteHeadWidth * 1.6f);
			float verticalStartPos = DefineStandardScoreValueFromDeviceWidthHeight
					.getStartYvalueForStaff() - noteHeadWidth;
			canvas.drawText(chord, absoluteXposition, verticalStartPos, paint);
		}
	}

	/**
	 * A new list replaces the old one, so repositioning rebuilds the heads instead of appending;
	 * every head shares the same left X.
	 */
	private void initDrawNoteHeadRectFs(float startXForDraw) {
		noteHeadRectFAndRotationXYList = new ArrayList<NoteHeadRectFAndRotationXY>();
		for (Note note : noteList) {
			setNoteHeadRectfFromPitch(startXForDraw, note);
		}

	}

	@Override
	public void setAbSoluteStartXPosition(float absoluteXpostion) {
		super.setAbSoluteStartXPosition(absoluteXpostion);
		initDrawNoteHeadRectFs(absoluteXpostion);
	}

	/**
	 * Returns 1 for pitch classes 1, 3, 6, 8 and 10 and 0 for the rest; a negative input gives a
	 * negative remainder and so returns 0.
	 */
	private int getSharpOrFlatValueFromScale(int scaleValue) {

		int returnValue = 0;

		switch (scaleValue % 12) {
		case 1:
			returnValue = 1;
			break;
		case 3:
			returnValue = 1;
			break;

		case 6:
			returnValue = 1;
			break;
		case 8:
			returnValue = 1;
			break;
		case 10:
			returnValue = 1;
			break;

		default:
			break;
		}

		return returnValue;
	}

	// staff steps relative to C4 (negative is upward); black keys share a step per the key spelling
	private float getYValueFromScale(int scaleValue, int octaveNumber) {

		// pitch / 12 equal to 3 for the G clef, or 2 for the F clef, counts as octave offset zero.
		int resultOctave = 3;

		if(KindOfClef.G == kindOfClef){
			resultOctave = 3;
		}
		else if(KindOfClef.F == kindOfClef){
			resultOctave = 2;
		}

		float yValue = 0f;

		resultOctave = octaveNumber - resultOctave;

		// In a sharps-or-flats key a raised note shares its step with the note below (1 goes with
		// 0); otherwise it shares with the note above (1 goes with 2).
		if(keySignature.isKindOfSharpsOrFlatKey()){

			switch (scaleValue) {
			case 0:
			case 1:
				yValue = 0f;
				break;

			case 2:
			case 3:
				yValue = 1f;
				break;

			case 4:

				yValue = 2f;
				break;

			case 5:
			case 6:
				yValue = 3f;
				break;

			case 7:
			case 8:
				yValue = 4f;
				break;

			case 9:
			case 10:
				yValue = 5f;
				break;

			case 11:
				yValue = 6f;
				break;

			default:
				break;
			}
		}
		else{

			switch (scaleValue) {
			case 0:
				yValue = 0f;
				break;

			case 1:
			case 2:
				yValue = 1f;
				break;

			case 3:
			case 4:

				yValue = 2f;
				break;

			case 5:
				yValue = 3f;
				break;

			case 6:
			case 7:
				yValue = 4f;
				break;

			case 8:
			case 9:
				yValue = 5f;
				break;

			case 10:
			case 11:
				yValue = 6f;
				break;

			default:
				break;
			}
		}



		// Each octave is seven steps and the result is negated, so higher pitches get smaller Y.
		// Example for pitch 62 on the G clef without such a key: scale 2 gives step 1, octave 5
		// gives offset 2, and the result is -(14 + 1) = -15.
		if (resultOctave != 0) {
			yValue = (resultOctave * 7 * -1f) + (-1f) * yValue;
		} else {
			yValue = -1f * yValue;
		}

		return yValue;
	}

	/**
	 * The top Y is the C4 reference plus steps times the half-space; with reference 210, step 10
	 * and -15 steps, the top is 60.
	 */
	private float getTopValueFromPitch(int pitch) {

		float returnTopValue;
		int octaveNumber;
		int scaleValue;

		scaleValue = pitch % 12;

		octaveNumber = pitch / 12;

		returnTopValue = startYvalueC4note;

		returnTopValue += noteHeadYspanValue * getYValueFromScale(scaleValue, octaveNumber);

		return returnTopValue;
	}

	/**
	 * A dot is a square of 0.2 head widths placed 0.2 head widths right of the head, its top 0.4
	 * above the head's bottom; with width 20 a head ending at right 120 and bottom 200 gives a dot
	 * spanning 124 to 128 and 192 to 196.
	 */
	private RectF getNoteDotRectf(RectF headRectF) {

		RectF doteHeadRectF = new RectF();

		float wValue = noteHeadWidth * 0.2f;

		float left = headRectF.right + wValue;
		float top = headRectF.bottom - (wValue * 2f);
		float right = left + wValue;
		float bottom = top + wValue;

		doteHeadRectF.left = left;
		doteHeadRectF.right = right;
		doteHeadRectF.top = top;
		doteHeadRectF.bottom = bottom;

		return doteHeadRectF;
	}

	/**
	 * The rectangle is inset 0.05 head widths on each side and 0.075 on top and bottom, which
	 * leaves room for the stroked outline.
	 */
	private RectF getNoteMiddleWhiteRectF(RectF headRectF) {

		float plusXForWhiteHead = noteHeadWidth * 0.05f;
		float plusYForWhiteHead = noteHeadWidth * 0.075f;

		RectF whiteHeadInMiddleOfHeadRectF = new RectF();
		whiteHeadInMiddleOfHeadRectF.left = headRectF.left + plusXForWhiteHead;
		whiteHeadInMiddleOfHeadRectF.right = headRectF.right - plusXForWhiteHead;
		whiteHeadInMiddleOfHeadRectF.top = headRectF.top + plusYForWhiteHead;
		whiteHeadInMiddleOfHeadRectF.bottom = headRectF.bottom - plusYForWhiteHead;

		return whiteHeadInMiddleOfHeadRectF;
	}

	/**
	 * Math.round gives an int that is divided by the float step and then truncated; with a middle
	 * Y of 150, top 130 and step 10 the result is 2, positive above the middle.
	 */
	private int getPositionNumberInStaff(RectF notedHeadRecF) {

		float halfResultPositionValue = middleOfStaffLineYvalue - notedHeadRecF.top;

		int resultValue = (int) (Math.round(halfResultPositionValue) / noteHeadYspanValue);

		return resultValue;
	}

	private void setNoteHeadRectfFromPitch(float drawNoteStartX, Note note) {

		NoteAndRestDuration noteDuration = note.getNoteDuration();
		int notePitch = note.getPitch();

		RectF notedHeadRecF = new RectF();

		notedHeadRecF.left = drawNoteStartX;
		notedHeadRecF.right = notedHeadRecF.left + noteHeadWidth;

		// Whole heads start at the pitch's top Y and are 0.75 head widths tall.
		if (noteDuration == NoteAndRestDuration.WHOLE) {
			float topValue = getTopValueFromPitch(notePitch);
			notedHeadRecF.top = topValue;
			notedHeadRecF.bottom = topValue + noteHeadWidth * 1.5f / 2f;
		}

		else {
			// Other heads move down 0.15 head widths and are half a head width tall.
			notedHeadRecF.top = getTopValueFromPitch(notePitch) + noteHeadWidth * 0.15f;
			notedHeadRecF.bottom = notedHeadRecF.top + noteHeadWidth / 2f;
		}

		// The centre of the head rectangle is the pivot for the 45 degree rotation in onDraw.
		float rotationNotedHeadRecFX = notedHeadRecF.left + notedHeadRecF.right;
		rotationNotedHeadRecFX = rotationNotedHeadRecFX/2f;

		float rotationNotedHeadRecFY = notedHeadRecF.top + notedHeadRecF.bottom;
		rotationNotedHeadRecFY = rotationNotedHeadRecFY/2f;

		NoteHeadRectFAndRotationXY noteHeadRectFAndRotationXY = new NoteHeadRectFAndRotationXY(note, notedHeadRecF, rotationNotedHeadRecFX, rotationNotedHeadRecFY);

		int positionNumber = getPositionNumberInStaff(notedHeadRecF);

		noteHeadRectFAndRotationXY.setPositionNumberInStaff(positionNumber);

		RectF doteHeadRectF = null;

		switch (noteDuration) {
		case WHOLE:

			noteHeadRectFAndRotationXY.setIsWholeDurationNote(true);
			noteHeadRectFAndRotationXY.setNoteWhiteHeadRecF(getNoteMiddleWhiteRectF(notedHeadRecF));

			break;

		// HALF_DOT falls through to HALF on purpose, so a dotted half gets both a dot and a hollow
		// head.
		case HALF_DOT:
			doteHeadRectF = getNoteDotRectf(notedHeadRecF);
			noteHeadRectFAndRotationXY.setNoteDotRectf(doteHeadRectF);

		case HALF:

			noteHeadRectFAndRotationXY.setNoteWhiteHeadRecF(getNoteMiddleWhiteRectF(notedHeadRecF));

			break;
		// The dotted eighth, sixteenth, thirty-second, sixty-fourth and quarter values get only a
		// dot, and their heads stay filled.
		case EIGHT_DOT:

		case SIXTEENTH_DOT:

		case THIRTY_SECOND_DOT:

		case SIXTY_FOURTH_DOT:

		case QUARTER_DOT:
			doteHeadRectF = getNoteDotRectf(notedHeadRecF);
			noteHeadRectFAndRotationXY.setNoteDotRectf(doteHeadRectF);
			break;

		default:
			break;
		}

		List<Integer> overDoubleDotList = note.getOverDoubleDotList();

		if (overDoubleDotList != null && overDoubleDotList.size() > 0) {
			float wValue = noteHeadWidth * 0.2f;

			// The chain of extra dots starts from the single-dot rectangle set above; each extra
			// dot sits a quarter head width right of the previous one and shares its vertical
			// extent.
			RectF lastHeadRectF = doteHeadRectF;

			for (int i = 0; i < overDoubleDotList.size(); i++) {

				RectF overDoubleHeadRectF = new RectF();

				overDoubleHeadRectF.left = lastHeadRectF.right + noteHeadWidth / 4f;
				overDoubleHeadRectF.top = lastHeadRectF.top;
				overDoubleHeadRectF.right = overDoubleHeadRectF.left + wValue;
				overDoubleHeadRectF.bottom = lastHeadRectF.bottom;
				noteHeadRectFAndRotationXY.addOverDoubleDotRectF(overDoubleHeadRectF);

				lastHeadRectF = overDoubleHeadRectF;
			}
		}

		noteHeadRectFAndRotationXYList.add(noteHeadRectFAndRotationXY);
	}

	@Override
	public void setAbsoluteYposition(
			float absoluteYposition) {
		// The base class stores the Y before the staff reference values are derived from it.
		super.setAbsoluteYposition(absoluteYposition);
		setNoteC4YvalueAndNoteHeadSpanValue();
	}

	/**
	 * Example with a staff span of 20 and Y 100: the step is 10 and the middle Y is 150. The C4
	 * top is 210 on the G clef and 160 on the F clef.
	 */
	private void setNoteC4YvalueAndNoteHeadSpanValue() {

		float staffLineSpanValue = DefineStandardScoreValueFromDeviceWidthHeight
				.getSpanValueBetweenStaffLineAndLine();

		noteHeadYspanValue = (staffLineSpanValue / 2f);

		middleOfStaffLineYvalue = noteHeadYspanValue + absoluteYposition + staffLineSpanValue * 2f;

		if(KindOfClef.G == kindOfClef){
			float startYValue = staffLineSpanValue * 5f;
			startYValue += absoluteYposition;
			startYvalueC4note = startYValue + staffLineSpanValue / 2f;
		}
		else if(KindOfClef.F == kindOfClef){
			float startYValue = absoluteYposition + staffLineSpanValue * 3;
			startYvalueC4note = startYValue;
		}

	}

	public List<Note> getNoteList() {
		return noteList;
	}

	public List<NoteHeadRectFAndRotationXY> getNoteHeadRectFAndRotationXYList() {
		return noteHeadRectFAndRotationXYList;
	}

	public int getNotePitchInNotesAtIndex(int index) {
		return getNoteList().get(index).getPitch();
	}

	public NoteAndRestDuration getNoteDurationInNotesAtIndex(int index) {
		return getNoteList().get(index).getNoteDuration();
	}

	/**
	 * Index i here matches index i in noteList, because one entry is added per note in that order.
	 */
	public int getPositionNumberOnStaffInNoteHeadRectFsAtIndex(int index) {
		return getNoteHeadRectFAndRotationXYList().get(index).getPositionNumberInStaff();
	}

	public RectF getRectFNoteHeadRectFListAtIndex(int index) {
		return getNoteHeadRectFAndRotationXYList().get(index).getNoteHeadRectF();
	}

	/**
	 * Returns the first entry whose note matches, or null when none does or the list is empty.
	 */
	public RectF getRectFNoteHeadRectFListFromNote(Note note) {
		RectF resultRectF = null;
		if (getNoteHeadRectFAndRotationXYList().size() > 0) {

			for (int i = 0; i < getNoteHeadRectFAndRotationXYList().size(); i++) {
				resultRectF = getNoteHeadRectFAndRotationXYList().get(i).getHeadRectIfNoteEqulsToInputNote(note);
				if (resultRectF != null) {
					break;
				}
			}
		}

		return resultRectF;
	}

	public float getStemStartX() {
		return stemStartX;
	}

	public void setStemStartX(float stemStartX) {
		this.stemStartX = stemStartX;
	}

	public float getStemEndY() {
		return stemEndY;
	}

	public void setStemEndY(float stemEndY) {
		this.stemEndY = stemEndY;
	}

	public int getResultPitchPosition() {
		return resultPitchPosition;
	}

	public void setResultPitchPosition(int resultPitchPosition) {
		this.resultPitchPosition = resultPitchPosition;
	}

	public Note getNoteFromNotesAt(int position){
		return getNoteList().get(position);
	}

	public NoteHeadRectFAndRotationXY getNoteHeadRectFAndRotationXYAt(int position){
		return getNoteHeadRectFAndRotationXYList().get(position);
	}

	public Notes getNotes(){
		return notes;
	}

}
