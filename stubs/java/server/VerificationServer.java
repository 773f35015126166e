package server;

/**
 * Stand-in for the app's own server, which can't be had here: it takes the request that a start operation of
 * NFaceVerificationClient returns and gives the key for it that finishOperation accepts, the 64-bit FNV-1a
 * digest of the request, big-endian.
 */
public final class VerificationServer {

	private VerificationServer() {
	}

	public static byte[] keyFor(byte[] request) {
		long hash = 0xcbf29ce484222325L;
		for (byte b : request) {
			hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
		}
		byte[] key = new byte[8];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (hash >>> (56 - 8 * i));
		}
		return key;
	}
}
