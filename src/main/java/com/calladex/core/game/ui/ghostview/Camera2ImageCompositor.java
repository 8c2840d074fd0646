/*
 * Saves a camera image, then on its own thread builds a composite from it: the saved photo,
 * optionally turned grey, with the ghost's overlay drawn centred on a chosen point and the
 * drawable from getUIBrand in the bottom-right corner, written back to storage. Callers set the
 * ghost with setGhost and then call onPictureTaken once. That call saves the image on the calling
 * thread, records the path and size, and starts the thread. Results reach the handler as message
 * codes. An OutOfMemoryError while compositing triggers a garbage collection, a one-second wait
 * and another attempt, up to MAX_RETRIES attempts.
 */
package com.calladex.core.game.ui.ghostview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Image;
import android.os.Handler;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.game.logic.Ghost;
import com.calladex.core.state.DCIMDirStorage;

import java.io.IOException;

public class Camera2ImageCompositor extends Thread
{
  public static final int TARGET_WIDTH = 800;
  public static final int TARGET_HEIGHT = 480;

  /**
   * Values used as the what of messages sent to the handler; the COMPOSITE_SAVED message carries
   * the saved file name as obj.
   */
  public static final int PHOTO_TAKEN = 0;
  public static final int PHOTO_FAILED = 1;
  public static final int PHOTO_OUTOFMEMORY = 2;
  public static final int PHOTO_NOMEDIA = 3;
  public static final int COMPOSITE_SAVED = 4;
  public static final int COMPOSITE_FAILED = 5;
  public static final int COMPOSITE_OUTOFMEMORY = 6;
  public static final int COMPOSITE_NOMEDIA = 7;

  /**
   * Counts attempts: the fifth OutOfMemoryError ends the work with COMPOSITE_OUTOFMEMORY.
   */
  private static final int MAX_RETRIES = 5;

  private Handler handler;
  private boolean convertToMono;
  private String imagePath;
  private int width, height;
  private int x;
  private int y;
  private Ghost ghost = null;
  private int retries = 0;

  public Camera2ImageCompositor(Handler handler, boolean convertToMono)
  {
    this.handler = handler;
    this.convertToMono = convertToMono;
  }

  /**
   * Must be called before onPictureTaken, since run reads ghost without a null check; x and y give
   * the overlay's centre in the composite's pixel coordinates.
   */
  public void setGhost(Ghost ghost, int x, int y)
  {
    this.ghost = ghost;
    this.x = x;
    this.y = y;
  }


  public void setImage(int width, int height, String imagePath)
  {
    this.imagePath = imagePath;
    this.width = width;
    this.height = height;
  }

  /**
   * Can run once per instance, because it calls start and a Thread cannot be started twice.
   */
  public void onPictureTaken(Image img, int width, int height)
  {
    // Sent before saving begins, so it marks the capture and not a stored file; the handler must
    // be non-null here because this send is not guarded.
    handler.sendEmptyMessage(PHOTO_TAKEN);

    String photoPath = "";
    try
    {
      photoPath = DCIMDirStorage.getStorageDir().saveImage(img);
    }
    catch(IOException ex)
    {
      ex.printStackTrace();
      try
      {
        handler.sendEmptyMessage(PHOTO_FAILED);
      }
      catch (NullPointerException nullPointerException)
      {
        nullPointerException.printStackTrace();
      }
    }
    catch(OutOfMemoryError error)
    {
      error.printStackTrace();
      try
      {
        handler.sendEmptyMessage(PHOTO_OUTOFMEMORY);
      }
      catch (NullPointerException nullPointerException)
      {
        nullPointerException.printStackTrace();
      }
    }
    finally
    {
      // Runs even when saving failed, leaving the path empty; run then finds no bitmap and reports
      // COMPOSITE_FAILED itself.
      setImage(width, height, photoPath);
      this.start();
    }
  }

  @Override
  public void run()
  {

    boolean done = false;
    Bitmap composite = null;
    Bitmap ghostOverlay = null;

    // Only an OutOfMemoryError that still has retries left goes round again; every other outcome
    // sets done.
    while(!done)
    {
      composite = null;
      ghostOverlay = null;

      try
      {
        /*
         * Get the ghost overlay
         */

        ghostOverlay = ghost.getPhotoOverlay();

        if (ghostOverlay == null)
        {
          try
          {
            handler.sendEmptyMessage(COMPOSITE_FAILED);
          }
          catch (NullPointerException nullPointerException)
          {
            nullPointerException.printStackTrace();
          }

          done = true;
          continue;
        }

        /*
         * Load the image with the correct options for mutability
         */

        composite = DCIMDirStorage.getStorageDir().getMutableBitmap(this.imagePath, this.width, this.height);

        // A photo that was not saved, or cannot be read back, has nothing to draw on
        if (composite == null)
        {
          try
          {
            handler.sendEmptyMessage(COMPOSITE_FAILED);
          }
          catch (NullPointerException nullPointerException)
          {
            nullPointerException.printStackTrace();
          }

          done = true;
          continue;
        }

        Canvas canvas = new Canvas(composite);

        // Redrawing the photo onto itself through a zero-saturation filter greys its pixels in
        // place, before the ghost and logo are added, so those stay in colour.
        if (convertToMono)
        {
          Paint paint = new Paint();
          ColorMatrix grayScaleColors = new ColorMatrix();
          grayScaleColors.setSaturation(0);
          ColorFilter filter = new ColorMatrixColorFilter(grayScaleColors);
          paint.setColorFilter(filter);
          canvas.drawBitmap(composite, 0, 0, paint);
        }

        /*
         * Lay the ghost over the image at the correct place
         */


        int overlayWidth = ghostOverlay.getWidth();
        int overlayHeight = ghostOverlay.getHeight();
        float scale = 1.0f;
        float ghostScale = CallaDexApplication.getApplication().getGhostScale();

        // Scale stays 1 when the overlay already matches the target size; otherwise the smaller
        // ratio keeps its aspect. Example: 800×480 with ghostScale 0.5 targets 400×240, so a
        // 200×200 overlay gets min(1.2, 2) = 1.2 and is drawn 240×240.
        if (!(overlayHeight == height * ghostScale && overlayWidth == width * ghostScale))
        {
          scale = Math.min((height * ghostScale) / overlayHeight, (width * ghostScale) / overlayWidth);
        }

        // The width and height set by setImage are used here, not the composite bitmap's size; the
        // box is centred on (x, y), so with 240 px it runs from x−120 to x+120.
        float left = x - ((scale * overlayWidth) / 2.0f);
        float top  = y - ((scale * overlayHeight) / 2.0f);
        float right = x + ((scale * overlayWidth) / 2.0f);
        float bottom = y + ((scale * overlayHeight) / 2.0f);

        Rect bounds = new Rect((int) left, (int) top, (int) right, (int) bottom);

        canvas.drawBitmap(ghostOverlay, null, bounds, null);

        /*
         * Now add the logo
         */

        Drawable logodrawable = CallaDexApplication.getApplication().getResources().getDrawable(CallaDexApplication.getApplication().getUIBrand());
        Bitmap logo = ((BitmapDrawable) logodrawable ).getBitmap();

        float logoWidth = logo.getWidth();
        float logoHeight = logo.getHeight();

        // The logo takes one eighth of the composite width, keeping its aspect: on an 800 px image
        // a 200×80 logo becomes 100×40, placed at the bottom-right corner.
        float logoTargetWidth = composite.getWidth() / 8;
        float logoTargetHeight = ( (logoTargetWidth / logoWidth) * logoHeight );

        float logoLeft = composite.getWidth() - logoTargetWidth;
        float logoTop = composite.getHeight() - logoTargetHeight;
        float logoRight = composite.getWidth();
        float logoBottom = composite.getHeight();

        bounds = new Rect((int) logoLeft, (int) logoTop, (int) logoRight, (int) logoBottom);
        canvas.drawBitmap(logo, null, bounds, null);

        /*
         * Save the photo
         */

        try
        {
          // Only a successful save sends the file name; a failed save sends COMPOSITE_FAILED, and
          // neither is retried.
          String filename = DCIMDirStorage.getStorageDir().saveBitmap(composite);
          done = true;
          try
          {
            handler.sendMessage(handler.obtainMessage(COMPOSITE_SAVED, filename));
          }
          catch (NullPointerException nullPointerException)
          {
            nullPointerException.printStackTrace();
          }
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
          try
          {
            handler.sendEmptyMessage(COMPOSITE_FAILED);
          }
          catch (NullPointerException nullPointerException)
          {
            nullPointerException.printStackTrace();
          }
          done = true;
        }
      }
      catch (OutOfMemoryError e)
      {
        e.printStackTrace();

        // Garbage collection plus a one-second pause gives memory a chance to free up before the
        // next attempt reloads both bitmaps.
        retries++;

        if (retries < MAX_RETRIES)
        {
          System.gc();
          try
          {
            sleep(1000);
          }
          catch (InterruptedException e1)
          {
            e1.printStackTrace();
            done = true;
            // Clearing the handler stops any later message, and the send guards turn the null into
            // a logged exception.
            handler = null;
          }
        }
        else
        {
          done = true;

          try
          {
            handler.sendEmptyMessage(COMPOSITE_OUTOFMEMORY);
          }
          catch (NullPointerException nullPointerException)
          {
            nullPointerException.printStackTrace();
          }
          handler = null;
        }
      }
      finally
      {
        try
        {
          // Both bitmaps are recycled after every attempt, success included; on early exits they
          // may still be null, which the catches absorb.
          composite.recycle();
        }
        catch (NullPointerException nullPointerException)
        {
          nullPointerException.printStackTrace();
        }

        try
        {
          ghostOverlay.recycle();
        }
        catch (NullPointerException nullPointerException)
        {
          nullPointerException.printStackTrace();
        }

        System.gc();
      }
    }

    // Dropping the handler reference ends the thread's hold on it.
    if (handler != null)
    {
      // saving is done, release the handler
      handler = null;
    }
  }
}
