/*
 * Makes skip keep going until n bytes are skipped or the stream ends. When the wrapped skip makes
 * no progress, it reads a single byte instead.
 */
package com.draratix.android.sdk.utility;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}
	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n-totalBytesSkipped);
			// Skipping zero bytes does not mean end of stream, so one byte is read to tell whether
			// data remains.
			if (bytesSkipped == 0L) {
				int b = read();
				if (b < 0) {
					break; // we reached EOF
				} else {
					bytesSkipped = 1; // we read one byte
				}
			}

			totalBytesSkipped += bytesSkipped;
		}

		return totalBytesSkipped;
	}
}
