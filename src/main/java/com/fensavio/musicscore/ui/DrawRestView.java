/*
 * Draws one rest on the score: it picks and scales a rest image by duration, places an optional
 * dot beside it, and overlays an edit highlight and a chord label. Placement takes two calls in a
 * fixed order. setAbsoluteYposition chooses the bitmap and its vertical offset, and only after
 * that can setAbSoluteStartXPosition place the dot, because the dot depends on that bitmap's
 * width. onDraw needs restBitmap and yPosition, so setAbsoluteYposition must run before the first
 * draw.
 */
package com.fensavio.musicscore.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.RectF;

import com.fensavio.main.R;
import com.fensavio.musicscore.element.NoteAndRestDuration;
import com.fensavio.musicscore.element.Rest;
import com.fensavio.utils.Utils;

/*
 * 쉼표 
 */
public class DrawRestView extends UIforBasicMusicScoreElementABS {
	/**
	 * Scaled rest image chosen by duration; it is null until setAbsoluteYposition runs and is left
	 * unchanged for a duration with no case in the switch.
	 */
	private Bitmap restBitmap;
	private Rest rest;
	/**
	 * Stays null for undotted rests, which is how onDraw knows to skip the dot.
	 */
	private RectF dotRectF;
	/**
	 * Top edge at which the bitmap is drawn; it equals absoluteYposition except for quarter, half
	 * and whole rests, which are lifted.
	 */
	private float yPosition;

	public DrawRestView(Rest rest, int durationRemainWidth) {
		super(durationRemainWidth);
		this.rest = rest;
		// Hands the rest to the base class as its generic element, while this class also keeps the
		// typed reference.
		super.basicMusicScoreElementIF = rest;
	}

	@Override
	public void setAbsoluteYposition(float absoluteYposition) {
		// The stored position is two staff spacings below the value passed in, and the bitmap
		// offsets chosen next are measured from it, so the shift must come first.
		super.setAbsoluteYposition(absoluteYposition + DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine() * 2);
		setRestResourceAndDot();
	}

	@Override
	public void setAbSoluteStartXPosition(float absoluteXpostion) {
		super.setAbSoluteStartXPosition(absoluteXpostion);
		// Needs restBitmap already set, since the dot is placed from the bitmap's width.
		setDotRectF(rest.getRestDuration());
	}
	private RectF getDotRectF() {
		RectF dotHeadRectF = new RectF();
		
		// The dot is a square one fifth of a head width on each side, with an equal gap after the
		// image. Example: noteHeadWidth 20, start x 100, bitmap width 16, spacing 10 and
		// absoluteYposition 200 give left 120, right 124, top 205, bottom 209.
		float dotRate = noteHeadWidth * 0.2f;
		
		float halfDotleft = getAbSoluteStartXPosition() + restBitmap.getWidth() + dotRate;
		
		float halfDottop = absoluteYposition + DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine() / 2;
		
		float halfDotright = halfDotleft + dotRate;
		
		float halfDotbottom = halfDottop + dotRate;
		
		dotHeadRectF.left = halfDotleft;
		dotHeadRectF.right = halfDotright;
		dotHeadRectF.top = halfDottop;
		dotHeadRectF.bottom = halfDotbottom;
		
		return dotHeadRectF;
	}
	private void setDotRectF(NoteAndRestDuration noteAndrestduration) {
		// Only the six dotted durations get a dot; any other duration leaves dotRectF as it was.
		switch (noteAndrestduration) {
		case QUARTER_DOT:
		case EIGHT_DOT:
		case SIXTEENTH_DOT:
		case THIRTY_SECOND_DOT:
		case SIXTY_FOURTH_DOT:
		case HALF_DOT:
			dotRectF = getDotRectF();
			break;
		default:
			break;
		}
		
	}
	
	private void setRestResourceAndDot() {
		
		
		
		
		// Default offset, kept by the eighth through sixty-fourth rests because their cases do not
		// change it.
		yPosition = absoluteYposition;
		Bitmap tempBitmap = null;
		
		
		
		switch (rest.getRestDuration()) {
		case QUARTER:
			
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r4);

			// Sizes are fractions of the head width, truncated to int; with noteHeadWidth 20 a
			// quarter rest becomes 16 by 46 pixels.
			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 0.8f), (int) (noteHeadWidth * 2.3f), true);

			// Lifts the quarter rest by spacing/1.7; with a spacing of 10 that is about 5.9 pixels
			// above absoluteYposition.
			yPosition = absoluteYposition - DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine()/1.7f;
			
			break;
			
		case QUARTER_DOT:
			
			// Each dotted case loads the same image at the same size as its plain duration; only
			// setDotRectF treats them differently.
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r4);

			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 0.8f), (int) (noteHeadWidth * 2.3f), true);

			yPosition = absoluteYposition - DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine()/1.7f;
			
			break;
			
			
			
		case EIGHTH:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r8);

			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 0.7f), (int) (noteHeadWidth * 1.5f), true);

			

			break;
		case EIGHT_DOT:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r8);

			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 0.7f), (int) (noteHeadWidth * 1.5f), true);

			

			break;
			
		case SIXTEENTH:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r16);

			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 0.9f), (int) (noteHeadWidth * 2.2f), true);

			break;
		case SIXTEENTH_DOT:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r16);

			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 0.9f), (int) (noteHeadWidth * 2.2f), true);

			break;
			
			
		case THIRTY_SECOND:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r32);

			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 1f), (int) (noteHeadWidth * 3f), true);
			
			
			break;
		case THIRTY_SECOND_DOT:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r32);

			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 1f), (int) (noteHeadWidth * 3f), true);
			
			
			break;
			
			
		case SIXTY_FOURTH:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r64);

			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 1f), (int) (noteHeadWidth * 3.8f), true);
			break;
		case SIXTY_FOURTH_DOT:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.r64);

			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 1f), (int) (noteHeadWidth * 3.8f), true);
			break;
			
		case HALF:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.rest_half);
			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 1.5), (int) (noteHeadWidth * 1.5f), true);
			
			// Half rests rise by half a spacing and whole rests by a full spacing.
			yPosition = absoluteYposition - DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine()/2;
			
			break;
		case HALF_DOT:
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.rest_half);
			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 1.5), (int) (noteHeadWidth * 1.5f), true);
			
			yPosition = absoluteYposition - DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine()/2;
			
			break;
		case WHOLE:
			
			tempBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.rest_half);
			restBitmap = Bitmap.createScaledBitmap(tempBitmap,
					(int) (noteHeadWidth * 1.5), (int) (noteHeadWidth * 1.5f), true);
			
			yPosition = absoluteYposition - DefineStandardScoreValueFromDeviceWidthHeight.getSpanValueBetweenStaffLineAndLine();
			
			break;
		default:
			break;
		}
	}
	public NoteAndRestDuration getRestDuration() {
		return rest.getRestDuration();
	}


	@Override
	public void onDraw(Canvas canvas) {
		
		// While the rest is selected, a pink box two head widths square is drawn behind it; the
		// earlier color filter is restored afterwards, but the pink color stays on the paint.
		if (isTouchedFromEditMode) {
			ColorFilter colorfilter = paint.getColorFilter();
			paint.setColorFilter(Utils.getSelectedElementFilter());
			int noteColor = Color.rgb(255, 64, 129);
			paint.setColor(noteColor);
			
			
			canvas.drawRect(absoluteXposition, absoluteYposition, absoluteXposition + noteHeadWidth * 2,

			absoluteYposition + noteHeadWidth * 2, paint);

			paint.setColorFilter(colorfilter);
		}
		
		// The bitmap is drawn with whatever filter and color the paint holds at this point.
		canvas.drawBitmap(restBitmap, getAbSoluteStartXPosition(), yPosition, paint);
		
		if (dotRectF != null) {
			
			canvas.drawOval(dotRectF, paint);
		}
		
		// These filter and color settings stay on paint after onDraw returns, so they also apply
		// to whatever is drawn with it next.
		ColorFilter colorFilter = Utils.getNormalStaffFilter();
		int noteColor = Color.rgb(255, 255, 255);
		if (this.isTouchedFromEditModeForChord) {
			colorFilter = Utils.getSelectedElementFilter();
			noteColor = Color.rgb(255, 64, 129);
		}

		paint.setColorFilter(colorFilter);
		paint.setColor(noteColor);

		

		// The chord name is drawn only when it is non-null and non-empty, one head width above the
		// staff's starting Y, at 1.6 head widths text size.
		if ("".equals(chord) || chord == null) {
			
		}

		else {
			paint.setTextSize(noteHeadWidth * 1.6f);

			float staffTopLine = DefineStandardScoreValueFromDeviceWidthHeight
					.getStartYvalueForStaff() - noteHeadWidth;

			canvas.drawText(chord, absoluteXposition, staffTopLine, paint);

		}
		
	}
	
	
	public Rest getRest() {
		return rest;
	}

	
	
}
