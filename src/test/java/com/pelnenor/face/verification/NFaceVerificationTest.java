/*
 * Tests the verifier away from the camera. It covers opening with and without the camera
 * permission, reopening after dispose, and default and changed settings. It also covers camera
 * names, native type names, enum decoding, and the face database. setUp starts the fake device,
 * binds the core to its app, and registers a back camera (id 0, orientation 90) and a front camera
 * (id 1, orientation 270). Each test uses a database file in a temporary folder. Pictures are
 * enrolled from in-memory PGM or PPM buffers instead of from the camera.
 */
package com.pelnenor.face.verification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.util.NPropertyBag;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/** Opening the verifier, its settings, cameras and types, and its face database. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.RecordingCamera.class })
public class NFaceVerificationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application application;
	private String db;
	private NFaceVerification fv;

	@Before
	public void setUp() throws Exception {
		application = Device.start();
		NCore.setContext(application);
		Device.addLegacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		Device.addLegacyCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// The temporary folder is new for each test, so every test starts with an empty database.
		db = folder.getRoot() + "/faces.db";
	}

	@After
	public void tearDown() throws Exception {
		Device.stop();
		if (fv != null) {
			// fv is disposed only when a test leaves a verifier there. Tests that dispose it
			// themselves set it to null first.
			fv.dispose();
		}
	}

	@Test
	public void opensWithTheCameraPermissionAndOpensAgainAfterDispose() {
		fv = new NFaceVerification(db, "secret");
		assertEquals(0, fv.getUsers().size());
		fv.dispose();
		// After dispose, the object refuses use instead of reopening. The char-array constructor
		// then opens the same database again.
		assertThrows(IllegalStateException.class, () -> fv.getUsers());
		fv = new NFaceVerification(db.toCharArray(), "secret".toCharArray());
		// Both cameras registered in setUp are reported.
		assertEquals(2, fv.getAvailableCameraNames().length);
		fv.dispose();

		shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
		// fv is cleared first because the constructor below throws and leaves it unassigned.
		// Without this, tearDown would dispose the already disposed verifier again.
		fv = null;
		assertThrows(SecurityException.class, () -> new NFaceVerification(db, "secret"));
		// Once the permission is granted again, opening works. tearDown disposes this verifier.
		shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
		fv = new NFaceVerification(db, "secret");
	}

	@Test
	public void settingsStartAtTheirDefaultsAndKeepWhatIsSet() {
		fv = new NFaceVerification(db, "secret");
		assertEquals(50, fv.getQualityThreshold());
		assertEquals(50, fv.getMatchingThreshold());
		assertEquals(NFaceVerificationLivenessMode.NONE, fv.getLivenessMode());
		assertEquals(50, fv.getLivenessThreshold());
		assertFalse(fv.getUseManualExtraction());
		assertEquals(5000, fv.getLivenessBlinkTimeout());

		fv.setQualityThreshold((byte) 70);
		fv.setMatchingThreshold(80);
		fv.setLivenessMode(NFaceVerificationLivenessMode.PASSIVE_AND_ACTIVE);
		// Both thresholds are bytes. This checks that a negative byte is kept and read back as the
		// same signed value.
		fv.setLivenessThreshold((byte) -56);
		fv.setUseManualExtraction(true);
		fv.setLivenessBlinkTimeout(1234);
		assertEquals(70, fv.getQualityThreshold());
		assertEquals(80, fv.getMatchingThreshold());
		assertEquals(NFaceVerificationLivenessMode.PASSIVE_AND_ACTIVE, fv.getLivenessMode());
		assertEquals(-56, fv.getLivenessThreshold());
		assertTrue(fv.getUseManualExtraction());
		assertEquals(1234, fv.getLivenessBlinkTimeout());
	}

	@Test
	public void camerasAreNamedByTheirFacingAndTheFirstIsCurrent() {
		fv = new NFaceVerification(db, "secret");
		// Names come from each camera's facing, in id order. The first one, id 0, is current when
		// nothing has been set.
		assertArrayEquals(new String[] { "BackCamera", "FrontCamera" }, fv.getAvailableCameraNames());
		assertEquals("BackCamera", fv.getCamera());
		fv.setCamera("FrontCamera");
		assertEquals("FrontCamera", fv.getCamera());
		// An unknown name throws and leaves the current camera unchanged.
		assertThrows(IllegalArgumentException.class, () -> fv.setCamera("SideCamera"));
		assertEquals("FrontCamera", fv.getCamera());
	}

	@Test
	public void typeInfoNamesEachTypeAndEnumsMapTheirValues() {
		NModule module = NFaceVerification.nativeModuleOf();
		assertEquals("NFaceVerification", module.getProperty("Name", String.class));
		assertEquals("NFaceVerification", NFaceVerification.nativeTypeOf().getProperty("Name", String.class));
		assertEquals("NFaceVerificationUser", NFaceVerificationUser.nativeTypeOf().getProperty("Name", String.class));
		assertEquals("NFaceVerificationEventInfo", NFaceVerificationEventInfo.nativeTypeOf().getProperty("Name", String.class));
		assertEquals("NFaceVerificationStatus", NFaceVerificationStatus.nativeTypeOf().getProperty("Name", String.class));
		assertEquals("NFaceVerificationLivenessAction", NFaceVerificationLivenessAction.nativeTypeOf().getProperty("Name", String.class));
		assertEquals("NFaceVerificationLivenessMode", NFaceVerificationLivenessMode.nativeTypeOf().getProperty("Name", String.class));
		assertEquals("NFaceVerificationCapturePreviewCallback",
				NFaceVerification.NFaceVerificationCapturePreviewCallbackNativeTypeOf().getProperty("Name", String.class));

		assertEquals(EnumSet.of(NFaceVerificationLivenessAction.BLINK, NFaceVerificationLivenessAction.ROTATE_YAW),
				NFaceVerificationLivenessAction.getSet(6));
		assertEquals(EnumSet.noneOf(NFaceVerificationLivenessAction.class), NFaceVerificationLivenessAction.getSet(0));
		assertEquals(NFaceVerificationLivenessMode.PASSIVE_AND_ACTIVE, NFaceVerificationLivenessMode.get(3));
		// 5 is not a mode, so get throws instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> NFaceVerificationLivenessMode.get(5));
	}

	private static NBuffer picture(Device.Picture picture, boolean rgb) {
		// The picture is a 64 by 48 file in memory, PGM when gray and PPM when rgb, given to the
		// in-memory enrol overload.
		return new NBuffer(ByteBuffer.wrap(Device.file(picture, 64, 48, rgb)));
	}

	private static NPropertyBag metadata(String name, int age) {
		NPropertyBag bag = new NPropertyBag();
		bag.add("Name", name);
		bag.add("Age", age);
		return bag;
	}

	@Test
	public void enrollsFromPicturesInMemoryUpToTheUserLimit() {
		fv = new NFaceVerification(db, "secret");
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("ann", metadata("Ann", 30), picture(Device.FACE, false)));
		assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("bob", null, picture(Device.OTHER, true)));
		// A flat picture enrols as bad quality. A buffer that starts with the PGM magic number but
		// has no valid header throws instead.
		assertEquals(NFaceVerificationStatus.BAD_QUALITY, fv.enroll("flat", null, picture(Device.FLAT, false)));
		assertThrows(IllegalArgumentException.class, () -> fv.enroll("text", null, new NBuffer(ByteBuffer.wrap("P5 no picture".getBytes()))));
		// A duplicate id is refused whatever the picture shows, so the count stays at 2.
		assertEquals(NFaceVerificationStatus.USER_EXISTS, fv.enroll("ann", null, picture(Device.OTHER, false)));
		assertEquals(2, fv.getUsers().size());
		// Starting at 2 counts the two users already enrolled, so the loop fills the database
		// exactly to MAX_USER_COUNT. The next enrolment then gets DATABASE_FULL.
		for (int i = 2; i < NFaceVerification.MAX_USER_COUNT; i++) {
			assertEquals(NFaceVerificationStatus.SUCCESS, fv.enroll("user" + i, null, picture(Device.FACE, false)));
		}
		assertEquals(NFaceVerificationStatus.DATABASE_FULL, fv.enroll("eleventh", null, picture(Device.FACE, false)));
		assertEquals(NFaceVerification.MAX_USER_COUNT, fv.getUsers().size());
	}

	@Test
	public void usersAreFoundReadAndRemoved() {
		fv = new NFaceVerification(db, "secret");
		fv.enroll("ann", metadata("Ann", 30), picture(Device.FACE, false));
		fv.enroll("42", metadata("Bob", 41), picture(Device.OTHER, false));
		fv.enroll("cid", null, picture(Device.FACE, true));
		NFaceVerification.UserCollection users = fv.getUsers();
		assertEquals(3, users.size());
		// Users keep enrolment order, so the second user enrolled is at index 1. A missing id
		// gives -1 from indexOf and null from getById.
		assertEquals("42", users.get(1).getId());
		assertEquals(1, users.indexOf("42"));
		assertEquals(-1, users.indexOf("nobody"));
		// contains is given the number 42, which is the id of the second user, and returns true. 7
		// is no id and gives false.
		assertTrue(users.contains(42));
		assertFalse(users.contains(7));
		assertEquals(null, users.getById("nobody"));
		NPropertyBag bag = users.getById("42").getMetadata();
		assertEquals("Bob", bag.getProperty("Name", String.class));
		assertEquals(41, (int) bag.getProperty("Age", Integer.class));

		// remove returns the user it removed and shifts the later users down one index.
		assertEquals("ann", users.remove(0).getId());
		assertEquals(0, users.indexOf("42"));
		users.clear();
		assertEquals(0, users.size());
	}

	@Test
	public void theDatabaseKeepsItsUsersBehindItsPassword() {
		fv = new NFaceVerification(db, "secret");
		fv.enroll("ann", metadata("Ann", 30), picture(Device.FACE, false));
		fv.enroll("bob", null, picture(Device.OTHER, false));
		// The second user is removed before dispose, so the reopened database below holds only the
		// first.
		fv.getUsers().remove(1);
		fv.dispose();

		fv = null;
		// A wrong password throws on open. The right one reopens the same file with its remaining
		// user and metadata.
		assertThrows(IllegalArgumentException.class, () -> new NFaceVerification(db, "guess"));
		fv = new NFaceVerification(db, "secret");
		assertEquals(1, fv.getUsers().size());
		assertEquals("Ann", fv.getUsers().getById("ann").getMetadata().getProperty("Name", String.class));
		fv.dispose();

		// A new path opens an empty database.
		fv = new NFaceVerification(folder.getRoot() + "/other.db", "secret");
		assertEquals(0, fv.getUsers().size());
	}
}
