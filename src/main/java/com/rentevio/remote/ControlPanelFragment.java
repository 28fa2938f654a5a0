/*
 * Builds the remote-control panel from one of two layouts, chosen by whether the session present
 * at attach time is an Android device. The Android layout sends back, home and app-switch key
 * codes. The other layout routes every nested KeyButton to onClick, which sends that button's key
 * code with its Shift, Ctrl and Alt flags. It also adds keyboard and fullscreen buttons that ask
 * sibling fragments implementing KeyboardFullscreenListener to toggle. Both layouts share a volume
 * icon and seek bar, which push values to the session through setVolume.
 */
package com.rentevio.remote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rentevio.common.util.PasswordEncoder;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ik.widget.KeyButton;

import java.util.List;

public class ControlPanelFragment extends ServiceAwareFragment
		implements View.OnClickListener {

	/**
	 * Implemented by fragments in the same fragment manager. A true return stops the search, so
	 * only the first fragment that handles a toggle acts on it.
	 */
	public interface KeyboardFullscreenListener {
		boolean onKeyboardToggle();
		boolean onFullscreenToggle();
	}

	private ImageView volumeIcon;
	private SeekBar volumeSeekBar;
	private Button keyboardButton;
	/**
	 * Set in onAttach, which runs before onCreateView; it is false when there is no session, which
	 * selects the generic layout.
	 */
	private boolean useAndroidLayout;

	/**
	 * The value goes to session.setVolume and to the seek bar. The icon is chosen from the
	 * bar's progress after the bar clamps it, so 0 or less shows the closed icon.
	 */
	private void setVolume(int volume) {
		// With no session only the bar and icon change, and no volume is sent.
		RemoteSession session = AppGlobals.getRemoteService();
		if (session != null) {
			session.setVolume(volume);
		}
		volumeSeekBar.setProgress(volume);
		if (volumeSeekBar.getProgress() == 0) {
			volumeIcon.setImageResource(AppResources.DrawableRes2.ic_volume_close);
		} else {
			volumeIcon.setImageResource(AppResources.DrawableRes2.ic_volume_open);
		}
	}

	/**
	 * Recurses through nested groups, so KeyButtons at any depth get this fragment as their click
	 * listener. Before Lollipop, bg stays 0, which makes setBackgroundResource remove the
	 * background.
	 */
	private void initButtons(ViewGroup layout) {
		int bg = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bg = AppResources.DrawableRes.ripple;
		}
		int childCount = layout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ViewGroup) {
				initButtons((ViewGroup) child);
			} else if (child instanceof KeyButton) {
				child.setOnClickListener(this);
				// key 115 keeps its own background
				if (((KeyButton) child).getKeyCode() != 115) {
					child.setBackgroundResource(bg);
				}
			}
		}
	}

	/**
	 * Sends a plain MsgKeyEvent with no modifier flags; only the Android layout's back, home and
	 * recent buttons use it.
	 */
	private void sendKey(int keyCode) {
		sendRequest(new MsgKeyEvent(keyCode));
	}

	/**
	 * Seeds the seek bar from session.getVolume; 0 when there is no session.
	 */
	private int getVolume() {
		int volume = 0;
		RemoteSession session = AppGlobals.getRemoteService();
		if (session != null) {
			volume = session.getVolume();
		}
		return volume;
	}

    private void toggleKeyboard() {
	    // When getFragments returns null nothing happens. If no listener returns true, the toggle
	    // request is dropped without effect.
	    List<Fragment> fragments = getFragmentManager().getFragments();
	    if (fragments == null) return;
        for (Fragment f : fragments) {
            if (f instanceof KeyboardFullscreenListener) {
                if (((KeyboardFullscreenListener) f).onKeyboardToggle()) {
                    return;
                }
            }
        }
    }

    private void toggleFullscreen() {
	    List<Fragment> fragments = getFragmentManager().getFragments();
	    // Same search as toggleKeyboard, but calls onFullscreenToggle.
	    if (fragments == null) return;
        for (Fragment f : fragments) {
            if (f instanceof KeyboardFullscreenListener) {
                if (((KeyboardFullscreenListener) f).onFullscreenToggle()) {
                    return;
                }
            }
        }
    }

	@Override
	protected void onRemoteConnected(RemoteSession session) {
		super.onRemoteConnected(session);
		// keyboardButton is assigned only in the generic layout, so the Android layout skips this.
		// The button is enabled only while the session is running and in none of the encrypted,
		// locked, authorized, watching or sharing states.
		if (keyboardButton != null) {
			if (session.isRunning()
					&& !session.isEncrypted()
					&& !session.isLocked()
					&& !session.isAuthorized()
					&& !session.isWatching()
					&& !session.isSharing()) {
				keyboardButton.setEnabled(true);
			}else{
				keyboardButton.setEnabled(false);
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		RemoteSession session = AppGlobals.getRemoteService();
		// Read once at attach, so a session that connects later does not switch the layout.
		useAndroidLayout = session != null && session.isAndroidDevice();
	}

	@Override
	public void onClick(View v) {
		if (v instanceof KeyButton) {
			KeyButton button = (KeyButton) v;
			int keyCode = button.getKeyCode();
			// Key codes of 0 or less send nothing, which leaves such buttons inert.
			if (keyCode > 0) {
                MsgKeyEventEx msg = new MsgKeyEventEx(keyCode);
                if(button.isShift()) {
	                msg.setShiftFlag();
                }

                if(button.isCtrl()) {
	                msg.setCtrlFlag();
                }

                if(button.isAlt()) {
	                msg.setAltFlag();
                }

				sendRequest(msg);
				// Key 115 is sent to the remote first, and then it also runs the local fullscreen
				// toggle through the listeners.
				if (keyCode == 115) {
					toggleFullscreen();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root;
		if (useAndroidLayout) {
			root = inflater.inflate(AppResources.LayoutRes.fragment_control_panel_android, container, false);
			root.findViewById(AppResources.IdRes.back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendKey(KeyEvent.KEYCODE_BACK);
				}
			});
			root.findViewById(AppResources.IdRes.home).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendKey(KeyEvent.KEYCODE_HOME);
				}
			});
			root.findViewById(AppResources.IdRes.recent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendKey(KeyEvent.KEYCODE_APP_SWITCH);
				}
			});
		}else{
			root = inflater.inflate(AppResources.LayoutRes.fragment_control_panel, container, false);
            keyboardButton = root.findViewById(AppResources.IdRes.keyboard);
            keyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleKeyboard();
                }
            });

            // Icons are tinted with the theme's colorAccent before being set as left drawables.
            Drawable d = PasswordEncoder.tintDrawable(root.getContext(), AppResources.DrawableRes2.ic_keyboard, AppResources.AttrRes.colorAccent);
            keyboardButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

            Button b = root.findViewById(AppResources.IdRes.close);
            d = PasswordEncoder.tintDrawable(root.getContext(), AppResources.DrawableRes2.ic_close, AppResources.AttrRes.colorAccent);

            b.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			// Unlike key 115, this sends no key; it runs the listener search and then calls
			// session.toggleFullscreen.
			root.findViewById(AppResources.IdRes.fullscreen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFullscreen();
                    RemoteSession session = AppGlobals.getRemoteService();
                    if (session != null) {
	                    session.toggleFullscreen();
                    }
                }
            });
			initButtons((ViewGroup) root);
		}

		volumeIcon = root.findViewById(AppResources.IdRes.volume);
		volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon acts as mute: setVolume(0) also moves the bar to 0 and shows the closed
                // icon.
                setVolume(0);
            }
        });
		volumeSeekBar = root.findViewById(AppResources.IdRes.seekBar);
		// Volume is sent only when a drag ends, not on each progress step, so each gesture makes
		// one request.
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				setVolume(seekBar.getProgress());
			}
		});
		// Seeds the bar without calling setVolume, so opening the panel sends nothing to the
		// session; the icon choice repeats setVolume's rule.
		volumeSeekBar.setProgress(getVolume());
		if (volumeSeekBar.getProgress() == 0) {
			volumeIcon.setImageResource(AppResources.DrawableRes2.ic_volume_close);
		} else {
			volumeIcon.setImageResource(AppResources.DrawableRes2.ic_volume_open);
		}
		return root;
	}
}
