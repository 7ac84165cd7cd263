// Stand-in for the video player library's video output: where the player would draw, and who it
// tells of a new video size.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
	interface OnNewVideoLayoutListener {
		void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
	}

	void setVideoSurface(Surface surface, SurfaceHolder holder);

	void attachViews(OnNewVideoLayoutListener listener);

	void detachViews();

	void setWindowSize(int width, int height);
}
