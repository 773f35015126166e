/*
 * Tests enrolment and verification from the camera on the fake device. Each test starts the device
 * and binds the core to its app before opening a verifier. The verifier works on a database in a
 * temporary folder. Tests steer the capture by setting the picture the device shows, by adding
 * preview listeners that cancel, mark or finish a capture, and by choosing legacy or Camera2
 * cameras. tearDown stops the frame thread and disposes any verifier a test kept in fv.
 */
package com.pelnenor.face.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;

import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NCore;
import com.pelnenor.util.NPropertyBag;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Enrolling and verifying from the camera: preview events, cancel, liveness and both camera paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.RecordingCamera.class, Device.RecordingImageReader.class, Device.PlanesOfImage.class,
		Device.BusyCameraManager.class })
public class NFaceVerificationCaptureTest {

	// This is passed as the capture timeout where a test expects a result before it runs out.
	private static final int TIMEOUT = 5000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private NFaceVerification fv;

	@Before
	public void setUp() {
		NCore.setContext(Device.start());
	}

	@After
	public void tearDown() throws Exception {
		// The frame thread stops before the verifier is disposed.
		Device.stop();
		if (fv != null) {
			fv.dispose();
		}
	}

	private NFaceVerification openWithLegacyCameras() {
		// The back camera is id 0 with orientation 0, and the front camera is id 1 with
		// orientation 270. The test that checks opened ids relies on these ids.
		Device.addLegacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
		Device.addLegacyCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// The verifier is kept in fv so tearDown disposes it.
		return fv = new NFaceVerification(folder.getRoot() + "/faces.db", "secret");
	}

	@Test
	public void enrollsAndVerifiesFromTheCamera() {
		openWithLegacyCameras();
		NPropertyBag metadata = new NPropertyBag();
		metadata.add("Name", "Ann");
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("ann", TIMEOUT, metadata));
		assertEquals("Ann", fv.getUsers().getById("ann").getMetadata().getProperty("Name", String.class));
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.verify("ann", TIMEOUT));
		assertEquals(NFaceVerificationStatus.USER_NOT_FOUND, fv.verify("bob", TIMEOUT));

		Device.showing = Device.OTHER;
		assertEquals(NFaceVerificationStatus.MATCH_NOT_FOUND, fv.verify("ann", TIMEOUT));
		// A flat picture gives no face, so the short enrolment times out and the user count stays
		// at 1.
		Device.showing = Device.FLAT;
		assertEquals(NFaceVerificationStatus.TIMEOUT, fv.enroll("flat", 300, null));
		assertEquals(1, fv.getUsers().size());
	}

	@Test
	public void enrollingIntoAFullDatabaseIsRefused() {
		openWithLegacyCameras();
		for (int i = 0; i < NFaceVerification.MAX_USER_COUNT; i++) {
			// The database is filled through the in-memory picture overload with 32 by 32 faces.
			// The camera enrolment that follows then gets DATABASE_FULL.
			fv.enroll("user" + i, null, new NBuffer(ByteBuffer.wrap(Device.file(Device.FACE, 32, 32, false))));
		}
		assertEquals(NFaceVerificationStatus.DATABASE_FULL, fv.enroll("ann", TIMEOUT, null));
	}

	@Test
	public void cancelEndsARunningEnrollment() throws Exception {
		openWithLegacyCameras();
		Device.showing = Device.FLAT;
		// The picture is flat, so no capture can succeed first. The listener cancels on the first
		// preview event.
		NFaceVerificationCapturePreviewListener cancelling = event -> fv.cancel();
		fv.addCapturePreviewListener(cancelling);
		assertEquals(NFaceVerificationStatus.CANCELED, fv.enroll("ann", TIMEOUT, null));
		// The listener is removed so it does not end the second enrolment by itself; there, cancel
		// comes from another thread.
		fv.removeCapturePreviewListener(cancelling);

		Thread canceller = new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				// If interrupted, the thread returns without cancelling.
				return;
			}
			fv.cancel();
		});
		canceller.start();
		assertEquals(NFaceVerificationStatus.CANCELED, fv.enroll("ann", TIMEOUT, null));
		canceller.join();
	}

	@Test
	public void previewEventsCarryTheFrameUntilTheListenerIsRemoved() {
		openWithLegacyCameras();
		fv.setCamera("FrontCamera");
		List<String> seen = new ArrayList<String>();
		NFaceVerificationCapturePreviewListener listener = event -> {
			NFaceVerificationEventInfo info = event.getEventInfo();
			NImage image = info.getImage();
			int width = image.getProperty("Width", Integer.class);
			int height = image.getProperty("Height", Integer.class);
			ByteBuffer pixels = image.getPixels();
			byte[] expected = Device.gray(Device.FACE, width, height);
			for (int i = 0; i < expected.length; i++) {
				// The image has three bytes per pixel, and the first and third of each match the
				// shown gray.
				assertEquals(expected[i], pixels.get(3 * i));
				assertEquals(expected[i], pixels.get(3 * i + 2));
			}
			// The front camera is mounted at 270, which gives a 270 rotation. The view is also
			// mirrored, while the capture transform is not.
			assertEquals(NImageRotateFlipType.ROTATE_270_FLIP_X, image.getInfo().getProperty("ViewTransform", NImageRotateFlipType.class));
			assertEquals(NImageRotateFlipType.ROTATE_270_FLIP_NONE, image.getInfo().getProperty("Transform", NImageRotateFlipType.class));
			assertEquals(new Rectangle(0, 0, width, height), info.getBoundingRect());
			seen.add(width + "x" + height + " " + info.getStatus() + " " + info.isExtracting());
			// With manual extraction on, finishing here ends the capture on the first frame, so it
			// succeeds and records one event that is not extracting.
			info.finishCapturing();
		};
		fv.addCapturePreviewListener(listener);
		fv.setUseManualExtraction(true);
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("ann", TIMEOUT, null));
		assertEquals(1, seen.size());
		assertTrue(seen.get(0), seen.get(0).endsWith(" SUCCESS false"));

		fv.removeCapturePreviewListener(listener);
		// Manual extraction is still on and no listener finishes or marks a frame, so this
		// enrolment can only time out. seen stays at one entry.
		assertEquals(NFaceVerificationStatus.TIMEOUT, fv.enroll("bob", 300, null));
		assertEquals(1, seen.size());
	}

	@Test
	public void manualExtractionWaitsForAMarkedFrame() {
		openWithLegacyCameras();
		fv.setUseManualExtraction(true);
		AtomicInteger frames = new AtomicInteger();
		fv.addCapturePreviewListener(event -> {
			assertEquals(NFaceVerificationStatus.NONE, event.getEventInfo().getLastExtractionStatus());
			// The third frame is marked. Every frame before it still reports no extraction, and
			// the capture ends on that frame, so exactly 3 are counted.
			if (frames.incrementAndGet() == 3) {
				event.getEventInfo().markForExtraction();
			}
		});
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("ann", TIMEOUT, null));
		assertEquals(3, frames.get());
	}

	@Test
	public void livenessNeedsAChangingFace() {
		openWithLegacyCameras();
		fv.setLivenessMode(NFaceVerificationLivenessMode.PASSIVE);
		// A steady face under a short blink timeout fails passive liveness. The first action asked
		// for is keeping still, and the score never rises above 0.
		fv.setLivenessBlinkTimeout(300);
		List<EnumSet<NFaceVerificationLivenessAction>> actions = new ArrayList<EnumSet<NFaceVerificationLivenessAction>>();
		AtomicInteger bestScore = new AtomicInteger();
		fv.addCapturePreviewListener(event -> {
			actions.add(event.getEventInfo().getLivenessAction());
			bestScore.set(Math.max(bestScore.get(), event.getEventInfo().getLivenessScore()));
		});
		assertEquals(NFaceVerificationStatus.LIVENESS_CHECK_FAILED, fv.enroll("ann", TIMEOUT, null));
		assertEquals(EnumSet.of(NFaceVerificationLivenessAction.KEEP_STILL), actions.get(0));
		assertEquals(0, bestScore.get());

		fv.setLivenessMode(NFaceVerificationLivenessMode.ACTIVE);
		fv.setLivenessBlinkTimeout(TIMEOUT);
		// Every odd frame now shows a blink. Active mode asks for one and succeeds with a score at
		// or above the threshold. bestScore carries over from the first part, but that part left
		// it at 0.
		Device.alternate = Device.BLINK;
		actions.clear();
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("ann", TIMEOUT, null));
		assertEquals(EnumSet.of(NFaceVerificationLivenessAction.BLINK), actions.get(0));
		assertTrue(bestScore.get() >= fv.getLivenessThreshold());
	}

	@Test
	public void theCamera2PathCapturesFromTheCameraThatIsSet() {
		// Both cameras offer 640 by 480. Their mountings, 270 front and 90 back, are checked below
		// through each preview's view transform.
		Device.addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90, 640, 480);
		Device.addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, 270, 640, 480);
		fv = new NFaceVerification(folder.getRoot() + "/faces.db", "secret");
		fv.setCamera("FrontCamera");
		List<NImageRotateFlipType> views = new ArrayList<NImageRotateFlipType>();
		fv.addCapturePreviewListener(event -> views.add(event.getEventInfo().getImage().getInfo().getProperty("ViewTransform",
				NImageRotateFlipType.class)));
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("ann", TIMEOUT, null));
		assertEquals(NImageRotateFlipType.ROTATE_270_FLIP_X, views.get(0));
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.verify("ann", TIMEOUT));
		Device.showing = Device.OTHER;
		fv.setCamera("BackCamera");
		views.clear();
		assertEquals(NFaceVerificationStatus.MATCH_NOT_FOUND, fv.verify("ann", TIMEOUT));
		assertEquals(NImageRotateFlipType.ROTATE_90_FLIP_NONE, views.get(0));
	}

	@Test
	public void aCamera2CameraWithout640x480CapturesInASizeThatItHas() {
		// The only size this camera offers is 320 by 240, so captured frames are 320 wide.
		Device.addCamera2("0", CameraCharacteristics.LENS_FACING_FRONT, 270, 320, 240);
		fv = new NFaceVerification(folder.getRoot() + "/faces.db", "secret");
		List<Integer> widths = new ArrayList<Integer>();
		fv.addCapturePreviewListener(event -> widths.add(event.getEventInfo().getImage().getProperty("Width", Integer.class)));
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("ann", TIMEOUT, null));
		assertEquals(Integer.valueOf(320), widths.get(0));
	}

	@Test
	public void aBusyCamera2CameraFailsTheCaptureUntilItIsFree() {
		Device.addCamera2("0", CameraCharacteristics.LENS_FACING_FRONT, 270, 640, 480);
		fv = new NFaceVerification(folder.getRoot() + "/faces.db", "secret");
		Device.BusyCameraManager.busy = true;
		// The open failure comes out as a RuntimeException caused by the CameraAccessException.
		// Once busy clears, the same call succeeds.
		RuntimeException e = assertThrows(RuntimeException.class, () -> fv.enroll("ann", TIMEOUT, null));
		assertTrue(e.getCause() instanceof CameraAccessException);
		Device.BusyCameraManager.busy = false;
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("ann", TIMEOUT, null));
	}

	@Test
	public void aCamera2CameraThatIsNotCapturingGivesNoFrame() throws Exception {
		Device.addCamera2("0", CameraCharacteristics.LENS_FACING_FRONT, 270, 640, 480);
		Thread waiting = Thread.currentThread();
		Thread clock = new Thread(() -> {
			// The thread waits until the test thread is blocked in the timed frame wait before
			// moving the clock and interrupting it. With no capture running, getFrame then throws.
			while (waiting.getState() != Thread.State.TIMED_WAITING) {
				Thread.yield();
			}
			// the frame wait's time passes on the device's clock
			ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
			waiting.interrupt();
		});
		clock.start();
		assertThrows(RuntimeException.class, () -> new NFaceVerificationCameraNew("0").getFrame());
		clock.join();
	}

	@Test
	public void theLegacyPathOpensTheCameraThatIsSet() {
		openWithLegacyCameras();
		fv.setCamera("FrontCamera");
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("ann", TIMEOUT, null));
		// The front camera was registered as id 1 and the back camera as id 0, so the last opened
		// id shows which one the capture used.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		fv.setCamera("BackCamera");
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.verify("ann", TIMEOUT));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}
}
