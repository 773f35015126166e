/*
 * Exercises the verification client under Robolectric against a simulated device with two legacy
 * cameras and a local verification server. Each operation is started on the client, and
 * VerificationServer.keyFor turns the request bytes it returns into a key. finishOperation with
 * that key then yields the status and the template. The context must be set before a client is
 * built, because the permission test shows that construction fails when the camera permission of
 * that context is denied. Templates are told apart by their first four ASCII bytes, which retag
 * rewrites to make NTemplate, old FV, legacy MOC or MOC variants of one template.
 */
package com.pelnenor.face.verification.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.pelnenor.face.verification.Device;
import com.pelnenor.face.verification.NFaceVerificationLivenessMode;
import com.pelnenor.face.verification.NFaceVerificationStatus;
import com.pelnenor.media.NVideoFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import server.VerificationServer;

/** The client: its context, settings, server operations, verification and cameras. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.RecordingCamera.class })
public class NFaceVerificationClientTest {

	// Created by Device.start in setUp and handed to the client as its context; the permission
	// test denies and grants camera access on it.
	private Application application;
	// Null only while the permission test is between closing the first client and opening a new
	// one, which is why tearDown checks it.
	private NFaceVerificationClient client;

	@Before
	public void setUp() {
		// Cameras are added after the device starts and before the client exists, so the client
		// sees id 0 facing back with orientation 0 and id 1 facing front with orientation 270.
		application = Device.start();
		Device.addLegacyCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
		Device.addLegacyCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		NFaceVerificationClient.setContext(application);
		// Five seconds leaves capture room to finish; the timeout test later lowers this to 200 ms
		// to force a TIMEOUT.
		client = new NFaceVerificationClient(1);
		client.setTimeout(5000);
	}

	@After
	public void tearDown() throws Exception {
		// The device is stopped before the client is closed; the null check covers a client that
		// the permission test left unset.
		Device.stop();
		if (client != null) {
			client.close();
		}
	}

	// The server derives the finishing key from the exact request bytes, and each key can be
	// finished only once: aCreatedTemplateIsFinishedOnlyWithTheServersKey expects
	// IllegalStateException on a second finish.
	private NOperationResult finish(byte[] request) {
		return client.finishOperation(VerificationServer.keyFor(request));
	}

	// Returns a copy whose bytes 0 to 3 are replaced by the tag, leaving the argument untouched;
	// retag(fv, "NT01") differs from fv only in those four bytes. A tag shorter than four ASCII
	// bytes makes arraycopy throw.
	private static byte[] retag(byte[] template, String tag) {
		byte[] copy = template.clone();
		System.arraycopy(tag.getBytes(StandardCharsets.US_ASCII), 0, copy, 0, 4);
		return copy;
	}

	// Asserts success so that later comparisons start from a real FV template rather than a null.
	private byte[] createTemplate() {
		NOperationResult result = finish(client.startCreateTemplate());
		assertEquals(NFaceVerificationStatus.SUCCESS, result.getStatus());
		return result.getTemplate();
	}

	@Test
	public void aMissingPermissionIsLoggedAndTheClientOpensAgainAfterClose() throws Exception {
		// The client from setUp is closed and cleared first, so that tearDown does not close it
		// again if the expected SecurityException leaves client unset.
		client.close();
		client = null;
		shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
		NFaceVerificationClient.setContext(application);
		assertSame(application, NFaceVerificationClient.getContext());
		// Setting the context still succeeds while the permission is denied; the missing
		// permission only shows up in the log under the client's tag, and then as a
		// SecurityException when a client is built.
		assertTrue(ShadowLog.getLogsForTag("NFaceVerificationClient").stream().anyMatch(log -> log.msg.contains(Manifest.permission.CAMERA)));
		assertThrows(SecurityException.class, () -> new NFaceVerificationClient(1));

		shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
		// Building, closing and building again with the same argument shows that close releases
		// whatever the first client held.
		client = new NFaceVerificationClient(2);
		client.close();
		client = new NFaceVerificationClient(2);
	}

	@Test
	public void settingsKeepWhatIsSet() {
		client.setQualityThreshold((byte) 61);
		client.setMatchingThreshold(62);
		client.setLivenessThreshold((byte) 63);
		client.setPassiveLivenessSensitivityThreshold((byte) 64);
		client.setPassiveLivenessQualityThreshold((byte) 65);
		client.setTimeout(66);
		client.setLivenessMode(NFaceVerificationLivenessMode.SIMPLE);
		client.setCheckIcaoCompliance(true);
		client.setUseManualExtraction(true);
		client.setLivenessBlinkTimeout(67);
		// The constants join to "blink,turnLeft", as the getter check below expects.
		client.setLivenessCustomActionSequence(NFaceVerificationClient.CUSTOM_ACTION_STRING_BLINK
				+ NFaceVerificationClient.CUSTOM_ACTION_STRING_SEPARATOR + NFaceVerificationClient.CUSTOM_ACTION_STRING_TURN_LEFT);
		client.setIcaoWarningThreshold(NIcaoWarnings.TOO_DARK, (byte) 68);
		client.setIcaoWarningThreshold(NIcaoWarnings.TOO_LIGHT, (byte) 69);
		client.setIcaoWarningFilter(EnumSet.of(NIcaoWarnings.TOO_LIGHT));
		client.setDisallowMultipleFaces(true);
		client.setEnrollToMMAbis(true);
		client.setCurrentMMAbisSubjectId("subject-7");
		client.setLivenessUseSeparateBlink(true);
		client.setLivenessSeparateBlinkThreshold(0.25f);
		client.setLivenessSeparateBlinkHysteresis(0.5f);
		client.setLivenessSeparateBlinkOcclusion(0.75f);
		client.setLivenessUsePassiveLiveness(true);
		// Logging is a static setting, unlike the others, which belong to this client.
		NFaceVerificationClient.setEnableLogging(true);

		assertEquals(61, client.getQualityThreshold());
		assertEquals(62, client.getMatchingThreshold());
		assertEquals(63, client.getLivenessThreshold());
		assertEquals(64, client.getPassiveLivenessSensitivityThreshold());
		assertEquals(65, client.getPassiveLivenessQualityThreshold());
		assertEquals(66, client.getTimeout());
		assertEquals(NFaceVerificationLivenessMode.SIMPLE, client.getLivenessMode());
		assertTrue(client.getCheckIcaoCompliance());
		assertTrue(client.getUseManualExtraction());
		assertEquals(67, client.getLivenessBlinkTimeout());
		assertEquals("blink,turnLeft", client.getLivenessCustomActionSequence());
		assertEquals(68, client.getIcaoWarningThreshold(NIcaoWarnings.TOO_DARK));
		assertEquals(69, client.getIcaoWarningThreshold(NIcaoWarnings.TOO_LIGHT));
		assertEquals(EnumSet.of(NIcaoWarnings.TOO_LIGHT), client.getIcaoWarningFilter());
		assertTrue(client.getDisallowMultipleFaces());
		assertTrue(client.getEnrollToMMAbis());
		assertEquals("subject-7", client.getCurrentMMAbisSubjectId());
		assertTrue(client.getLivenessUseSeparateBlink());
		assertEquals(0.25f, client.getLivenessSeparateBlinkThreshold(), 0);
		assertEquals(0.5f, client.getLivenessSeparateBlinkHysteresis(), 0);
		assertEquals(0.75f, client.getLivenessSeparateBlinkOcclusion(), 0);
		assertTrue(client.getLivenessUsePassiveLiveness());
		assertTrue(NFaceVerificationClient.getEnableLogging());
		assertEquals(1, NFaceVerificationClient.getNativeRevision());
		assertEquals("1 (stand-in)", NFaceVerificationClient.getNativeRevisionString());
	}

	@Test
	public void aCreatedTemplateIsFinishedOnlyWithTheServersKey() {
		byte[] request = client.startCreateTemplate();
		// Eight zero bytes are not a key the server issued, so finishing is refused with
		// IllegalArgumentException while the real request stays pending.
		assertThrows(IllegalArgumentException.class, () -> client.finishOperation(new byte[8]));
		NOperationResult result = finish(request);
		assertEquals(NFaceVerificationStatus.SUCCESS, result.getStatus());
		// A created template carries the ASCII tag FV01 in its first four bytes.
		assertEquals("FV01", new String(result.getTemplate(), 0, 4, StandardCharsets.US_ASCII));
		assertThrows(IllegalStateException.class, () -> finish(request));
	}

	@Test
	public void theOtherOperationsConvertAndCheck() {
		byte[] fv = createTemplate();
		byte[] image = Device.file(Device.FACE, 64, 48, false);
		// The legacy MOC template is the FV template with its tag changed to LM01. Re-extracting
		// it and importing its NT01 or OF01 retags all give back the same FV bytes.
		NOperationResult legacyMoc = finish(client.startCreateTemplateForLegacyMoc());
		assertArrayEquals(retag(fv, "LM01"), legacyMoc.getTemplate());
		assertArrayEquals(fv, finish(client.startReextractTemplate(fv)).getTemplate());
		assertArrayEquals(fv, finish(client.startReextractTemplateFromImage(image, fv)).getTemplate());
		assertArrayEquals(fv, finish(client.startImportNTemplate(retag(fv, "NT01"))).getTemplate());
		assertArrayEquals(fv, finish(client.startImportOldFVTemplate(retag(fv, "OF01"))).getTemplate());
		assertArrayEquals(fv, finish(client.startImportImage(image)).getTemplate());
		// An FV-tagged template is refused as an NTemplate, and bytes that are no image are
		// refused when the operation starts, before any key exists.
		assertThrows(IllegalArgumentException.class, () -> client.startImportNTemplate(fv));
		assertThrows(IllegalArgumentException.class, () -> client.startImportImage("no picture".getBytes()));

		// Every gray value of the face is divided by 3, giving a darker copy of the same 64 by 48
		// picture.
		byte[] dark = Device.file((x, y, w, h) -> Device.FACE.gray(x, y, w, h) / 3, 64, 48, false);
		client.setQualityThreshold((byte) 10);
		client.setCheckIcaoCompliance(true);
		// With ICAO checking on, the dark image fails as BAD_QUALITY. Once the filter keeps only
		// TOO_LIGHT, the same image succeeds, so the failure comes from a warning outside that
		// filter.
		assertEquals(NFaceVerificationStatus.BAD_QUALITY, finish(client.startImportImage(dark)).getStatus());
		client.setIcaoWarningFilter(EnumSet.of(NIcaoWarnings.TOO_LIGHT));
		assertEquals(NFaceVerificationStatus.SUCCESS, finish(client.startImportImage(dark)).getStatus());

		assertEquals(NFaceVerificationStatus.SUCCESS, finish(client.startCheckLiveness()).getStatus());
		client.setLivenessMode(NFaceVerificationLivenessMode.PASSIVE);
		client.setLivenessBlinkTimeout(300);
		// Passive mode with a 300 ms blink timeout fails the liveness check, and a failed
		// operation returns no template.
		NOperationResult liveness = finish(client.startCheckLiveness());
		assertEquals(NFaceVerificationStatus.LIVENESS_CHECK_FAILED, liveness.getStatus());
		assertNull(liveness.getTemplate());
	}

	@Test
	public void verifyMatchesTheCapturedFaceOrAnNTemplate() {
		byte[] fv = createTemplate();
		// verify(fv) matches against a freshly captured face. verify(fv, t) matches against t,
		// which must carry the NT01 tag: two FV templates are refused at the end of this test.
		assertEquals(NFaceVerificationStatus.SUCCESS, client.verify(fv).getStatus());
		assertEquals(NFaceVerificationStatus.SUCCESS, client.verify(fv, retag(fv, "NT01")).getStatus());
		assertArrayEquals(retag(fv, "MC01"), client.fvTemplateToMOCTemplate(fv));

		// From here on the device shows a different face, so both the capture and a template made
		// from it fail to match fv.
		Device.showing = Device.OTHER;
		byte[] other = createTemplate();
		assertEquals(NFaceVerificationStatus.MATCH_NOT_FOUND, client.verify(fv).getStatus());
		assertEquals(NFaceVerificationStatus.MATCH_NOT_FOUND, client.verify(fv, retag(other, "NT01")).getStatus());
		assertThrows(IllegalArgumentException.class, () -> client.verify(fv, fv));
	}

	@Test
	public void camerasFormatsAndThePreview() {
		// Names follow the camera ids added in setUp, and the back camera is current by default.
		assertArrayEquals(new String[] { "BackCamera", "FrontCamera" }, client.getAvailableCameraNames());
		assertEquals("BackCamera", client.getCurrentCamera());
		client.setCurrentCamera("FrontCamera");
		assertEquals("FrontCamera", client.getCurrentCamera());
		assertThrows(IllegalArgumentException.class, () -> client.setCurrentCamera("SideCamera"));

		NVideoFormat[] formats = client.getAvailableVideoFormats();
		// The test relies on at least two formats and takes the narrower one; with widths 640 and
		// 320 it picks formats[1].
		NVideoFormat small = formats[0].getWidth() < formats[1].getWidth() ? formats[0] : formats[1];
		client.setCurrentVideoFormat(small);
		assertEquals(small.getWidth(), client.getCurrentVideoFormat().getWidth());

		List<String> previews = new ArrayList<String>();
		// Each preview is recorded as the width of its bounding rectangle and its status. On the
		// second preview force ends the capture, which manual extraction leaves open until then.
		client.setCapturePreviewListener(event -> {
			NCapturePreview preview = event.getCapturePreview();
			previews.add(preview.getProperty("BoundingRect", java.awt.Rectangle.class).width + " "
					+ preview.getProperty("Status", NFaceVerificationStatus.class));
			if (previews.size() == 2) {
				client.force();
			}
		});
		client.setUseManualExtraction(true);
		assertEquals(NFaceVerificationStatus.SUCCESS, finish(client.startCreateTemplate()).getStatus());
		// Both previews report a bounding rectangle as wide as the chosen format.
		assertEquals(Arrays.asList(small.getWidth() + " SUCCESS", small.getWidth() + " SUCCESS"), previews);

		// Cancelling from inside the listener ends the operation as CANCELED.
		client.setCapturePreviewListener(event -> client.cancel());
		assertEquals(NFaceVerificationStatus.CANCELED, finish(client.startCreateTemplate()).getStatus());

		client.setCapturePreviewListener(null);
		previews.clear();
		// With no listener and a 200 ms timeout the capture ends as TIMEOUT, and the cleared list
		// stays empty because nothing records previews.
		client.setTimeout(200);
		assertEquals(NFaceVerificationStatus.TIMEOUT, finish(client.startCreateTemplate()).getStatus());
		assertTrue(previews.isEmpty());
	}
}
