package com.fensavio.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.widget.LinearLayout;
import com.fensavio.musicscore.AccidentalType;
import com.fensavio.musicscore.AreaPoint;
import com.fensavio.musicscore.DrawBar;
import com.fensavio.musicscore.DrawClef;
import com.fensavio.musicscore.DrawClef.ClefType;
import com.fensavio.musicscore.DrawKeysignature;
import com.fensavio.musicscore.DrawNote;
import com.fensavio.musicscore.DrawRest;
import com.fensavio.musicscore.DrawTimesignature;
import com.fensavio.musicscore.LinePoint;
import com.fensavio.musicscore.MusicalDrawUIElementABS;
import com.fensavio.musicscore.NoteMarkDuration;
import java.io.Serializable;
import java.util.List;

public class GMSScoreFragment extends GMSFragment {

	private Paint paint = new Paint();
	private int staffStemsZeroPitch = 60;
	private int staffStartX;// 五线起始X座标
	private int staffStartY;// 五线起始Y座标
	private int staffLineWidth;
	private int staffSpace;// 五線佈局各行距
	private int staffLeftMarginPx;
	private Bitmap sharpBitmap;
	private Bitmap flatBitmap;
	private Bitmap ssharpBitmap;
	private Bitmap sflatBitmap;
	private Bitmap naturalBitmap;
	private Bitmap snaturalBitmap;
	private Bitmap tailUpBitmap;
	private Bitmap tailDownBitMap;
	private Bitmap tailUpPlusBitmap;
	private Bitmap tailDownPlusBitMap;
	private Bitmap tailDownPlusHighestBitMap;
	private boolean isHorizontalMusicScoreMode = true;
	private Bitmap ma;
	private Bitmap mb;
	private Bitmap octaava8;
	private Bitmap octaava15;
	private Bitmap va;
	private Bitmap vb;
	private String[] scaleStr;
	private Path dashPath = new Path();
	private float lyricTextSize;

	private DashPathEffect dashPathEffect;

	/**
	 * One measure of the staff, drawn as a LinearLayout. It paints every element in elementABSList
	 * in list order, then draws the five staff lines over them. Layout values such as staffStartY
	 * and staffSpace come from the enclosing fragment, so every measure shares the same vertical
	 * geometry.
	 */
	public class OneMeasureView extends LinearLayout implements Serializable {

		private int barIndex = 0;
		private int listIndex = 0;
		private boolean isSelectedChord;
		private int subEndX = 0;
		private List<MusicalDrawUIElementABS> elementABSList;
		private String chord;

		/**
		 * subEndX is how far short of the view's right edge the staff lines stop. listIndex
		 * decides the left indent in vertical mode. barIndex is drawn as a measure number only
		 * when it is above 0. chord is drawn only when it is not null.
		 */
		public OneMeasureView(List<MusicalDrawUIElementABS> elementABSList,int barIndex, int subEndX,int listIndex,String chord,boolean isSelectedChord) {
			super(getActivity());
			this.elementABSList = elementABSList;
			this.barIndex = barIndex;
			this.subEndX = subEndX;
			this.listIndex = listIndex;
			this.chord = chord;
			this.isSelectedChord = isSelectedChord;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			paint.setColor(Color.BLACK);
			// This is integer division. A staffSpace of 12 gives a 1 px stroke. A staffSpace below
			// 8 gives 0, which Android draws as a hairline.
			paint.setStrokeWidth(staffSpace / 8);
			for (int i = 0; i < elementABSList.size(); i++) {
				MusicalDrawUIElementABS uiElementABS = elementABSList.get(i);
				// The parent link is reset on every draw, so each element points at the view that
				// last painted it.
				uiElementABS.setParentOneMeasureView(this);
				int x = uiElementABS.getStart_x();
				int y = uiElementABS.getStart_y();
				int width = uiElementABS.getWidth();
				int height = uiElementABS.getHeight();
				switch (uiElementABS.getType()) {
					case note: // 横譜/音符
						// 画音符头
						if (uiElementABS.isSelected()) {
							paint.setColor(Color.CYAN);
						} else
							paint.setColor(Color.BLACK);
						DrawNote note = (DrawNote) uiElementABS;
						// This is int arithmetic, so odd sums truncate before the float
						// conversion. For example, y=10 and height=7 give 27/2 = 13, not 13.5.
						float noteCenterY = (y + height + y) / 2;
						float maxX = x + width;
						int ledgerLineStartY = 0;
						int upOrDownTheStaff = 1;
						ledgerLineStartY = staffStartY + staffSpace * 4;
						// Pitches at or above staffStemsZeroPitch (60) stack their ledger lines
						// upward from the top staff line. Lower pitches stack downward from the
						// bottom line, which sits at staffStartY + 4*staffSpace.
						if (note.getPitch() >= staffStemsZeroPitch) {

							ledgerLineStartY = staffStartY;
							upOrDownTheStaff = -1;
						}

						float strokeWidth = paint.getStrokeWidth();
						// 画加线
						float ledgerLineStrokeWidth = staffSpace * 0.08f;
						// Thin staffs would otherwise give sub-pixel ledger lines, so the width is
						// clamped to at least 1 px.
						if (ledgerLineStrokeWidth < 1) {
							ledgerLineStrokeWidth = 1;
						}
						paint.setStrokeWidth(ledgerLineStrokeWidth);

						// 画加线
						for (int j = 0; j < getLedgerLine((int) noteCenterY); j++) {
							// Line j sits (j+1) spaces beyond the outer staff line. With
							// staffStartY=100, staffSpace=10 and an upward direction, j=0 gives
							// y=90 and j=1 gives y=80.
							int ledgerY = ledgerLineStartY + upOrDownTheStaff * (j + 1) * staffSpace;
							// 画短加線
							float startX = x - staffSpace * 0.2f;
							float endX1 = maxX + staffSpace * 0.2f;

							canvas.drawLine(startX, ledgerY, endX1, ledgerY, paint);

						}
						// The caller's stroke width is restored so the following drawing is not
						// affected by the ledger-line width.
						paint.setStrokeWidth(strokeWidth);

						AreaPoint accidentalAreaPoint = note.getAccidentalAreaPoint();
//						画reminder
						{
							//画升降号
							Bitmap bitmap = null;
							if (note.getAccidentalTypeValue() == AccidentalType.FLAT.getValue()) {
								if (uiElementABS.isSelected()) {
									bitmap = sflatBitmap;
								} else
									bitmap = flatBitmap;
							} else if (note.getAccidentalTypeValue() == AccidentalType.SHARP.getValue()) {
								if (uiElementABS.isSelected()) {
									bitmap = ssharpBitmap;
								} else
									bitmap = sharpBitmap;
							} else if (note.getAccidentalTypeValue() == AccidentalType.NATURAL.getValue()) {
								if (uiElementABS.isSelected()) {
									bitmap = snaturalBitmap;
								} else
									bitmap = naturalBitmap;
							}
							if (bitmap != null) {
								canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap,
										                  accidentalAreaPoint.getWidth(), accidentalAreaPoint.getHeight(), true),
									accidentalAreaPoint.getStartX(),
									accidentalAreaPoint.getStartY(), paint);
							}

							//画附点
							if (note.getCountOfDot() > 0) {
								float startx = maxX;
								// Each dot starts 0.15 space after the previous dot's right edge
								// and is 0.3 space wide. This lets a second dot follow the first
								// without overlapping it.
								for (int j = 1; j <= note.getCountOfDot(); j++) {
									RectF dotPoint = new RectF(startx + staffSpace * 0.15f,
										y + height - staffSpace * 0.3f,
										startx + staffSpace * 0.45f,
										y + height);
									canvas.drawOval(dotPoint, paint);
									startx = dotPoint.right;
								}
							}
							// 画reminder finish
						}

						//画8/15度
						paint.setColor(Color.BLACK);
						// startY is 5 spaces above the top staff line and endY is 9 spaces below
						// it, which is 5 spaces below the bottom line. These are the text
						// baselines for above-staff and below-staff octave labels.
						int startY = staffStartY - staffSpace * 5;
						int endY = staffStartY + staffSpace * 9;
						int octaava_start_x = x;
						String octaavalString = "";
						boolean isAltaBassa = true;
						LinePoint altaLinePoint = note.getOcttavaAltaBassaLine();
						int DrawOctaava = note.getOctavaAltaBassaValue();
						Bitmap tempBitmap = null;
						Bitmap octaava_bitmap = null;
						if (DrawOctaava == 1) // 8va (alta)
						{
							octaavalString = "";
							tempBitmap = octaava8;
							octaava_bitmap = va;
						} else if (DrawOctaava == 2) // 8vb (bassa)
						{
							octaavalString = "";
							tempBitmap = octaava8;
							isAltaBassa = false;
							octaava_bitmap = vb;
						} else if (DrawOctaava == 3) // 15ma (alta)
						{
							octaavalString = "";
							tempBitmap = octaava15;
							octaava_bitmap = ma;
						} else if (DrawOctaava == 4) // 15mb (bassa)
						{
							octaavalString = "";
							tempBitmap = octaava15;
							isAltaBassa = false;
							octaava_bitmap = mb;
						} else if (DrawOctaava == 5 || DrawOctaava == 6 || DrawOctaava == 7) // 以音名标记八度
						{
							// 音名 + 八度数
							int _value2 = note.getPitch();
							// Pitch is split into an octave number and a pitch class. For example,
							// 61 gives octave 5 and index 1. scaleStr therefore needs 12 entries.
							int startScaleNumerical = _value2 / 12;
							int startScaleIndex = _value2 % 12;
							octaavalString = scaleStr[startScaleIndex] + startScaleNumerical;
							if (DrawOctaava == 6) {
								// Mode 6 moves the pitch-name label from above the staff to below
								// it.
								startY = endY;
								isAltaBassa = true;
							}

						}

						if (altaLinePoint != null) {
							// 画8va, 且折線
							paint.setStyle(Style.STROKE);
							float strokeWidth2 = paint.getStrokeWidth();
							PathEffect pathEffectTemp = paint.getPathEffect();
							// 虚线
							paint.setPathEffect(dashPathEffect);
							paint.setStrokeWidth(staffLineWidth);
							dashPath.moveTo(altaLinePoint.getStartX(), altaLinePoint.getStartY());
							dashPath.lineTo(altaLinePoint.getEndX(), altaLinePoint.getEndY());

							canvas.drawPath(dashPath, paint);
							// dashPath is a shared field reused by every note, so it must be
							// cleared after drawing. Otherwise the next note would redraw this
							// segment.
							dashPath.reset();

							// The closing hook points down for alta and up for bassa, 1.1 spaces
							// long, from the line's start Y at its end X.
							if (note.isAltaBassLineEnd()) {
								paint.setStrokeWidth(staffLineWidth * 0.7f);
								if (isAltaBassa) {
									canvas.drawLine(
										altaLinePoint.getEndX(),
										altaLinePoint.getStartY(),
										altaLinePoint.getEndX(),
										altaLinePoint.getStartY() + staffSpace * 1.1f,
										paint);
								} else {
									canvas.drawLine(
										altaLinePoint.getEndX(),
										altaLinePoint.getStartY(),
										altaLinePoint.getEndX(),
										altaLinePoint.getStartY() - staffSpace * 1.1f,
										paint);
								}
							}
							paint.setStrokeWidth(strokeWidth2);
							paint.setPathEffect(pathEffectTemp);
						} else {
							// Without a bracket line, no va/vb/ma/mb suffix bitmap is drawn for
							// this note.
							octaava_bitmap = null;
						}
						paint.setStyle(Style.FILL);

						if (note.getOctavaAltaBassaDisplayValue() > 0) {
							List<AreaPoint> octtavaAltaBassa_areas = note.getOcttavaAltaBassaAreas();
							// With zero or one area, only a text label is drawn, and only when one
							// was built (modes 5 to 7). The bitmap form needs area 0 for the
							// number and area 1 for the suffix.
							if (octtavaAltaBassa_areas == null || octtavaAltaBassa_areas.size() <= 1) {
								//文字
								if (!"".equals(octaavalString)) {
									paint.setTextSize(staffSpace * 1.5f);
									canvas.drawText(octaavalString, octaava_start_x, startY, paint);
								}
							} else if (tempBitmap != null) {
								AreaPoint tmpAreaPoint = octtavaAltaBassa_areas.get(0);
								canvas.drawBitmap(
									Bitmap.createScaledBitmap(tempBitmap,
										tmpAreaPoint.getWidth(),
										tmpAreaPoint.getHeight(),
										true),
									tmpAreaPoint.getStartX(),
									tmpAreaPoint.getStartY(),
									paint);
								if (octaava_bitmap != null) {
									tmpAreaPoint = octtavaAltaBassa_areas.get(1);
									canvas.drawBitmap(
										Bitmap.createScaledBitmap(octaava_bitmap,
											tmpAreaPoint.getWidth(),
											tmpAreaPoint.getHeight(),
											true),
										tmpAreaPoint.getStartX(),
										tmpAreaPoint.getStartY(),
										paint);
								}
							}
						}

						// 画下垂线
						LinePoint stem = note.getStem();
						float drawStemGAP = staffSpace * 0.15f;
						// The stem width is 0.15 space with a minimum of 1 px. The same
						// drawStemGAP value later shifts the flag bitmaps right, so the flags line
						// up with the stem.
						if (stem != null) {
							float tempStemWidth = paint.getStrokeWidth();
							if (drawStemGAP < 1) {
								drawStemGAP = 1;
							}
							paint.setStrokeWidth(drawStemGAP);
							canvas.drawLine(stem.getStartX(),
								stem.getStartY(),
								stem.getEndX(),
								stem.getEndY(), paint);
							paint.setStrokeWidth(tempStemWidth);
						}
						//画BEAM线
						int temp_stroke_color = paint.getColor();
						// Beams and beam tails are always black, even on a selected note. The
						// previous colour is put back afterwards.
						paint.setColor(Color.BLACK);
						LinePoint beamLine = note.getBeam();
						if (beamLine != null) {
							float tempStemWidth = paint.getStrokeWidth();
							paint.setStrokeWidth(staffSpace * 0.3f);
							canvas.drawLine(
								beamLine.getStartX() - staffSpace * 0.06f,
								beamLine.getStartY(),
								beamLine.getEndX() + staffSpace * 0.06f,
								beamLine.getEndY(), paint);
							paint.setStrokeWidth(tempStemWidth);
						}

						List<LinePoint> tail_lines = note.getBeamTailLines();
						if (tail_lines != null) {
							float tempStemWidth = paint.getStrokeWidth();
							paint.setStrokeWidth(staffSpace * 0.3f);
							for (LinePoint linePoint : tail_lines) {
								canvas.drawLine(
									linePoint.getStartX(),
									linePoint.getStartY(),
									linePoint.getEndX(),
									linePoint.getEndY(), paint);

							}
							paint.setStrokeWidth(tempStemWidth);
						}

						// 画BEAM线finish
						paint.setColor(temp_stroke_color);

						if (uiElementABS.isSelected()) {
							paint.setColor(Color.CYAN);
						} else
							paint.setColor(Color.BLACK);

						//画tieline
						LinePoint tieLine = uiElementABS.getTieLinePoint();
						if (tieLine != null) {
							Path path = new Path();
							// The tie is a quadratic curve whose control point sits two note-head
							// heights below the head when the stem flag is set, and two above when
							// it is not.
							float controlX = (tieLine.getStartX() + tieLine.getEndX()) / 2;
							float controlY = y;
							if (note.isStemUpDown()) {
								controlY = y + height * 2;
							} else {
								controlY = y - height * 2;
							}
							paint.setStyle(Style.STROKE);
							path.moveTo(tieLine.getStartX(), tieLine.getStartY());
							path.quadTo(controlX, controlY, tieLine.getEndX(), tieLine.getEndY());
							canvas.drawPath(path, paint);
							path.reset();
							paint.setStyle(Style.FILL);
						}

						// 画符合音符头
						if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
							// This save is paired with the restore for the same duration test
							// further below. The whole-note branch has its own save/restore in
							// between. Any change to these tests must keep the saves and restores
							// balanced.
							canvas.save();
							// 旋转坐标系，倾斜绘制音符头
							canvas.rotate(-30, (x + (int) maxX) / 2, noteCenterY);
						}

						// Half and whole notes are made hollow by painting a white inner oval over
						// this filled head.
						canvas.drawOval(new RectF(x, y, maxX, y + height), paint);
						if (note.getDuration() >= NoteMarkDuration.HALF.getDuration()) {
							if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {

								canvas.save();
								// 旋转坐标系，倾斜绘制音符头
								canvas.rotate(45, (x + (int) maxX) / 2, noteCenterY);
							}
							int temp_color = paint.getColor();
							paint.setColor(Color.WHITE);
							// The inner oval is centred inside the outer head using the note's
							// inner width and height.
							float innerx = x + (width - note.getInnerNoteHeadWidth()) / 2;
							float innery = y + (height - note.getInnerNoteHeadHeight()) / 2;
							canvas.drawOval(new RectF(innerx, innery,
								innerx
									+ note.getInnerNoteHeadWidth(),
								innery
									+ note.getInnerNoteHeadHeight()), paint);
							paint.setColor(temp_color);
							if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {
								canvas.restore();
							}
						}
						if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
							canvas.restore();
						}

						// A selected note is drawn a second time in cyan at its play pitch
						// position. It repeats the ledger lines, head and accidental, using
						// getPlayPitchStartY in place of y.
						if (uiElementABS.isSelected()) {
							paint.setColor(Color.CYAN);
							noteCenterY = (note.getPlayPitchStartY() + (note.getPlayPitchStartY()
								+ height)) / 2;
							maxX = x + width;
							ledgerLineStartY = 0;
							upOrDownTheStaff = 1;
							ledgerLineStartY = staffStartY + staffSpace * 4;
							if (note.getPlayPitch() > staffStemsZeroPitch) {
								ledgerLineStartY = staffStartY;
								upOrDownTheStaff = -1;
							}

							strokeWidth = paint.getStrokeWidth();

							paint.setStrokeWidth(ledgerLineStrokeWidth);
							// 画加线
							for (int j = 0; j < getLedgerLine((int) noteCenterY); j++) {
								int ledgerY = ledgerLineStartY
									+ upOrDownTheStaff
									* (j + 1) * staffSpace;
								// 画短加線
								float startX = x - staffSpace * 0.2f;
								float endX1 = maxX + staffSpace * 0.2f;

								canvas.drawLine(startX, ledgerY, endX1, ledgerY, paint);
							}
							paint.setStrokeWidth(strokeWidth);

							if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
								canvas.save();
								// 旋转坐标系，倾斜绘制音符头
								canvas.rotate(-30, (x + (int) maxX) / 2, noteCenterY);
							}
							// 画符合音符头
							canvas.drawOval(
								new RectF(x,
									note.getPlayPitchStartY(),
									maxX,
									note.getPlayPitchStartY()
										+ height), paint);
							if (note.getDuration() >= NoteMarkDuration.HALF.getDuration()) {

								if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {

									canvas.save();
									// 旋转坐标系，倾斜绘制音符头
									canvas.rotate(45, (x + (int) maxX) / 2, noteCenterY);
								}
								int temp_color = paint.getColor();
								paint.setColor(Color.WHITE);

								float innerx = x + (width - note.getInnerNoteHeadWidth()) / 2;
								float innery = note.getPlayPitchStartY()
									+ (height - note.getInnerNoteHeadHeight()) / 2;
								canvas.drawOval(new RectF(innerx, innery,
									innerx
										+ note.getInnerNoteHeadWidth(),
									innery
										+ note.getInnerNoteHeadHeight()), paint);
								paint.setColor(temp_color);
								if (note.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {
									canvas.restore();
								}
							}
							if (note.getDuration() < NoteMarkDuration.WHOLE.getDuration()) {
								canvas.restore();
							}
							//升降号
							Bitmap play_bitmap = null;
							if (note.getPlayPitchAccientalTypeValue() == AccidentalType.FLAT.getValue()) {
								if (uiElementABS.isSelected()) {
									play_bitmap = sflatBitmap;
								} else
									play_bitmap = flatBitmap;
							} else if (note.getPlayPitchAccientalTypeValue() == AccidentalType.SHARP.getValue()) {
								if (uiElementABS.isSelected()) {
									play_bitmap = ssharpBitmap;
								} else
									play_bitmap = sharpBitmap;
							} else if (note.getPlayPitchAccientalTypeValue() == AccidentalType.NATURAL.getValue()) {
								if (uiElementABS.isSelected()) {
									play_bitmap = snaturalBitmap;
								} else
									play_bitmap = naturalBitmap;
							}
							if (play_bitmap != null) {
								canvas.drawBitmap(
									Bitmap.createScaledBitmap(play_bitmap, accidentalAreaPoint.getWidth(),
										accidentalAreaPoint.getHeight(), true),
									accidentalAreaPoint.getStartX(),
									note.getPlayPitchStartY()
										- (int) (accidentalAreaPoint.getHeight() * 0.3f), paint);
							}

						}

						paint.setColor(Color.BLACK);
						List<AreaPoint> tailAreas = note.getTailAreas();
						if (tailAreas != null) {
							if (tailAreas.size() == 1) {
								AreaPoint tail_areaPoint = tailAreas.get(0);
								// A true isStemUpDown selects the downward flag bitmap. The same
								// flag chooses the tie direction above.
								Bitmap bitmap = note.isStemUpDown() ? tailDownBitMap : tailUpBitmap;
								canvas.drawBitmap(
									Bitmap.createScaledBitmap(bitmap,
										tail_areaPoint.getWidth(),
										tail_areaPoint.getHeight(),
										true), tail_areaPoint.getStartX() + (drawStemGAP * 0.4f),
									tail_areaPoint.getStartY()
										+ 0, paint);
							} else if (tailAreas.size() > 1) {
								float bitMapStartY = 0;
								// Every flag except the last uses the "plus" bitmap with no
								// vertical offset. Only the last flag is nudged by 0.2 space, down
								// for the downward stem and up otherwise. Because bitMapStartY is
								// assigned on the last iteration only, the earlier flags always
								// get 0.
								for (int j = 0; j < tailAreas.size(); j++) {
									AreaPoint tempAreaPoint = tailAreas.get(j);
									Bitmap bitmap = null;
									if (note.isStemUpDown()) {
										if (j != (tailAreas.size() - 1)) {
											bitmap = tailDownPlusHighestBitMap;
										} else {
											bitmap = tailDownPlusBitMap;
											bitMapStartY = (int) (staffSpace * 0.2f);
										}

									} else {
										if (j != (tailAreas.size() - 1)) {
											bitmap = tailUpPlusBitmap;
										} else {
											bitmap = tailUpBitmap;
											bitMapStartY = -(int) (staffSpace * 0.2f);
										}
									}

									canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, tempAreaPoint.getWidth(), tempAreaPoint.getHeight(), true),
										tempAreaPoint.getStartX() + (0.4f * drawStemGAP),
										tempAreaPoint.getStartY() + bitMapStartY,
										paint);
								}
							}
						}

						if (uiElementABS.getLyrics() != null) {
							// The lyric starts half a note width left of the head and is clamped
							// to the view's left edge. All lyrics share one baseline, 9 spaces
							// below the top staff line.
							int textStartX = x - width / 2;
							if (textStartX < 0) {
								textStartX = 0;
							}
							paint.setColor(Color.BLACK);
							paint.setTextSize(lyricTextSize);
							canvas.drawText(uiElementABS.getLyrics(), textStartX, staffStartY + staffSpace * 9, paint);
						}

						break;

					case rest: // 横譜/休符
						DrawRest drawRest = (DrawRest) uiElementABS;

						if (uiElementABS.isSelected()) {
							paint.setColor(Color.CYAN);
						} else
							paint.setColor(Color.BLACK);
						//                                     画全休止符、2分休止符
						if (drawRest.getDuration() >= NoteMarkDuration.WHOLE.getDuration()) {
							// Whole rests are raised by one staff-line width relative to half
							// rests. Shorter rests are drawn from bitmaps.
							canvas.drawRect(new RectF(x, y - staffLineWidth,
									x + width,
									y + height
										- staffLineWidth),
								paint);
						} else if (drawRest.getDuration() >= NoteMarkDuration.HALF.getDuration()) {
							canvas.drawRect(new RectF(x, y, x + width, y
								+ height), paint);
						}
						//                                画其他休止符
						else {
							setRestBitMapByDuration(uiElementABS.isSelected(), drawRest.getDuration(),
								canvas, x, y, uiElementABS.getWidth(), uiElementABS.getHeight());
						}

						// 画附点
						if (uiElementABS.getCountOfDot() > 0) {
							float startx = x + width;
							for (int j = 1; j <= uiElementABS
								.getCountOfDot(); j++) {
								RectF dotPoint = new RectF(startx + staffSpace * 0.15f, y
									+ height
									- staffSpace * 0.3f,
									startx + staffSpace * 0.45f, y
									+ height);
								canvas.drawOval(dotPoint, paint);
								startx = dotPoint.right;
							}
						}
						paint.setColor(Color.BLACK);
						break;
					case bar: // 画小节线
						DrawBar drawBar = (DrawBar) uiElementABS;
						int endLineTemp_y = staffStartY + staffSpace * 4;
						// Bar type 1 draws a thin line half a space to the left first. It then
						// draws the main line with a thicker staffSpace/3 stroke, and line 603
						// restores the width afterwards.
						if (drawBar.getBarTypeValue() == 1) {
							// 先画细线，再用粗线画小节线
							float	startX1 = uiElementABS.getStart_x() - staffSpace / 2;
							canvas.drawLine(startX1, uiElementABS.getStart_y(), startX1, endLineTemp_y, paint);
							paint.setStrokeWidth(staffSpace / 3);
						}
						maxX = uiElementABS.getStart_x();
						canvas.drawLine(maxX, staffStartY, maxX, endLineTemp_y, paint);

						if (drawBar.getBarTypeValue() == 1) {
							paint.setStrokeWidth(staffSpace / 8);
						}
						if (chord != null){
							if (isSelectedChord){
								paint.setColor(Color.CYAN);
							}
							paint.setTextSize(staffSpace * 1.5f);
							float chordY = staffStartY-  staffSpace * 4.9f;
							// The chord name is drawn at the measure view's left edge, 4.9 spaces
							// above the top line. It is cyan when selected and black again
							// afterwards.
							canvas.drawText(chord,0, chordY, paint);
							paint.setColor(Color.BLACK);
						}

						if (barIndex > 0){
							paint.setTextSize(staffSpace);
							float barIndexY = staffStartY-  staffSpace * 0.2f;
							canvas.drawText("" + barIndex,0, barIndexY, paint);
						}

						break;
					case clef: // 画谱号
						DrawClef drawClef = (DrawClef) uiElementABS;

						// The clef drawable is converted to a bitmap and scaled on every draw.
						Bitmap cleftBitMap = drawClef.getClefType() == ClefType.G_CLEF ? getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_g_clef), 200) : getBitmapFromDrawable(
							getResources().getDrawable(R.drawable.ic_f_clef), 200);
						Bitmap _bitmap = Bitmap.createScaledBitmap(cleftBitMap,
							uiElementABS.getWidth(), uiElementABS
								.getHeight(), true);
						canvas.drawBitmap(_bitmap, uiElementABS.getStart_x(),
							uiElementABS.getStart_y(), paint);
						break;
					case timesignature: // 画拍号
						DrawTimesignature drawTimesignature = (DrawTimesignature) uiElementABS;
						paint.setTextSize((int) (staffSpace * 3));
						canvas.drawText(drawTimesignature.getUpper() + "",
							uiElementABS.getStart_x(), uiElementABS
								.getStart_y()
								+ (int) (staffSpace * 2), paint);

						canvas.drawText(drawTimesignature.getLower() + "",
							uiElementABS.getStart_x(), uiElementABS
								.getStart_y()
								+ (int) (staffSpace * 4), paint);
						break;
					case keysignature:
						//画升降号
						DrawKeysignature keysignature = (DrawKeysignature) uiElementABS;
						List<AreaPoint> tempKeysigAreas = keysignature.getKeysigAreaList();
						if (tempKeysigAreas != null) {
							for (AreaPoint tmpAreaPoint : tempKeysigAreas) {
								Bitmap tmpBitmap = sharpBitmap;
								// Each key-signature area also writes the value into the
								// activity's keysignatureValue field.
								gmsActivity.keysignatureValue = keysignature.getKeysignatureValue();
								// These values are drawn with flats; every other value is drawn
								// with sharps.
								if (gmsActivity.keysignatureValue == 1 ||
									gmsActivity.keysignatureValue == 3 ||
									gmsActivity.keysignatureValue == 5 ||
									gmsActivity.keysignatureValue == 8 ||
									gmsActivity.keysignatureValue == 10) {
									tmpBitmap = flatBitmap;
								}

								canvas.drawBitmap(Bitmap.createScaledBitmap(tmpBitmap,
										tmpAreaPoint.getWidth(),
										tmpAreaPoint.getHeight(),
										true),
									tmpAreaPoint.getStartX(),
									tmpAreaPoint.getStartY(),
									paint);
							}
						}
						break;
					default:
						break;
				}
			}

			//画五线
			float strokeWidth = paint.getStrokeWidth();
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(staffLineWidth);
			int addLineInteger = 0;
			// In vertical mode, every third measure (listIndex 0, 3, 6 and so on) starts its staff
			// lines staffLeftMarginPx further right. In horizontal mode no offset is ever added.
			if (isHorizontalMusicScoreMode || listIndex % 3 != 0) {
			} else {
				addLineInteger = staffLeftMarginPx;
			}

			// The staff lines are drawn after all elements, so they appear on top of the note
			// heads and rests.
			for (int k = 0; k < 5; k++) {
				canvas.drawLine(staffStartX + addLineInteger, staffStartY + staffSpace * k,
					getWidth() - subEndX, staffStartY + staffSpace * k, paint);
			}

			paint.setStrokeWidth(strokeWidth);
		}
	}
}
