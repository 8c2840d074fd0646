/*
 * Draws a blurred coloured circle behind the image of this ImageView to show the button's status.
 * setState, setBlinking, action and touch events only set flags and request redraws, and draw
 * reads those flags to decide whether the circle shows, its radius and its colour. While blinking,
 * a Timer posts a redraw every 83 ms, and draw derives a pulsing radius from the time since that
 * timer started. Touch, state changes and setBlinking stop or restart the timer, and startTimer
 * cancels any running timer first, so one timer runs at a time.
 */
package com.calladex.core.game.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calladex.core.R;

import java.util.Timer;
import java.util.TimerTask;

public class ModeButton extends ImageView
{
  public enum State
  {
    VOID, PASSIVE, ACTIVE
  }

  /**
   * Teal paint for the steady circle; the orange flashPaint is used while blinking outside ACTIVE,
   * even when a press holds the radius.
   */
  private Paint glowPaint;
  private Paint flashPaint;
  private BlurMaskFilter glowMask;
  /**
   * Radii in px, set on the first draw that shows the circle; 0 means not computed yet, and once
   * set they are kept even if the view is later resized.
   */
  private int MIN_R = 0;
  private int MAX_R = 0;
  private int currR = 0;
  private State state = State.PASSIVE;
  private boolean pressed = false;
  private boolean action = false;
  private boolean blinking = false;
  private Timer timer;
  /**
   * Start of the current pulse, reset by each startTimer so a restarted pulse begins at sine 0,
   * that is at radius MIN_R.
   */
  private long initTime;

  public ModeButton(Context context)
  {
    super(context);
    init();
  }

  public ModeButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public ModeButton(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  private void init()
  {
    // BlurMaskFilter is not applied under hardware-accelerated drawing, so the view draws in a
    // software layer.
    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // Both paints share this one 5 px blur.
    glowMask = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
    Paint paint = new Paint();

    paint.setColor(ResourceHelper.getColour(this.getContext(), R.color.teal));
    paint.setStrokeWidth(10);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setMaskFilter(glowMask);
    glowPaint = paint;

    paint = new Paint();
    paint.setColor(ResourceHelper.getColour(this.getContext(), R.color.orange));
    paint.setStrokeWidth(10);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setMaskFilter(glowMask);
    flashPaint = paint;

  }

  /**
   * Events are consumed only when the base view handled them and the button is enabled. Pressing
   * stops the pulse so the circle holds at MAX_R, and releasing or a cancelled press restarts it
   * if still blinking.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean result = false;
    if (super.onTouchEvent(event))
    {
      if (this.isEnabled())
      {
        result = true;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
          pressed = true;
          stopTimer();
          this.invalidate();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
          pressed = false;
          if (blinking)
          {
            startTimer();
          }
          this.invalidate();
        }
      }
    }
    return result;
  }

  /**
   * Synchronized with stopTimer because both touch the same timer field, and any running timer is
   * cancelled before a new one replaces it.
   */
  private synchronized void startTimer()
  {
    if (timer != null)
    {
      stopTimer();
    }
    timer = new Timer();
    initTime = System.currentTimeMillis();
    // The task runs on the Timer's own thread, so it must use postInvalidate; the first run is
    // immediate, then about 12 redraws a second follow.
    timer.scheduleAtFixedRate(new TimerTask()
    {
      public void run()
      {
        ModeButton.this.postInvalidate();
      }
    }, 0, 83);
  }

  private synchronized void stopTimer()
  {
    if (timer != null)
    {
      timer.cancel();
      timer = null;
      // One last redraw lets draw settle the radius once the pulse has stopped.
      this.postInvalidate();
    }
  }

  @Override
  public void draw(Canvas canvas)
  {
    // The circle shows for ACTIVE or for any of blinking, pressed or action, but never in VOID,
    // even if a flag is still set.
    if ((state == State.ACTIVE || blinking || pressed || action) && state != State.VOID)
    {
      // Width is 0 before layout, so the radii are computed on first draw; an inner width that
      // yields 0 is simply retried on the next draw.
      if (MIN_R == 0)
      {
        MIN_R = (int) ((this.getWidth() - (this.getPaddingLeft() + this.getPaddingRight())) * 0.46);
        // Example: an inner width of 100 gives MIN_R 46 and MAX_R max(48.3, 47), cast to 48; for
        // an inner width of 10 the +1 floor gives 4 and 5.
        MAX_R = (int) Math.max((MIN_R + (MIN_R * 0.05)), MIN_R + 1);
        currR = MIN_R;
      }

      if (state == State.ACTIVE)
      {
        currR = MIN_R;
      }
      else if (blinking)
      {
        long timePassed = System.currentTimeMillis() - initTime;

        // The sine has a 1000 ms period and swings 2×(MAX_R−MIN_R) either side; with 46 and 48 the
        // radius runs from 42 to 50, reaching 50 at 250 ms.
        currR = (int) (MIN_R + (Math.sin(timePassed * Math.PI / 500) * 2.0) * (MAX_R - MIN_R));
      }

      // A press or action overrides both the steady and the pulsing radius.
      if (pressed || action)
      {
        currR = MAX_R;
      }

      // Draw a circle on our button
      float shift = ResourceHelper.dpToPx(getContext(), 2);
      // The centre is raised by 2 dp from the middle of the view.
      canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2 - shift, currR, (blinking && state != State.ACTIVE) ? flashPaint
          : glowPaint);
    }
    super.draw(canvas);
  }

  @Override
  public void invalidate()
  {
    // The redraw region reaches 20 px past every edge of the view, including for the invalidate
    // calls in onTouchEvent.
    super.invalidate(-20, -20, this.getWidth() + 20, this.getHeight() + 20);
  }

  public State getState()
  {
    return this.state;
  }

  public void setBlinking(boolean blinking)
  {
    // The pulse starts only on a false-to-true change and only when no press, action or ACTIVE
    // state holds the radius; the flag is assigned afterwards so this check sees the old value.
    if (blinking && !this.blinking && !pressed && !action && state != State.ACTIVE)
    {
      startTimer();
    }
    if (!blinking)
    {
      stopTimer();
    }
    this.blinking = blinking;
  }

  public void setState(State newState)
  {
    this.state = newState;

    // VOID clears every flag, shows the unavailable image and drops the click listener; a later
    // state re-enables the button but does not restore the listener, so setFunction must set it
    // again.
    if (newState == State.VOID)
    {
      stopTimer();

      this.blinking = false;
      this.pressed = false;
      this.action = false;
      this.setImageResource(R.drawable.main_unavailable_button);
      this.setEnabled(false);
      this.setOnClickListener(null);
    }
    else if (newState == State.ACTIVE)
    {
      this.setEnabled(true);
      stopTimer();
    }
    else
    {
      this.setEnabled(true);
      // Restarting resets the pulse phase even if the timer was already running.
      if (blinking)
      {
        startTimer();
      }
    }

    postInvalidate();
  }

  public void setFunction(int image, OnClickListener listener)
  {
    // -1 stands for no image and shows the unavailable drawable instead.
    this.setImageResource(image == -1 ? R.drawable.main_unavailable_button : image);
    this.setOnClickListener(listener);
  }

  public void action(boolean action)
  {
    // Holds the circle at MAX_R like a press but, unlike a press, leaves the pulse timer running.
    this.action = action;
    this.postInvalidate();
  }
}
