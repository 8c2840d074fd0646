package com.calladex.core.game.ui.ghostview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import com.calladex.core.game.logic.Ghost;
import com.calladex.core.state.DCIMDirStorage;
import com.calladex.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera2Preview on Robolectric's camera: the camera is added through Robolectric's camera shadows,
 * and CameraFrame stands in for the device's JPEG frame.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2PreviewTest {

	private static final long TIMEOUT_MS = 20000;

	private final List<Message> received = new ArrayList<>();
	private Application app;
	private Handler handler;
	private Camera2Preview preview;

	@Before
	public void setUp() {
		Phone.start(53.349811, -6.260259);
		app = RuntimeEnvironment.getApplication();
		// As Ghostview's handler: built on the main thread, so every message is handled there.
		handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				synchronized (received) {
					received.add(Message.obtain(msg));
				}
				return true;
			}
		});
	}

	@After
	public void tearDown() {
		if (preview != null) {
			preview.onPause();
		}
	}

	@Test
	public void takePhotoHandsTheStillToTheCompositorWhichSavesTheComposite() throws Exception {
		preview = new Camera2Preview(app, handler);

		preview.onResume();
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!preview.hasCamera() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("the back camera opens", preview.hasCamera());
		// The smallest 4:3 JPEG size that covers the compositor's 800 x 480.
		assertEquals(new Size(1280, 960), preview.getPhotoSize());

		Bitmap overlay = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		overlay.eraseColor(Color.WHITE);
		RecordingCompositor compositor = new RecordingCompositor(handler);
		compositor.setGhost(new PhotoGhost(overlay), 640, 480);
		preview.takePhoto(compositor);

		Message done = awaitMessage(Camera2ImageCompositor.COMPOSITE_SAVED, Camera2ImageCompositor.PHOTO_FAILED,
				Camera2ImageCompositor.PHOTO_OUTOFMEMORY, Camera2ImageCompositor.PHOTO_NOMEDIA,
				Camera2ImageCompositor.COMPOSITE_FAILED, Camera2ImageCompositor.COMPOSITE_OUTOFMEMORY,
				Camera2ImageCompositor.COMPOSITE_NOMEDIA, Camera2Preview.CAMERA_UNAVAILABLE);

		// The compositor got the still: a JPEG Image of the photo size, with that size.
		assertEquals("stills handed over", 1, compositor.stills);
		assertEquals(ImageFormat.JPEG, compositor.format);
		assertEquals(1280, compositor.width);
		assertEquals(960, compositor.height);
		assertEquals(1280, compositor.jpegWidth);
		assertEquals(960, compositor.jpegHeight);

		// It saved the photo, composited the ghost and the logo into it and saved the composite.
		assertEquals("message " + done.what + " of " + whats(), Camera2ImageCompositor.COMPOSITE_SAVED, done.what);
		assertEquals("PHOTO_TAKEN came first: " + whats(), 0, whats().indexOf(Camera2ImageCompositor.PHOTO_TAKEN));
		String path = (String) done.obj;
		assertNotNull(path);
		assertFalse(path.isEmpty());
		// The composite reads back as a JPEG. Its pixel size is not checked: under Robolectric's
		// legacy graphics MediaStore.Images.Media.getBitmap (ImageDecoder) reads every picture as
		// 100 x 100, so the compositor's canvas has that size there.
		byte[] saved = readAll(app.getContentResolver().openInputStream(Uri.parse(path)));
		assertTrue("a JPEG of " + saved.length + " bytes", saved.length > 2 && (saved[0] & 0xff) == 0xff && (saved[1] & 0xff) == 0xd8);
		assertNotNull(DCIMDirStorage.getStorageDir().getBitmap(path));
	}

	@Test
	public void noCameraSendsCameraUnavailable() throws Exception {
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera(Phone.CAMERA);
		preview = new Camera2Preview(app, handler);

		preview.onResume();

		Message message = awaitMessage(Camera2Preview.CAMERA_UNAVAILABLE);
		assertEquals(100, message.what);
		assertFalse(preview.hasCamera());
	}

	/** Runs the main looper until one of these messages has reached the handler. */
	private Message awaitMessage(int... whats) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (received) {
				for (Message message : received) {
					for (int what : whats) {
						if (message.what == what) {
							return message;
						}
					}
				}
			}
			Thread.sleep(10);
		}
		fail("no message of " + java.util.Arrays.toString(whats) + "; received " + whats());
		return null;
	}

	private List<Integer> whats() {
		List<Integer> whats = new ArrayList<>();
		synchronized (received) {
			for (Message message : received) {
				whats.add(message.what);
			}
		}
		return whats;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		assertNotNull(in);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
		finally {
			in.close();
		}
	}

	/** The real compositor; it notes what it is handed before it goes on as usual. */
	private static class RecordingCompositor extends Camera2ImageCompositor {
		volatile int stills;
		volatile int format, width, height, jpegWidth, jpegHeight;

		RecordingCompositor(Handler handler) {
			super(handler, false);
		}

		@Override
		public void onPictureTaken(Image img, int width, int height) {
			stills++;
			this.format = img.getFormat();
			this.width = width;
			this.height = height;
			ByteBuffer buffer = img.getPlanes()[0].getBuffer().duplicate();
			byte[] jpeg = new byte[buffer.remaining()];
			buffer.get(jpeg);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
			jpegWidth = bounds.outWidth;
			jpegHeight = bounds.outHeight;
			super.onPictureTaken(img, width, height);
		}
	}

	/** A ghost whose photo overlay is a plain bitmap instead of a case resource. */
	private static class PhotoGhost extends Ghost {
		private final Bitmap overlay;

		PhotoGhost(Bitmap overlay) {
			super(null);
			this.overlay = overlay;
		}

		@Override
		public Bitmap getPhotoOverlay() {
			return overlay;
		}
	}
}
