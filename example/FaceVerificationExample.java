/*
 * Runs a face enrollment and verification demo as a Robolectric test. main passes the two picture
 * paths to the test through a system property, and the test points a simulated front camera at one
 * decoded picture or the other. It enrolls one user from the camera and one from the second file's
 * bytes, then verifies the first user against each face. It then disposes the module and repeats a
 * capture and verify through the client, using a key from the server. Every step reads
 * Device.showing, so the picture must be swapped before each capture that needs another face.
 */
import android.app.Application;
import android.hardware.Camera;

import com.pelnenor.face.verification.Device;
import com.pelnenor.face.verification.NFaceVerification;
import com.pelnenor.face.verification.NFaceVerificationUser;
import com.pelnenor.face.verification.client.NFaceVerificationClient;
import com.pelnenor.face.verification.client.NOperationResult;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NCore;
import com.pelnenor.util.NPropertyBag;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import server.VerificationServer;

/**
 * The library at work: Robolectric plays the app and its device, whose one camera shows the first picture, then
 * the second. Run with two binary PGM or PPM pictures of different faces, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingCamera.class)
public class FaceVerificationExample {

	public static void main(String[] args) {
		// The test reads this property back, splitting it on the same separator into the two
		// picture paths.
		System.setProperty("example.pictures", String.join(File.pathSeparator, args));
		Result result = JUnitCore.runClasses(FaceVerificationExample.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** A picture file as the device's camera sees it, at the camera's frame size. */
	private static Device.Picture picture(byte[] file) {
		// Parses a binary PNM header: after the two-byte magic come width, height and maximum
		// value, each preceded by whitespace or '#' comments.
		int[] header = new int[3];
		int at = 2;
		for (int i = 0; i < header.length; i++) {
			while (Character.isWhitespace(file[at]) || file[at] == '#') {
				// A '#' jumps to its comment's newline, which the loop then skips as whitespace.
				at = file[at] == '#' ? new String(file, at, file.length - at).indexOf('\n') + at : at + 1;
			}
			while (Character.isDigit(file[at])) {
				header[i] = header[i] * 10 + file[at++] - '0';
			}
		}
		// P6 holds three bytes per pixel and P5 one; pixel data starts one byte past the last
		// digit of the maximum value.
		int width = header[0], height = header[1], channels = file[1] == '6' ? 3 : 1, pixels = at + 1;
		return (x, y, w, h) -> {
			// Scales frame coordinates to the picture. For a 640x480 picture read at 320x240,
			// point (10, 5) reads row 10, column 20.
			int offset = pixels + ((y * height / h) * width + x * width / w) * channels;
			// Averages the first, middle and last channel; with one channel this is the same byte
			// taken three times.
			return ((file[offset] & 0xff) + (file[offset + channels / 2] & 0xff) + (file[offset + channels - 1] & 0xff)) / 3;
		};
	}

	@Test
	public void run() throws Exception {
		String[] names = System.getProperty("example.pictures").split(File.pathSeparator);
		byte[] first = Files.readAllBytes(Paths.get(names[0]));
		byte[] second = Files.readAllBytes(Paths.get(names[1]));

		// The device: the user granted CAMERA, and its one front camera shows the first picture.
		Application application = Device.start();
		Device.addLegacyCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		Device.showing = picture(first);

		// Set before the NFaceVerification constructor, which installs the camera procs and
		// updates the camera list.
		NCore.setContext(application);
		File database = new File(application.getFilesDir(), "faces.db");
		NFaceVerification verification = new NFaceVerification(database.getPath(), "example password");
		try {
			System.out.println("cameras: " + String.join(", ", verification.getAvailableCameraNames()));
			AtomicInteger events = new AtomicInteger();
			verification.addCapturePreviewListener(event -> events.incrementAndGet());
			NPropertyBag metadata = new NPropertyBag();
			metadata.add("Name", "Ann");
			System.out.println("enroll ann from the camera: " + verification.enroll("ann", 5000, metadata) + ", preview events: " + events);
			System.out.println("enroll bob from " + names[1] + ": " + verification.enroll("bob", null, new NBuffer(ByteBuffer.wrap(second))));
			System.out.println("verify ann, the camera showing " + names[0] + ": " + verification.verify("ann", 5000));
			// The camera now shows the second face, the one enrolled as bob.
			Device.showing = picture(second);
			System.out.println("verify ann, the camera showing " + names[1] + ": " + verification.verify("ann", 5000));
			for (NFaceVerificationUser user : verification.getUsers()) {
				System.out.println("user: " + user.getId());
			}
		} finally {
			// Uninitializes the shared native module even when a step above throws.
			verification.dispose();
		}

		// The client captures from the same simulated camera, so the first picture is shown again.
		Device.showing = picture(first);
		NFaceVerificationClient.setContext(application);
		NFaceVerificationClient client = new NFaceVerificationClient(1);
		try {
			byte[] request = client.startCreateTemplate();
			// The request from startCreateTemplate goes to the server, and its reply finishes the
			// operation into a template.
			NOperationResult created = client.finishOperation(VerificationServer.keyFor(request));
			byte[] template = created.getTemplate();
			System.out.println("client: create a template from the camera: " + created.getStatus() + ", request " + request.length
					+ " bytes, template " + template.length + " bytes");
			System.out.println("client: verify the template, the camera showing " + names[0] + ": " + client.verify(template).getStatus());
		} finally {
			client.close();
			Device.stop();
		}
	}
}
