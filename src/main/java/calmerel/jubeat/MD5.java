package calmerel.jubeat;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 of a chart file names its score file in the app's files folder.
 */
public class MD5 {

	/** Reads the stream to its end, closes it and returns its MD5 as lower-case hex. */
	public static String crypt(InputStream in) throws IOException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] w = new byte[1024];
		try {
			int size;
			while ((size = in.read(w)) > 0) {
				md.update(w, 0, size);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
