/*
 * A VideoView that hands each frame's playback position and canvas to its RenleTorActivity before
 * drawing, and keeps redrawing itself. Once prepared it keeps the MediaPlayer and lets the screen
 * sleep during playback; on a load error it flags missing media and closes the ad.
 */
package com.renletor.sdk;

import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.widget.VideoView;

public class AOBVideoView extends VideoView {

    RenleTorActivity activity;

	@Override public void onDraw(Canvas canvas) {
        activity.onVideoFrame(getCurrentPosition(), canvas);
		super.onDraw(canvas);
		// Requesting another draw from every onDraw keeps onVideoFrame running frame after frame.
		invalidate();
	}

    MediaPlayer media_player;

    AOBVideoView(final RenleTorActivity activityRef) {
		super(activityRef);
		// VideoView skips onDraw by default; this makes it run.
		setWillNotDraw(false);
		activity = activityRef;
		final AOBVideoView videoView = this;
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override public void onPrepared(MediaPlayer media_player) {
				videoView.media_player = media_player;
	        	media_player.setScreenOnWhilePlaying(false);
	        	activityRef.onVideoPrepared();
			}		
		});
		
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
      			AOB.logError("Error loading presentation media.");
                AOBResourceManager.onMissingMedia();
                activityRef.controller.closeAd(false);
				// Handled: VideoView shows no error dialog of its own on the closing activity.
				return true;
			}
		});
	}
}
