/*
 * Holds a stream copy helper that moves bytes through an 8 KB buffer until the input ends.
 */
package com.syrodex.util.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

	/**
	 * Copies the input to the output until the input ends; neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			// Only the count actually read is written, so a short last chunk is not padded.
			os.write(buffer, 0, count);
		}
	}
}
