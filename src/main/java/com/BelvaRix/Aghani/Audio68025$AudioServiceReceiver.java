package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68025$AudioServiceReceiver extends BroadcastReceiver {

	final Audio68025 activity;

	public Audio68025$AudioServiceReceiver(Audio68025 audio) {
		super();
		activity=audio;
	}

	/**
	 * Everything is ignored unless the service is playing this activity's list. The rows are
	 * redrawn after every state change.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intent1 = intent;
		String s = intent1.getAction();
		boolean flag = activity.isPlayingPlaylist();
		if (flag) {
			String s1 = "com.BelvaRix.Aghani.broadcast.STATE_CHANGED";
			if (s1.equals(s)) {
				String s2 = "com.BelvaRix.Aghani.extra.STATE";
				String s3 = intent1.getStringExtra(s2);
				String s4 = "com.BelvaRix.Aghani.extra.PLAYER_TYPE";
				intent1.getIntExtra(s4, 0);
				PlayerState playerstate = PlayerState.valueOf(s3);
				switch (playerstate) {
				// On stop, the title is cleared unless it already shows the no_track placeholder.
				case Stopped:
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					String s11 = activity.statusText;
					if (s11 != null) {
						String s12 = activity.statusText;
						String s13 = activity.getString(R.string.no_track);
						if (!s12.equals(s13)) {
							String s14 = "";
							activity.setTrackTitle(s14);
						}
					}
					break;
				case Preparing:
					String s15;
					if (activity.audioService != null) {
						String s16 = activity.audioService.getNowPlayingText();
						activity.setTrackTitle(s16);
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					s15 = "0:00";
					activity.setCurrentTime(s15);
					break;
				case Playing: {
					activity.updateProgressUi();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
				}
				// While paused the current time blinks. The other states stop the blinking.
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlink();
					break;
				default:
					break;
				}
				BaseAdapter baseadapter2 = (BaseAdapter) activity.getListAdapter();
				if (baseadapter2 != null) {
					baseadapter2.notifyDataSetChanged();
				}
			} else {
				String s17 = "com.BelvaRix.Aghani.broadcast.POSITION_CHANGED";
				if (s17.equals(s)) {
					if (activity.seekBar != null) {
						String s18 = "com.BelvaRix.Aghani.extra.SEEK_POSITION";
						int k = 0;
						int l = intent1.getIntExtra(s18, k);
						activity.seekBar.setProgress(l);
						String s19 = TimeFormatter.format(l);
						activity.setCurrentTime(s19);
					}
				} else {
					String s20 = "com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED";
					if (s20.equals(s)) {
						String s21 = "com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT";
						String s22 = intent1.getStringExtra(s21);
						// Empty text becomes the no_track placeholder. While stopped, incoming
						// text is blanked unless the placeholder is showing.
						if (s22 != null && s22.length() != 0) {
							if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
								String s24 = activity.statusText;
								if (s24 != null) {
									String s25 = activity.statusText;
									String s26 = activity.getString(R.string.no_track);
									if (!s25.equals(s26)) {
										String s27 = "";
										s22 = s27;
									}
								}
							}
						} else {
							String s23 = activity.getString(R.string.no_track);
							s22 = s23;
						}
						activity.setTrackTitle(s22);
					} else {
						String s9 = "com.BelvaRix.Aghani.broadcast.TRACK_CHANGED";
						// TRACK_CHANGED needs no work here. ERROR shows its message as the title
						// when one is present.
						if (!s9.equals(s)) {
							String s28 = "com.BelvaRix.Aghani.broadcast.ERROR";
							if (s28.equals(s)) {
								String s29 = "com.BelvaRix.Aghani.extra.ERROR_MESSAGE";
								String s30 = intent1.getStringExtra(s29);
								if (s30 != null) {
									activity.setTrackTitle(s30);
								}
							}
						}
					}
				}
			}
		}
	}
}
