package com.calladex.core.game.ui.ghostview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera preview and still capture through android.hardware.camera2.
 *
 * onResume opens the first back camera, chooses the photo size from its stream configuration and
 * streams the preview into this view's own surface; a JPEG ImageReader of the photo size is part
 * of every capture session, so a still can be taken as soon as the camera is open, even before the
 * preview surface exists. takePhoto captures one still and hands the Image with its size to the
 * compositor's onPictureTaken. onPause closes the camera.
 *
 * Messages to the handler (Message.what): CAMERA_UNAVAILABLE (100) when no camera can be opened or
 * the open camera is lost; Camera2ImageCompositor.PHOTO_FAILED (1) when a still cannot be taken.
 *
 * Camera callbacks and the ImageReader run on a thread of their own; the public methods are called
 * on the UI thread. All state is guarded by lock.
 */
public class Camera2Preview extends SurfaceView implements SurfaceHolder.Callback {

	public static final int CAMERA_UNAVAILABLE = 100;

	private static final String TAG = "Camera2Preview";

	/** The largest preview stream every camera2 device supports. */
	private static final int MAX_PREVIEW_WIDTH = 1920;
	private static final int MAX_PREVIEW_HEIGHT = 1080;
	/** Two aspect ratios closer than this count as equal. */
	private static final float ASPECT_TOLERANCE = 0.01f;

	private final Handler handler;
	private final CameraManager cameraManager;
	private final Object lock = new Object();

	private HandlerThread cameraThread;
	private Handler cameraHandler;
	private CameraDevice camera;
	private CameraCaptureSession session;
	private ImageReader imageReader;
	private Size photoSize;
	private Size previewSize;
	private Surface previewSurface;
	private boolean continuousFocus;
	private Camera2ImageCompositor pendingCompositor;
	/** Whether the capture for pendingCompositor has been sent to the camera. */
	private boolean stillRequested;
	/** Counts the opens; callbacks of an earlier open are ignored. */
	private int openCount = 0;
	/** Counts the capture sessions asked for; only the latest one is used. */
	private int sessionCount = 0;

	public Camera2Preview(Context context, Handler handler) {
		super(context);
		this.handler = handler;
		this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		getHolder().addCallback(this);
	}

	/**
	 * Opens the first back camera. Sends CAMERA_UNAVAILABLE when there is none or it cannot be
	 * opened.
	 */
	public void onResume() {
		synchronized (lock) {
			if (cameraThread != null) {
				return;
			}
			openCount++;
			cameraThread = new HandlerThread(TAG);
			cameraThread.start();
			cameraHandler = new Handler(cameraThread.getLooper());
			try {
				String cameraId = findBackCamera();
				if (cameraId == null) {
					Log.w(TAG, "no back camera");
					closeLocked();
					cameraUnavailable();
					return;
				}
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				Size photo = (map == null) ? null : choosePhotoSize(map.getOutputSizes(ImageFormat.JPEG), screenAspect());
				if (photo == null) {
					Log.w(TAG, "camera " + cameraId + " has no JPEG output");
					closeLocked();
					cameraUnavailable();
					return;
				}
				photoSize = photo;
				Size preview = choosePreviewSize(map.getOutputSizes(SurfaceHolder.class), photo);
				if (!preview.equals(previewSize)) {
					// A surface kept from an earlier resume has the old size; surfaceChanged brings it back.
					previewSurface = null;
				}
				previewSize = preview;
				continuousFocus = contains(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
						CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
				imageReader = ImageReader.newInstance(photo.getWidth(), photo.getHeight(), ImageFormat.JPEG, 2);
				imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
					@Override
					public void onImageAvailable(ImageReader reader) {
						stillAvailable(reader);
					}
				}, cameraHandler);
				// The preview surface takes a size the camera can stream; surfaceChanged reports it.
				getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());
				cameraManager.openCamera(cameraId, new CameraCallback(openCount), cameraHandler);
			}
			catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
				// SecurityException: no CAMERA permission. The others: the camera went away.
				Log.w(TAG, "cannot open the camera", e);
				closeLocked();
				cameraUnavailable();
			}
		}
	}

	/**
	 * Closes the camera. A photo still being captured is reported as failed.
	 */
	public void onPause() {
		synchronized (lock) {
			openCount++;
			closeLocked();
		}
	}

	/**
	 * Whether a camera is open.
	 */
	public boolean hasCamera() {
		synchronized (lock) {
			return camera != null;
		}
	}

	/**
	 * The size of the photos takePhoto captures; null before a camera was found.
	 */
	public Size getPhotoSize() {
		synchronized (lock) {
			return photoSize;
		}
	}

	/**
	 * Captures one still; its Image goes to the compositor's onPictureTaken on the camera thread.
	 * While the capture session is still being configured the still waits for it. Sends
	 * Camera2ImageCompositor.PHOTO_FAILED when no still can be taken.
	 */
	public void takePhoto(Camera2ImageCompositor compositor) {
		synchronized (lock) {
			if (camera == null || pendingCompositor != null) {
				Log.w(TAG, "no still: camera " + (camera != null) + ", busy " + (pendingCompositor != null));
				photoFailed();
				return;
			}
			pendingCompositor = compositor;
			stillRequested = false;
			if (session != null) {
				captureStillLocked();
			}
		}
	}

	/**
	 * One JPEG capture into the reader for the pending compositor.
	 */
	private void captureStillLocked() {
		stillRequested = true;
		try {
			CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(imageReader.getSurface());
			if (continuousFocus) {
				builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			}
			session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureFailed(CameraCaptureSession failedSession, CaptureRequest request, CaptureFailure failure) {
					synchronized (lock) {
						if (pendingCompositor != null) {
							Log.w(TAG, "capture failed: " + failure.getReason());
							pendingCompositor = null;
							photoFailed();
						}
					}
				}
			}, cameraHandler);
		}
		catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
			Log.w(TAG, "cannot capture", e);
			pendingCompositor = null;
			photoFailed();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The size is known in surfaceChanged.
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (lock) {
			// Waits for the fixed size set in onResume: camera2 streams only its own sizes.
			if (previewSurface != null || previewSize == null
					|| width != previewSize.getWidth() || height != previewSize.getHeight()) {
				return;
			}
			previewSurface = holder.getSurface();
			startSessionLocked();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (lock) {
			if (previewSurface == null) {
				return;
			}
			// The camera must stop using the surface: a new session without it.
			previewSurface = null;
			startSessionLocked();
		}
	}

	/**
	 * On the camera thread: the captured still. The lock is held while the compositor saves it,
	 * so onPause cannot close the reader under the Image.
	 */
	private void stillAvailable(ImageReader reader) {
		synchronized (lock) {
			if (reader != imageReader) {
				return;
			}
			Image image = reader.acquireLatestImage();
			if (image == null) {
				return;
			}
			Camera2ImageCompositor compositor = pendingCompositor;
			pendingCompositor = null;
			try {
				if (compositor != null) {
					compositor.onPictureTaken(image, image.getWidth(), image.getHeight());
				}
			}
			finally {
				// The compositor is done with the Image when onPictureTaken returns.
				image.close();
			}
		}
	}

	/**
	 * A capture session of the JPEG reader and, once it exists, the preview surface; the camera
	 * closes the previous session. The preview streams as soon as the session is configured.
	 */
	@SuppressWarnings("deprecation")
	private void startSessionLocked() {
		if (camera == null) {
			return;
		}
		final int count = ++sessionCount;
		final CameraDevice device = camera;
		final Surface preview = previewSurface;
		List<Surface> outputs = new ArrayList<>();
		outputs.add(imageReader.getSurface());
		if (preview != null) {
			outputs.add(preview);
		}
		session = null;
		try {
			device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession configured) {
					synchronized (lock) {
						if (count != sessionCount || camera != device) {
							configured.close();
							return;
						}
						session = configured;
						if (pendingCompositor != null && !stillRequested) {
							captureStillLocked();
						}
						if (preview == null) {
							return;
						}
						try {
							CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
							builder.addTarget(preview);
							if (continuousFocus) {
								builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
							}
							configured.setRepeatingRequest(builder.build(), null, cameraHandler);
						}
						catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
							Log.w(TAG, "cannot start the preview", e);
						}
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession failed) {
					synchronized (lock) {
						if (count != sessionCount || camera != device) {
							return;
						}
						Log.w(TAG, "capture session failed");
						if (pendingCompositor != null) {
							pendingCompositor = null;
							photoFailed();
						}
						cameraUnavailable();
					}
				}
			}, cameraHandler);
		}
		catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
			// A lost camera is reported by its CameraCallback.
			Log.w(TAG, "cannot create a capture session", e);
		}
	}

	private void closeLocked() {
		if (pendingCompositor != null) {
			pendingCompositor = null;
			photoFailed();
		}
		sessionCount++;
		if (session != null) {
			session.close();
			session = null;
		}
		if (camera != null) {
			camera.close();
			camera = null;
		}
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
		if (cameraThread != null) {
			cameraThread.quitSafely();
			cameraThread = null;
			cameraHandler = null;
		}
	}

	private String findBackCamera() throws CameraAccessException {
		for (String id : cameraManager.getCameraIdList()) {
			Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
			if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
				return id;
			}
		}
		return null;
	}

	/**
	 * The screen's long side over its short side: the camera sensor is landscape.
	 */
	private float screenAspect() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		return (shortSide > 0) ? (float) longSide / shortSide : 4f / 3f;
	}

	/**
	 * The photo size: one that covers the compositor's target size (800 x 480) if any does, then
	 * the aspect ratio nearest the screen's, then the smallest of those that cover the target (or
	 * the largest if none does).
	 */
	static Size choosePhotoSize(Size[] sizes, float aspect) {
		Size best = null;
		if (sizes == null) {
			return null;
		}
		for (Size size : sizes) {
			if (best == null) {
				best = size;
				continue;
			}
			boolean covers = coversTarget(size);
			boolean bestCovers = coversTarget(best);
			if (covers != bestCovers) {
				if (covers) {
					best = size;
				}
				continue;
			}
			float diff = Math.abs(aspect(size) - aspect);
			float bestDiff = Math.abs(aspect(best) - aspect);
			if (Math.abs(diff - bestDiff) > ASPECT_TOLERANCE) {
				if (diff < bestDiff) {
					best = size;
				}
				continue;
			}
			if (covers ? area(size) < area(best) : area(size) > area(best)) {
				best = size;
			}
		}
		return best;
	}

	/**
	 * The preview size: the largest stream size up to 1920 x 1080 with the aspect ratio nearest the
	 * photo's; the photo size when the camera lists none.
	 */
	static Size choosePreviewSize(Size[] sizes, Size photo) {
		float aspect = aspect(photo);
		Size best = null;
		if (sizes != null) {
			for (Size size : sizes) {
				if (size.getWidth() > MAX_PREVIEW_WIDTH || size.getHeight() > MAX_PREVIEW_HEIGHT) {
					continue;
				}
				if (best == null) {
					best = size;
					continue;
				}
				float diff = Math.abs(aspect(size) - aspect);
				float bestDiff = Math.abs(aspect(best) - aspect);
				if (Math.abs(diff - bestDiff) > ASPECT_TOLERANCE ? diff < bestDiff : area(size) > area(best)) {
					best = size;
				}
			}
		}
		return (best != null) ? best : photo;
	}

	private static boolean coversTarget(Size size) {
		return size.getWidth() >= Camera2ImageCompositor.TARGET_WIDTH && size.getHeight() >= Camera2ImageCompositor.TARGET_HEIGHT;
	}

	private static float aspect(Size size) {
		return (float) size.getWidth() / size.getHeight();
	}

	private static long area(Size size) {
		return (long) size.getWidth() * size.getHeight();
	}

	private static boolean contains(int[] values, int value) {
		if (values != null) {
			for (int v : values) {
				if (v == value) {
					return true;
				}
			}
		}
		return false;
	}

	private void cameraUnavailable() {
		handler.sendEmptyMessage(CAMERA_UNAVAILABLE);
	}

	private void photoFailed() {
		handler.sendEmptyMessage(Camera2ImageCompositor.PHOTO_FAILED);
	}

	/**
	 * The open camera's state. Errors and disconnects of the current open report the camera as
	 * unavailable.
	 */
	private class CameraCallback extends CameraDevice.StateCallback {
		private final int open;

		CameraCallback(int open) {
			this.open = open;
		}

		@Override
		public void onOpened(CameraDevice device) {
			synchronized (lock) {
				if (open != openCount) {
					// onPause came first
					device.close();
					return;
				}
				camera = device;
				startSessionLocked();
			}
		}

		@Override
		public void onDisconnected(CameraDevice device) {
			lost(device, "disconnected");
		}

		@Override
		public void onError(CameraDevice device, int error) {
			lost(device, "error " + error);
		}

		private void lost(CameraDevice device, String why) {
			synchronized (lock) {
				device.close();
				if (open != openCount || (camera != null && camera != device)) {
					return;
				}
				Log.w(TAG, "camera " + why);
				camera = null;
				session = null;
				if (pendingCompositor != null) {
					pendingCompositor = null;
					photoFailed();
				}
				cameraUnavailable();
			}
		}
	}
}
