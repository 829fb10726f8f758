/*
 * Collects stem, beam and tail geometry as notes are laid out, then draws each kind in its own
 * pass with a stroke width scaled from the head width. Callers add items through addStem, addBeam
 * and addTail and later call the three onDraw methods. Each pass changes the paint's stroke width,
 * and the tail pass also changes its style, and those settings are left on the paint afterwards.
 */
package com.fensavio.musicscore.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.fensavio.main.R;
import com.fensavio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DrawStemsAndBeams {
	/**
	 * The getters hand out these live lists, so any change a caller makes shows up in the next
	 * draw.
	 */
	private List<StemPoint> stemPointList;
	private List<BeamPoint> beamPointList;
	private List<TailRectF> tailRectfList;
	private List<Bitmap> tailBitMapList;
	
	private float noteHeadWidth;

	public DrawStemsAndBeams(float noteHeadWidth) {
		this.noteHeadWidth = noteHeadWidth;
		this.stemPointList = new ArrayList<StemPoint>();
		this.beamPointList = new ArrayList<BeamPoint>();
		this.tailRectfList = new ArrayList<TailRectF>();
		this.tailBitMapList = new ArrayList<Bitmap>();
	}
	
	
	public void addTail(float x1, float y1, float x2, float y2,
			boolean isDownDrawTail) {
		TailRectF tailRectF = new TailRectF(x1, y1, x2, y2, isDownDrawTail);
		tailRectfList.add(tailRectF);
	}

	public void addStem(float x, float y1, float y2) {
		StemPoint stemPoint = new StemPoint(x, y1, y2);
		stemPointList.add(stemPoint);
	}

	public void addBeam(float x1, float y1, float x2, float y2) {
		BeamPoint beamPoint = new BeamPoint(x1, y1, x2, y2);
		beamPointList.add(beamPoint);
	}

	public List<StemPoint> getStemPointList() {
		return stemPointList;
	}

	public List<BeamPoint> getBeamPointList() {
		return beamPointList;
	}

	public List<TailRectF> getTailRectfList() {
		return tailRectfList;
	}
	
	public void onDrawStemList(Canvas canvas, Paint paint){
		// With noteHeadWidth 20, stems are 1.2 pixels wide and beams 4.
		paint.setStrokeWidth(noteHeadWidth * 0.06f);
		
		for (StemPoint stemPoint: stemPointList) {
			// Stems are vertical, so only the start x is used for both ends.
			canvas.drawLine(stemPoint.getStartX(),
					        stemPoint.getStartY(), 
					        stemPoint.getStartX(),
					        stemPoint.getEndY(), 
					        paint);
		}
	}
	public void onDrawBeamList(Canvas canvas, Paint paint){
		paint.setStrokeWidth(noteHeadWidth * 0.2f);
		
		
		for (BeamPoint beamPoint: beamPointList) {
			canvas.drawLine(beamPoint.getStartX(),
							beamPoint.getStartY(), 
							beamPoint.getEndX(),
							beamPoint.getEndY(), 
							paint);
		}
	}
	/**
	 * Each tail image is decoded and scaled on every call, to 0.6 by 2 head widths, and placed
	 * using only its rectangle's left and top; up tails sit a further half head width higher.
	 * Example: head width 20, left 50 and top 100 give a 12 by 40 image at x 60, with y 100 for a
	 * down tail and y 90 for an up tail.
	 */
	public void onDrawBeamTialList(Canvas canvas, Paint paint){
		Context context = Utils.getContextOfMusicscoreFragement();
		
		paint.setStrokeWidth(noteHeadWidth * 0.15f);
		paint.setStyle(Paint.Style.STROKE);
		
		float egihtNoteCircle_widthOfnoteHead = noteHeadWidth;
		float heightOfTail = noteHeadWidth * 2;
		
		
		for (TailRectF tailRectF: tailRectfList) {
			if(tailRectF.isDownDrawTail()){
				
				Bitmap tailDownBitMap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.tail_down);

				tailDownBitMap = Bitmap.createScaledBitmap(tailDownBitMap,
						(int) (noteHeadWidth * 0.6f),
						(int) (heightOfTail), true);
				canvas.drawBitmap(tailDownBitMap,  tailRectF.getTailRectF().left
						+ egihtNoteCircle_widthOfnoteHead / 2, tailRectF.getTailRectF().top, paint);
			}
			else{
				 
				Bitmap tailUpBitMap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.tail_up);

				tailUpBitMap = Bitmap.createScaledBitmap(tailUpBitMap,
						(int) (noteHeadWidth * 0.6f),
						(int) (heightOfTail), true);
				canvas.drawBitmap(tailUpBitMap, tailRectF.getTailRectF().left
						+ egihtNoteCircle_widthOfnoteHead / 2, tailRectF.getTailRectF().top - egihtNoteCircle_widthOfnoteHead/2, paint);
			}
		}
	}
}
