/*
 * STAND-IN for the camera device's frame, for Robolectric only; no app logic lives here.
 *
 * Robolectric 4.18.1 opens a camera and configures capture sessions (ShadowCameraManager,
 * ShadowCameraDeviceImpl), but ShadowCameraCaptureSessionImpl.capture returns without a frame, and
 * the images of its legacy ShadowImageReader have no plane data. These two shadows do the device's
 * part and nothing else: a capture writes one JPEG (a plain grey picture of the reader's size) into
 * each ImageReader the request targets, and that reader's images carry those bytes as their one
 * plane, as a device's JPEG images do.
 *
 * Register both: @Config(shadows = {CameraFrame.Session.class, CameraFrame.Frame.class}), or in
 * robolectric.properties:
 * shadows=com.calladex.host.CameraFrame$Session,com.calladex.host.CameraFrame$Frame
 */
package com.calladex.host;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

public final class CameraFrame {

	/** The grey of the plain picture. */
	public static final int GREY = 0x808080;

	/** The last JPEG written into each reader. */
	private static final Map<ImageReader, byte[]> FRAMES = Collections.synchronizedMap(new WeakHashMap<ImageReader, byte[]>());

	private CameraFrame() {
	}

	/** A capture puts one JPEG frame into each ImageReader it targets. */
	@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
	public static class Session extends ShadowCameraCaptureSessionImpl {
		@Implementation
		@Override
		protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
			for (Surface target : request.getTargets()) {
				ImageReader reader = readerOf(target);
				if (reader != null) {
					FRAMES.put(reader, plainJpeg(reader.getWidth(), reader.getHeight()));
					// Queues the frame: the reader's listener is told on its handler.
					Canvas canvas = target.lockCanvas(null);
					target.unlockCanvasAndPost(canvas);
				}
			}
			return 1;
		}

		@Resetter
		public static void reset() {
			FRAMES.clear();
		}
	}

	/** A reader's image holds the JPEG bytes of that reader's last frame as its one plane. */
	@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
	public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
		@RealObject
		private Image image;

		@Implementation
		protected Image.Plane[] getPlanes() {
			ReflectionHelpers.callInstanceMethod(Image.class, image, "throwISEIfImageIsInvalid");
			ImageReader reader = ReflectionHelpers.getField(image, "this$0");
			byte[] jpeg = FRAMES.get(reader);
			if (jpeg == null) {
				return new Image.Plane[0];
			}
			return new Image.Plane[] { new JpegPlane(jpeg) };
		}
	}

	/** A JPEG plane: the whole file, no row or pixel stride. */
	private static class JpegPlane extends Image.Plane {
		private final byte[] jpeg;

		JpegPlane(byte[] jpeg) {
			this.jpeg = jpeg;
		}

		@Override
		public int getRowStride() {
			return 0;
		}

		@Override
		public int getPixelStride() {
			return 0;
		}

		@Override
		public ByteBuffer getBuffer() {
			return ByteBuffer.wrap(jpeg).asReadOnlyBuffer();
		}
	}

	/** The ImageReader whose surface this is, or null for any other surface. */
	private static ImageReader readerOf(Surface surface) {
		if (surface == null || !surface.getClass().getName().equals(ShadowImageReader.class.getName() + "$FakeSurface")) {
			return null;
		}
		Object shadowReader = ReflectionHelpers.getField(surface, "this$0");
		return ReflectionHelpers.getField(shadowReader, "imageReader");
	}

	/** A JPEG of a plain grey picture. */
	static byte[] plainJpeg(int width, int height) {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				picture.setRGB(x, y, GREY);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(picture, "jpg", out);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
