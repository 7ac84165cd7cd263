// Stand-in for the video player library's LibVLC: the real one is native code that does not load
// on the JVM. Nothing is set up or released.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
	public LibVLC(Context context, List<String> options) {
	}

	public void release() {
	}
}
