// Stand-in for the video player library's MediaPlayer: it keeps the media it was given and
// whether it plays, so a run can tell which stream is open. It decodes and draws nothing.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

public class MediaPlayer {
	/**
	 * These calls do nothing, while libVLC's vout draws onto the surface and reports layouts to
	 * the listener.
	 */
	private final IVLCVout vout = new IVLCVout() {
		public void setVideoSurface(Surface surface, SurfaceHolder holder) {
		}

		public void attachViews(OnNewVideoLayoutListener listener) {
		}

		public void detachViews() {
		}

		public void setWindowSize(int width, int height) {
		}
	};
	private Media media;
	private boolean playing;

	public MediaPlayer(LibVLC libVLC) {
	}

	public IVLCVout getVLCVout() {
		return vout;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public Media getMedia() {
		return media;
	}

	public void play() {
		playing = media != null;
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void release() {
		playing = false;
		media = null;
	}
}
