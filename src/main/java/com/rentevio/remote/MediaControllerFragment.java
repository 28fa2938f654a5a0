/*
 * Shows a playback control bar that slides in and out as remote media starts and stops.
 * onCreateView inflates the bar invisible, and onPreDraw records its height as the hidden offset.
 * onRemoteConnected registers a ProgressListener whose callbacks update the seek bar, time text
 * and play/pause icon, and show or hide the bar. Clicks and seeks are sent back to the session,
 * and onPause clears the listener. Show and hide are reported to the parent fragment, or otherwise
 * to the activity, when it implements ControllerVisibilityListener.
 */
package com.rentevio.remote;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class MediaControllerFragment extends ServiceAwareFragment implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Truncates to whole seconds and omits hours when they are zero. Example: 3725000 ms is 3725
	 * s, giving secs 5, mins 62 % 60 = 2 and hours 1, so "01:02:05"; 65000 ms gives "01:05".
	 */
	public static String formatTime(long ms) {
		int secs = (int) (ms / 1000);
		secs = secs % 60;
		int mins = (int) (ms / 1000) / 60;
		mins = mins % 60;
		int hours = (int) (ms / 1000) / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
		}else{
			return String.format(Locale.US, "%02d:%02d", mins, secs);
		}
	}

	public interface ControllerVisibilityListener {
		void onShowController();
		void onHideController();
	}

	/**
	 * Starts false while the bar is invisible. The first showControls therefore only makes the bar
	 * visible, with no animation, while the first hideControls animates it out.
	 */
	private boolean hidden;
	/**
	 * True while the user drags the seek bar, so incoming progress does not move the thumb under
	 * the finger.
	 */
	private boolean tracking;
	/**
	 * shownY and hiddenY are set by onPreDraw; until then both are 0, and the slide has no
	 * vertical travel.
	 */
	private float shownY;
	private float hiddenY;
	private ViewGroup root;
	private View controlBar;

	private SeekBar progressBar;
	private TextView timeText;
	private ImageView playButton;
	private ImageView closeButton;

	/**
	 * Visibility is always set, but the animation and the listener callback run only when the bar
	 * was hidden. The parent fragment takes precedence over the activity.
	 */
	private void showControls() {
		controlBar.setVisibility(View.VISIBLE);
		if (hidden) {
			hidden = false;
			ObjectAnimator ay = ObjectAnimator.ofFloat(controlBar, "y", hiddenY, shownY);
			ObjectAnimator aa = ObjectAnimator.ofFloat(controlBar, "alpha", 0f, 1f);
			AnimatorSet set = new AnimatorSet();
			set.setInterpolator(new AccelerateDecelerateInterpolator());
			set.setDuration(250);
			set.playTogether(ay, aa);
			set.start();

			Fragment f = getParentFragment();
			if (f != null && f instanceof ControllerVisibilityListener) {
				((ControllerVisibilityListener) f).onShowController();
			} else if (getActivity() instanceof ControllerVisibilityListener){
				((ControllerVisibilityListener) getActivity()).onShowController();
			}
		}
	}

	/**
	 * After the animation the view stays VISIBLE at alpha 0, pushed down by its own height.
	 */
	private void hideControls() {
		if (!hidden) {
			hidden = true;
			ObjectAnimator ay = ObjectAnimator.ofFloat(controlBar, "y", shownY, hiddenY);
			ObjectAnimator aa = ObjectAnimator.ofFloat(controlBar, "alpha", 1f, 0f);
			AnimatorSet set = new AnimatorSet();
			set.setInterpolator(new AccelerateDecelerateInterpolator());
			set.setDuration(250);
			set.playTogether(ay, aa);
			set.start();

			Fragment f = getParentFragment();
			if (f != null && f instanceof ControllerVisibilityListener) {
				((ControllerVisibilityListener) f).onHideController();
			} else if (getActivity() instanceof ControllerVisibilityListener){
				((ControllerVisibilityListener) getActivity()).onHideController();
			}
		}
	}

	/**
	 * Every callback does nothing unless isActive() returns true, so views are touched only then.
	 */
	private ProgressListener playbackListener = new ProgressListener() {
		@Override
		public void onProgressStart() {
			if (isActive()) { 
				showControls();
				playButton.setImageResource(AppResources.DrawableRes.btn_pause);
			}
		}

		@Override
		public void onProgressUpdate(long playback, long duration, boolean seekEnabled, boolean playEnabled) {
			if (isActive()) { 
				// When duration is 0 or less the bar is reset and disabled, but playEnabled and
				// the time text still update, for example "00:00/00:00".
				if (duration > 0) {
					// duration is a long compared against the int max; setMax receives it cast to
					// int.
					if (progressBar.getMax() != duration) {
						progressBar.setMax((int) duration);
					}
					if (!tracking) {
						progressBar.setProgress((int) playback);
					}
					progressBar.setEnabled(seekEnabled);
				}else{
					progressBar.setProgress(0);
					progressBar.setEnabled(false);
				}
				playButton.setEnabled(playEnabled);
				timeText.setText(formatTime(playback) + '/' + formatTime(duration));
			}
		}

		@Override
		public void onProgressPause() {
			if (isActive()) { 
				playButton.setImageResource(AppResources.DrawableRes.btn_play);
			}
		}

		@Override
		public void onProgressResume() {
			if (isActive()) { 
				playButton.setImageResource(AppResources.DrawableRes.btn_pause);
			}
		}

		@Override
		public void onProgressStop() {
			if (isActive()) { 
				hideControls();
				playButton.setImageResource(AppResources.DrawableRes.btn_play);
			}
		}
	};

	@Override
	protected void onRemoteConnected(RemoteSession session) {
		super.onRemoteConnected(session);
		session.setProgressListener(playbackListener);
		if (session.hasMedia()) {
			// The icon shows play while paused and pause while playing.
			playButton.setImageResource(session.isMediaPaused() ? AppResources.DrawableRes.btn_play : AppResources.DrawableRes.btn_pause);
			progressBar.setEnabled(session.isSeekEnabled());
			playButton.setEnabled(session.isPlayEnabled());
			showControls();
		} else {
			playButton.setImageResource(AppResources.DrawableRes.btn_play);
			progressBar.setEnabled(false);
			playButton.setEnabled(false);
			hideControls();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Close acts only while the session has media. Play switches between resume and pause by
		// the session's paused state; the icon is not changed here.
		if (id == AppResources.IdRes.close) {
			RemoteSession session = AppGlobals.getRemoteService();
			if (session != null) {
				if (session.hasMedia()) {
					session.closeMedia();
				}
			}
		}else if (id == AppResources.IdRes.play) {
			RemoteSession session = AppGlobals.getRemoteService();
			if (session != null) {
				if (session.isMediaPaused()) {
					session.resumeMedia();
				} else {
					session.pauseMedia();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(AppResources.LayoutRes.fragment_media_controller, container, false);
		// Removed again in onPreDraw once the bar has a height.
		root.getViewTreeObserver().addOnPreDrawListener(this);
		controlBar = root.getChildAt(0);
		controlBar.setVisibility(View.INVISIBLE);
		progressBar = controlBar.findViewById(AppResources.IdRes.seekBar);
		timeText = controlBar.findViewById(AppResources.IdRes.time);
		playButton = controlBar.findViewById(AppResources.IdRes.play);
		closeButton = controlBar.findViewById(AppResources.IdRes.close);
		playButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		progressBar.setOnSeekBarChangeListener(this);
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		RemoteSession session = AppGlobals.getRemoteService();
		if (session != null) {
			// The listener stays cleared until onRemoteConnected registers it again.
			session.setProgressListener(null);
		}
	}

	@Override
	public boolean onPreDraw() {
		// Waits for the first pre-draw with a measured height, then unregisters itself. hiddenY
		// places the bar one height below shownY 0; returning true lets the draw go ahead.
		if (controlBar.getHeight() > 0) {
			root.getViewTreeObserver().removeOnPreDrawListener(this);
			shownY = 0;
			hiddenY = controlBar.getHeight();
		}
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
		RemoteSession session = AppGlobals.getRemoteService();
		if (session != null) {
			// The bar's progress uses the same units as the playback values set through setMax.
			session.seekTo(seekBar.getProgress());
		}
	}
}
