/*
 * Builds a fake Android device for the tests. start() grants the camera permission, clears shadow
 * cameras and resets shared static state. It then starts a thread that feeds a picture to the
 * legacy camera's preview callback, or posts frames to the Camera2 image reader's surface. The
 * shadow classes record the opened camera and the reader surface in static fields that the frame
 * thread reads. They also fill Camera2 frame planes from the chosen picture and can make Camera2
 * opening fail. stop() ends the thread and must follow start().
 */
package com.pelnenor.face.verification;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The device for the tests: the app's context with the camera permission, cameras registered through
 * Robolectric's shadows, and a thread that shows a picture to the camera that is previewing.
 */
public final class Device {

	/** A gray picture of any size. */
	public interface Picture {
		int gray(int x, int y, int width, int height);
	}

	/**
	 * This is a 4 by 4 checkerboard of 200 and 50, scaled to the frame. For example, pixel (0,0)
	 * falls in cell sum 0, which is even, so it is 200. OTHER inverts the board.
	 */
	public static final Picture FACE = (x, y, w, h) -> (4 * x / w + 4 * y / h) % 2 == 0 ? 200 : 50;
	public static final Picture OTHER = (x, y, w, h) -> (4 * x / w + 4 * y / h) % 2 == 0 ? 50 : 200;
	public static final Picture FLAT = (x, y, w, h) -> 128;
	/** The face with its top quarter changed, as a blink changes a face. */
	public static final Picture BLINK = (x, y, w, h) -> 4 * y < h ? 250 - FACE.gray(x, y, w, h) : FACE.gray(x, y, w, h);

	/**
	 * The picture that frames show. Tests set it while the frame thread reads it, hence volatile.
	 */
	public static volatile Picture showing = FACE;
	/** When set, each frame alternates between showing and this one. */
	public static volatile Picture alternate;
	/**
	 * The frame thread loops while this is non-null; stop() clears it.
	 */
	private static volatile Thread thread;

	private Device() {
	}

	/** Starts showing FACE; returns the app, to which the user granted the CAMERA permission. */
	public static Application start() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
		ShadowCamera.clearCameraInfo();
		// These statics outlive a test, so they are cleared here. Otherwise one test's camera,
		// surface, busy flag or picture would carry into the next.
		RecordingCamera.opened = null;
		RecordingImageReader.surface = null;
		BusyCameraManager.busy = false;
		showing = FACE;
		alternate = null;
		thread = new Thread(Device::run);
		thread.start();
		return application;
	}

	public static void stop() throws InterruptedException {
		// The thread is read before being cleared, so the loop sees null on its next check and
		// join waits for it to finish.
		Thread running = thread;
		thread = null;
		running.join();
	}

	public static void addLegacyCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** A Camera2 camera of YUV frames of one size; the default preference turns the Camera2 path on. */
	public static void addCamera2(String id, int facing, int orientation, int width, int height) {
		Application application = RuntimeEnvironment.getApplication();
		// commit writes the preference at once, so the verifier reads the Camera2 setting when it
		// opens.
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("use-camera2-api", true).commit();
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, facing);
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
		// Each camera offers one size in two formats. Each has a frame duration of 33,333,333 ns,
		// which is about 30 frames a second.
		StreamConfiguration[] configurations = {
				new StreamConfiguration(ImageFormat.YUV_420_888, width, height, false), new StreamConfiguration(0x22, width, height, false) };
		StreamConfigurationDuration[] durations = { new StreamConfigurationDuration(ImageFormat.YUV_420_888, width, height, 33_333_333L),
				new StreamConfigurationDuration(0x22, width, height, 33_333_333L) };
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configurations, durations,
				new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, true));
		((ShadowCameraManager) Shadow.extract(application.getSystemService(CameraManager.class))).addCamera(id, characteristics);
	}

	public static byte[] gray(Picture picture, int width, int height) {
		// Pixels are stored row by row. Index i maps to x = i % width and y = i / width; at width
		// 64, i = 130 is (2,2).
		byte[] pixels = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (byte) picture.gray(i % width, i / width, width, height);
		}
		return pixels;
	}

	/** A binary PGM, or with rgb a PPM, of the picture. */
	public static byte[] file(Picture picture, int width, int height, boolean rgb) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is the magic number, a comment line, width and height, and a maximum value of
		// 255. For 64 by 48 gray this gives "P5\n# test\n64 48\n255\n".
		out.writeBytes(((rgb ? "P6" : "P5") + "\n# test\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
		for (byte pixel : gray(picture, width, height)) {
			// For a PPM, each gray value is written three times, as equal R, G and B.
			for (int i = rgb ? 3 : 1; i > 0; i--) {
				out.write(pixel);
			}
		}
		return out.toByteArray();
	}

	private static Picture next(int frame) {
		Picture other = alternate;
		// When alternate is set, odd frames show it and even frames show showing, so frames 0, 1,
		// 2 give showing, alternate, showing.
		return other != null && frame % 2 == 1 ? other : showing;
	}

	private static void run() {
		for (int frame = 0; thread != null; frame++) {
			try {
				Camera camera = RecordingCamera.opened;
				ShadowCamera shadow = camera == null ? null : Shadow.extract(camera);
				if (shadow != null && shadow.isPreviewing() && !shadow.isReleased()) {
					Camera.Size size = camera.getParameters().getPreviewSize();
					// An NV21 frame is width*height luma bytes followed by half that many chroma
					// bytes. copyOf pads the gray luma to that length, and the next line sets the
					// chroma to 128, the neutral value, so the frame stays gray.
					byte[] nv21 = Arrays.copyOf(gray(next(frame), size.width, size.height), size.width * size.height * 3 / 2);
					Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
					shadow.invokePreviewCallback(nv21);
				}
				Surface surface = RecordingImageReader.surface;
				// Posting a locked canvas makes the shadow reader produce an image. PlanesOfImage
				// then fills its planes from the picture recorded just before.
				if (surface != null && surface.isValid()) {
					RecordingImageReader.picture = next(frame);
					surface.unlockCanvasAndPost(surface.lockCanvas(null));
				}
				// Sleeping 10 ms caps the feed at about 100 frames a second.
				Thread.sleep(10);
			} catch (Exception e) {
				// a camera closed while the frame was given
			}
		}
	}

	/** Records the legacy camera that was opened last. */
	@Implements(Camera.class)
	public static class RecordingCamera extends ShadowCamera {
		public static volatile Camera opened;

		@Implementation
		protected static Camera open(int cameraId) {
			// The opened camera is recorded so the frame thread can find it and feed its preview.
			return opened = ShadowCamera.open(cameraId);
		}
	}

	/** Records the surface of the Camera2 path's image reader; once closed, as on a device, it calls no listener. */
	@Implements(ImageReader.class)
	public static class RecordingImageReader extends ShadowImageReader {
		static volatile Surface surface;
		static volatile Picture picture = FACE;
		@RealObject
		private ImageReader reader;
		private boolean closed;

		@Implementation
		protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
			// Inside the lambda, "this" is the shadow, so calls and close() share one lock. No
			// listener runs after close, and none overlaps it.
			ImageReader.OnImageAvailableListener guarded = listener == null ? null : imageReader -> {
				synchronized (this) {
					if (!closed) {
						listener.onImageAvailable(imageReader);
					}
				}
			};
			// directlyOn calls the real ImageReader method with the wrapped listener instead of
			// calling back into this shadow.
			Shadow.directlyOn(reader, ImageReader.class, "setOnImageAvailableListener",
					ClassParameter.from(ImageReader.OnImageAvailableListener.class, guarded), ClassParameter.from(Handler.class, handler));
		}

		@Override
		@Implementation
		protected synchronized void close() {
			closed = true;
			super.close();
		}

		@Override
		@Implementation
		protected Surface nativeGetSurface() {
			// The reader's surface is recorded so the frame thread can post frames to it.
			return surface = super.nativeGetSurface();
		}
	}

	/** Opens Camera2 cameras unless a test makes them busy, as another app that holds them does. */
	@Implements(CameraManager.class)
	public static class BusyCameraManager extends ShadowCameraManager {
		public static volatile boolean busy;
		@RealObject
		private CameraManager manager;

		@Implementation
		protected void openCamera(String id, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
			// While busy is set, every open fails as an in-use camera. Otherwise the real
			// openCamera runs.
			if (busy) {
				throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
			}
			Shadow.directlyOn(manager, CameraManager.class, "openCamera", ClassParameter.from(String.class, id),
					ClassParameter.from(CameraDevice.StateCallback.class, callback), ClassParameter.from(Handler.class, handler));
		}
	}

	/** Gives the planes of a Camera2 frame: the picture in YUV_420_888. */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class PlanesOfImage extends ShadowImageReader.ShadowSurfaceImage {
		@Implementation
		protected Image.Plane[] getPlanes() {
			int width = getWidth(), height = getHeight();
			// This builds two interleaved chroma planes with pixel stride 2. A plane that holds n
			// = width*height/4 samples ends at index 2(n-1), so it needs width*height/2 - 1 bytes.
			// For 640 by 480 that is 153,599 bytes. The planes use neutral 128.
			byte[] chroma = new byte[width * height / 2 - 1];
			Arrays.fill(chroma, (byte) 128);
			return new Image.Plane[] { plane(gray(RecordingImageReader.picture, width, height), width, 1),
					plane(chroma, width, 2), plane(chroma, width, 2) };
		}

		private static Image.Plane plane(byte[] data, int rowStride, int pixelStride) {
			return new Image.Plane() {
				@Override
				public int getRowStride() {
					return rowStride;
				}

				@Override
				public int getPixelStride() {
					return pixelStride;
				}

				@Override
				public ByteBuffer getBuffer() {
					return ByteBuffer.wrap(data);
				}
			};
		}
	}
}
