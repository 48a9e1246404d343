/*
 * Horizontal playback bar drawn as two filled rectangles from the left edge: a buffered one scaled
 * by a 0–100 percentage and a played one scaled by the position between a start and an end value.
 * Each setter stores its value and calls invalidate, so onDraw recomputes both widths on the next
 * frame.
 */
package com.dorvira.mark2.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorvira.mark2.R;

/**
 * 再生の進捗バー
 *
 */
public class ProgressBarView extends View {
	
	/**  再生済の位置 */
	private long mProgress = 0;
	
	/**  バッファ率（0〜1） */
	private float mBuffered = 0;
	
	/**  開始位置 */
	private long mStartAt = 0;
	
	/**  終了位置 */
	private long mEndAt = -1;
	
	/**  再生済部分のペイント  */
  private Paint mProgressPaint;
	
  /**  バッファ済部分のペイント  */
  private Paint mBufferedPaint;
	
  /**
   * コンストラクタ
   * <p>
   * コンテキストを引数に取るコンストラクタ
   * </p>
   * @param context Context
   * @param attrs AttributeSet
   */
	public ProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 gives the played colour and index 1 the buffered colour, with white and light
		// grey as defaults.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressBarView, 0, 0);
		int progressColor = ta.getColor(0, Color.WHITE);
		int bufferedColor = ta.getColor(1, Color.LTGRAY);
		ta.recycle();
		
		// 再生バーを作成する
		mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mProgressPaint.setStyle(Paint.Style.FILL);
		mProgressPaint.setColor(progressColor);
		
		// バッファバーを作成する
		mBufferedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBufferedPaint.setStyle(Paint.Style.FILL);
		mBufferedPaint.setColor(bufferedColor);
	}
	
  @Override
  protected void onDraw(Canvas canvas) {
  	// Buffered is painted before played, so the played bar covers it where they overlap.
  	super.onDraw(canvas);
  	int h = this.getMeasuredHeight();
  	// Until setMax gives a positive end the played width is 0; otherwise, e.g. start 1000, end
  	// 5000, position 2000 gives 0.25 of the width.
  	int w = this.getMeasuredWidth();
  	
  	// 再生済の割合
  	float progressF = mEndAt <= 0 ? 0 : ((float)(mProgress - mStartAt)) / (((float)(mEndAt - mStartAt)));
  	
  	// バッファ状況描画
  	canvas.drawRect(0, 0, mBuffered * w, (float) h, mBufferedPaint);
  	// 再生済の部分を描画
  	canvas.drawRect(0, 0, progressF * w, (float) h, mProgressPaint);
  }
  
  /**
   * バッファ率
   * 
   * @param buffered バッファ率（％）
   */
  public void setBuffered(int buffered) {
    // Stores a 0–1 fraction, e.g. 40 becomes 0.4.
    mBuffered = (float) buffered / 100;
    invalidate();
  }
  
  /**
   * 再生の位置 
   * 
   * @param pos 再生の位置
   */
  public void setProgress(long pos) {
    mProgress = pos;
    invalidate();
  }
  
  /**
   * 終了位置
   * 
   * @param max 終了位置
   */
  public void setMax(long max) {
    mEndAt = max;
    invalidate();
  }
  
  /**
   * 開始位置
   * 
   * @param start 開始位置
   */
  public void setStart(long start) {
  	mStartAt = start;
    invalidate();
  }
}
