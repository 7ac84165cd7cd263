// Stand-in for the video player library's Media: the address of a stream, nothing decoded.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
	private final Uri uri;

	/**
	 * The libVLC argument is ignored here, while the real Media builds its native media from it.
	 */
	public Media(LibVLC libVLC, Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
}
