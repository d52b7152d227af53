package com.BelvaRix.Aghani;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one playlist. Playback runs in the bound AudioService and downloads in
 * AudioCacheService. The playlist is loaded, expanded and saved by Audio68026_PlaylistManager,
 * whose results arrive as broadcasts. The receivers are registered in onStart and unregistered in
 * onStop.
 */
public class Audio68026 extends SherlockListActivity
    implements android.view.View.OnClickListener
{

    static boolean debugMode = true;
    private static HomeUpHelper themeHelper = new HomeUpHelper();
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTaskAlt2 trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingItem;
    InfoTask infoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    boolean needsListRefresh;
    private boolean retainingConfig;
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private int listOffset;
    Playlist playlist;
    CacheStore playlistTask;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    String statusText;
    AudioService audioService;    // The bound playback service.
    private AudioServiceReceiver audioServiceReceiver;
    boolean bindingPending;
    boolean cacheBindPending;
    AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    int themeIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    boolean cacheEnabled = false;
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    private String buildNowPlayingText(AudioItem audioitem)
    {
        // Title followed by any of artist, album and year in parentheses;
        // remote items also get their URI. Without a title the URI is used.
        String s3 = "";
        if(audioitem != null)
        {
            String s = audioitem.getTitle();

            if(s != null && s.length() > 0)
            {
                String s1 = audioitem.getArtist();
                String s2 = audioitem.getAlbum();
                String s_year = audioitem.getYear();

                boolean flag = (s1 != null && s1.length() > 0);
                boolean flag1 = (s2 != null && s2.length() > 0);
                boolean flag2 = (s_year != null && s_year.length() > 0);

                // Example: title Song, artist A and year 1999 give "Song (A, 1999)". Album B alone
                // gives "Song (B)". With none of the three, no parentheses are added.
                if(flag || flag1 || flag2)
                {
                    s = (new StringBuilder()).append(s).append(" (").toString();
                    if(flag)
                    {
                        s = (new StringBuilder()).append(s).append(s1).toString();
                        if(flag1)
                        {
                            s = (new StringBuilder()).append(s).append(", ").append(s2).toString();
                        }
                        if(flag2)
                        {
                            s = (new StringBuilder()).append(s).append(", ").append(s_year).toString();
                        }
                    }
                    else if(flag1)
                    {
                        s = (new StringBuilder()).append(s).append(s2).toString();
                        if(flag2)
                        {
                            s = (new StringBuilder()).append(s).append(", ").append(s_year).toString();
                        }
                    }
                    else if(flag2)
                    {
                        s = (new StringBuilder()).append(s).append(s_year).toString();
                    }
                    s = (new StringBuilder()).append(s).append(")").toString();
                }
                // Remote items get a space and the URI, e.g. "Song (A) " followed by the URI.
                if(audioitem.isRemote())
                {
                    if(s.length() > 0)
                    {
                        s = (new StringBuilder()).append(s).append(" ").toString();
                    }
                    s = (new StringBuilder()).append(s).append(audioitem.getUri()).toString();
                }
            } else
            {
                // Without a title the URI is used alone, whether the item is remote or not.
                String s4 = audioitem.getUri();
                if(s4 != null && s4.length() > 0)
                {
                    s = audioitem.getUri();
                } else
                {
                    s = "";
                }
            }
            s3 = s;
        }

        // A non-empty result is wrapped in listening_to. A null item gives an empty string.
        return s3.length() > 0 ? getString(R.string.listening_to, new Object[] {
            s3
        }) : "";
    }

    private void setAsRingtoneOrSound(int i, int j)
    {
        // Every path needs mounted external storage; otherwise only a toast appears.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem = null;
                if(playlist.isValidIndex(i))
                {
                    audioitem = playlist.getItem(i);
                }
                if(audioitem != null)
                {
                    if(audioitem.getType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(j)
                        }), 1).show();
                    }
                    else
                    if(isPhoneAvailable() || j != 1)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    } else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else    // No external storage.
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            }), 1).show();
        }
    }

    private void loadPlaylistFromFile(long l)
    {
        Intent intent = new Intent("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.LOAD", null, this, Audio68026_PlaylistManager.class);
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68026_playlist.json");
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    final void bindPlaylistAdapter(ListView list)
    {
        if(list != null)
        {
            if(getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68026));
            } else
            {
                PlaylistAdapter listadapter = (PlaylistAdapter)getListAdapter();
                if(listadapter != null)
                {
                    listadapter.setPlaylist(playlist);
                }
            }
            // Return to the previous list position if available.
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                // Defaults of 0 and 0 put the first row at the top.
                int i = sharedpreferences.getInt("listIndex", 0);
                int j = sharedpreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(i, j);
            }
            syncCacheStates();
            if(needsListRefresh && playlist != null && audioService != null)
            {
                // Whether this is the playlist that the service holds.
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||. Playback starts when the service is idle, or when it
                // is active on some other playlist.
                if(audioService.isIdle() || audioService.isActive() && !flag)
                {
                    // Play the first track.
                    playTrackAt(0);
                }
                // The flag is cleared so the automatic start happens at most once per request.
                needsListRefresh = false;
            }
        }
    }

    final void setTrackInfo(AudioItem audioitem, StreamMetadata metadata)
    {
        // StreamMetadata.empty() is compared by reference. Non-empty metadata puts the stream
        // title two line separators below the item title and fills the status block one line each:
        // offline when getStatus() is 0 and online otherwise, then current and unique listeners,
        // peak, maximum and bitrate.
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String s4 = System.getProperty("line.separator");

            if(metadata.getTitle().length() > 0)
            {
                trackInfoTitle = (new StringBuilder()).append(audioitem.getTitle()).append(s4).append(s4).append(metadata.getTitle()).toString();
            } else
            {
                trackInfoTitle = audioitem.getTitle();
            }
            trackInfoShoutcast = (new StringBuilder()).append(metadata.getStatus() == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)).append(s4).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(metadata.getListeners()), Integer.valueOf(metadata.getUniqueListeners())
            })).append(s4).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(metadata.getPeakListeners())
            })).append(s4).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(metadata.getMaxListeners())
            })).append(s4).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(metadata.getBitrate())
            })).toString();
        }
        else
        {
            trackInfoTitle = audioitem.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared. Only the title, the stream block and the
        // description come from here, and audioitem must be non-null.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.getDescription();
    }

    final void showTrackInfo(AudioItem audioitem, StreamMetadata metadata)
    {
        // Both are cleared before posting, so a state save from here on won't restart the fetch on
        // recreation.
        infoTask = null;
        pendingItem = null;
        if(mainHandler != null)
        {
            mainHandler.post(new LoadTrackRunnable2(this, audioitem, metadata));
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepareCompare();
                // The only callers assign the field before calling, so playlist and newPlaylist
                // are the same object here.
                if(!servicePlaylist.matches(playlist))
                {
                    // A service holding a different playlist keeps it. Returning here skips
                    // setPlaylist, so nothing is handed over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Carries the service's position into the new list. The service's own index is
                    // kept while it still points at its current item. Otherwise the item is looked
                    // up in the new list by identity and then by URI. Example: index -1 with a
                    // current item whose URI sits at position 6 in newPlaylist gives 6.
                    int i = servicePlaylist.getCurrentIndex();
                    if(i == -1 || !AudioItem.isSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            i = newPlaylist.indexOfItem(audioitem);
                            if(i == -1)
                            {
                                i = newPlaylist.indexOfUri(audioitem.getUri());
                            }
                        } else
                        {
                            i = -1;
                        }
                    }
                    // -1 or any index outside the list leaves the new list's own current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(i))
                    {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The player state is copied whenever the service had a playlist, whether or not
                // the two matched.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // This is also reached when the service has no playlist yet. The new list is then
            // handed over with no index or state carried across.
            audioService.setPlaylist(newPlaylist);
            audioService.update();
        }
    }

    private void updateShuffleIndicator(PlayOrder playorder)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageview != null)
        {
            switch(playorder)
            {
            case SEQUENTIAL:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;

            case SHUFFLE:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    private void setPlaylistMode(PlayOrder playorder, String s)
    {
        if(playlist != null)
        {
            playlist.setPlayOrder(playorder);
            if(playorder == PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist playlist1 = null;
        if(audioService != null)
        {
            playlist1 = audioService.getPlaylist();
        }
        if(playlist1 != null)
        {
            playlist1.setPlayOrder(playorder);
            if(playorder == PlayOrder.SHUFFLE)
            {
                // The service's list is shuffled only when it is a different object from the
                // displayed one. The displayed one was shuffled above, so this avoids reordering
                // the same instance twice.
                boolean flag = false;
                if(playlist != null)
                {
                    flag = playlist1.isSameInstance(playlist);
                }
                if(!flag)
                {
                    playlist1.shuffle();
                }
            }
        }
        updateShuffleIndicator(playorder);
        // The order is stored by name under PLAYLIST_MODE, where getPlaylistMode reads it back
        // ahead of any playlist's own order. commit writes synchronously.
        SharedPreferences sharedpreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playorder.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    final void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setRepeatMode(RepeatMode repeatmode, String s)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatmode);
        }
        if(playlist != null)
        {
            playlist.setRepeatMode(repeatmode);
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    private void updatePlayPauseButtons(boolean flag)
    {
        // Pause shows only while this activity's own playlist is playing; in every other case play
        // shows. Exactly one of the two is visible. 8 is View.GONE and 0 is View.VISIBLE.
        boolean flag1 = flag && isPlayingPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(flag1)
            {
                playButton.setVisibility(8);
            } else
            {
                playButton.setVisibility(0);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(flag1)
            {
                pauseButton.setVisibility(0);
            } else
            {
                pauseButton.setVisibility(8);
            }
        }
    }

    final boolean isTrackCached(String s)
    {
        // True only with a bound cache service, a non-empty URI, and a file at the cache path.
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getFilePath(s)).exists();
    }

    // Redraws the list with the cache's states and starts bringing them in line with the player;
    // a sync still running is replaced.
    final void syncCacheStates()
    {
        BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
        if(baseadapter != null)
        {
            baseadapter.notifyDataSetChanged();
        }
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = new CacheSyncTaskAlt2();
        trackInfoTask.activity = this;
        trackInfoTask.execute(new Object[0]);
    }

    private boolean isNewTrackInfo(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    private void playTrackAt(int i)
    {
        // Tell the Playlist to switch to the new track.
        if(playlist != null)
        {
            playlist.setCurrentIndex(i);
        }
        AudioItem audioitem = (AudioItem)getListAdapter().getItem(i);
        if(audioitem != null && audioService != null)
        {
            // The playlist is handed over with its new current index before the play intent, which
            // names the same index in TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.update();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service's now-playing text.
            trackTitleView = null;
            if(!serviceBound)
            {
                // serviceStarting keeps onStart from binding a second time while this bind is
                // pending.
                serviceStarting = true;
                // 1 is BIND_AUTO_CREATE.
                bindService(intent, serviceConnection, 1);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            // A single Toast is reused, so a new message replaces the text of the previous one.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", 0);
            }
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private String getRingtoneTypeName(int i)
    {
        String s;
        switch(i)
        {
        case 1:
            s = getString(R.string.ringtone);
            break;

        case 2:
            s = getString(R.string.notification_sound);
            break;

        case 4:
            s = getString(R.string.alarm_sound);
            break;

        default:
            // Only 1, 2 and 4 are accepted; any other type throws, including when building the
            // error toasts.
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
        }
        return s;
    }

    private void setTotalTimeText(String s)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    final void setCurrentTimeText(String s)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    final void expandPlaylist()
    {
        Intent intent = new Intent("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68026_PlaylistManager.class);
        Playlist playlist1 = (new PlaylistBuilder(this)).setName("Audio68026/playlist_487197_499528_68026").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if(playlist1 != null)
        {
            // The playlist goes through a static setter before the intent is sent, so the manager
            // service finds it when the request arrives.
            Audio68026_PlaylistManager.setPlaylist(playlist1);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68026_track_files);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68026_track_titles);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68026_track_descriptions);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68026_track_types);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68026_playlist.json");
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            showRefreshProgress();
        } else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
            // When no playlist can be built, the current one is bound again.
            bindPlaylistAdapter(getListView());
        }
    }

    final void setTrackTitleText(String s)
    {
        statusText = s;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", 0);

        if(sharedpreferences != null)
        {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant.
            // The fallbacks below run only when no preferences object is returned, since valueOf
            // never yields null.
            repeatmode = RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if(repeatmode == null)
        {
            if(playlist != null)
            {
                repeatmode = playlist.getRepeatMode();
            } else
            if(audioService != null)
            {
                repeatmode = audioService.getRepeatMode();
            } else
            {
                repeatmode = RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    final PlayOrder getPlaylistMode()
    {
        PlayOrder playorder = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", 0);

        if(sharedpreferences != null)
        {
            // Same rule as getRepeatMode: a stored name must match a PlayOrder constant, and the
            // fallbacks apply only without preferences.
            playorder = PlayOrder.valueOf(sharedpreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        } else
        {
            playorder = null;
        }
        if(playorder == null)
        {
            if(playlist != null)
            {
                playorder = playlist.getPlayOrder();
            } else
            if(audioService != null)
            {
                playorder = audioService.getPlayOrder();
            } else
            {
                playorder = PlayOrder.SEQUENTIAL;
            }
        }
        return playorder;
    }

    private void saveListPosition()
    {
        int i = 0;
        // The first visible row and its top offset let the list return to the same pixel. Example:
        // row 12 scrolled 30 px above the top stores listIndex 12 and listTop -30.
        int j = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        if(view == null)
        {
            i = 0;
        } else
        {
            i = view.getTop();
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", j);
                editor.putInt("listTop", i);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPhoneAvailable()
    {
        boolean flag = true;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // 0 is TelephonyManager.PHONE_TYPE_NONE. Without a TelephonyManager the device still
        // counts as having a phone.
        if(telephonymanager != null && telephonymanager.getPhoneType() == 0)
        {
            flag = false;
        }
        return flag;
    }

    private Intent createShareIntent()
    {
        String s1 = "";
        Intent intent;
        String s;

        // The text comes from the service when it is prepared, otherwise from the playlist's
        // current item, and last from the app title.
        if(audioService != null && audioService.isPrepared())
        {
            String s3 = audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a track name.
            if(s3 != null && s3.length() > 0 && !s3.equals(getString(R.string.no_track)))
            {
                s1 = getString(R.string.listening_to, new Object[] {
                    s3
                });
            }
            AudioItem audioitem = audioService.getCurrentItem();
            if(audioitem != null && audioitem.isRemote())
            {
                if(s1.length() > 0)
                {
                    s1 = (new StringBuilder()).append(s1).append(" ").toString();
                }
                s1 = (new StringBuilder()).append(s1).append(audioitem.getUri()).toString();
            }
        } else
        if(playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem audioitem1 = playlist.getCurrentItem();
            s1 = buildNowPlayingText(audioitem1);
        }
        if(s1.length() == 0)
        {
            s1 = getString(R.string.listening_to, new Object[] {
                ActivityHelper.getAppTitle(this, themeIndex)
            });
        }
        intent = new Intent("android.intent.action.SEND");
        s = "text/plain";
        intent.setType(s);
        intent.putExtra("android.intent.extra.TEXT", s1);
        return intent;
    }

    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            // With the refresh item already in the menu the spinner goes on at once and nothing is
            // left pending. Without it, refreshInProgress stays true so that onCreateOptionsMenu
            // shows the spinner once the item exists. The flag is also saved as
            // StartProgressWhenActionReady, so the request outlives recreation.
            refreshInProgress = false;
        } else
        {
            refreshInProgress = true;
        }
    }

    final void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    private void stopTimeBlink()
    {
        if(progressUpdater != null && currentTimeView != null)
        {
            progressUpdater.stop();
            // Leaves the current time visible once blinking stops.
            currentTimeView.setVisibility(0);
        }
    }

    final void startTimeBlink()
    {
        if(progressUpdater != null)
        {
            progressUpdater.start();
        }
    }

    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    final void updateSeekBar()
    {
        // The bar is looked up on every call because onStop drops the cached view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int i = audioService.getPosition();
                    // -1 means the position is unknown. The bar and the text then fall back to
                    // zero, and -1 from getDuration shows "0:00" the same way.
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int j = audioService.getDuration();
                    if(j != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(j));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        // Refresh the position again in a second.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each update.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener3(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist()
    {
        Intent intent = new Intent("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.SAVE", null, this, Audio68026_PlaylistManager.class);
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68026_playlist.json");
        // Same static handoff as in expandPlaylist: it is set before startService.
        Audio68026_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private ServiceConnection serviceConnection = new AudioServiceConnection3(this);

    private ServiceConnection playerConnection = new CacheServiceConnection8(this);

    LoadingIndicator progressUpdater = new LoadingIndicator(new BlinkRunnable5(this));

    Runnable progressRunnable = new ProgressUpdater2(this);

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    // Implementation of the View.OnClickListener method onClick.
    @Override
    public void onClick(View view)
    {
        Intent intent;
        if(view != null)
        {
            int i = view.getId();
            if(i == R.id.play)
            {
                if(audioService != null)
                {
                    // The service receives this activity's playlist before the play request.
                    audioService.setPlaylist(playlist);
                    audioService.update();
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX falls back to 0 when no playlist is loaded.
                    intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else
            if(i == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else
            if(i == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else
            if(i == R.id.prev)
            {
                // When the service plays this playlist the step goes through the service.
                // Otherwise only the local cursor moves and the list is redrawn, with no playback
                // started.
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    playlist.previous();
                    BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                    if(baseadapter != null)
                    {
                        baseadapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(i == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter baseadapter1 = (BaseAdapter)getListAdapter();
                    if(baseadapter1 != null)
                    {
                        baseadapter1.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(i == R.id.indicator_shuffle_box)
            {
                // Any order other than SEQUENTIAL counts as on, so the tap switches it off.
                if(getPlaylistMode() == PlayOrder.SEQUENTIAL)
                {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if(i == R.id.indicator_repeat_box)
            {
                RepeatMode repeatmode = getRepeatMode();
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch(repeatmode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuitem)
    {
        boolean flag3;

        int i = menuitem.getItemId();
        // Items with id -1 are left to the superclass.
        if(i != -1)
        {
            // Menu item ids are adapter positions (see onCreateContextMenu), so listOffset turns
            // them back into playlist indexes. Example: offset 2 and position 3 give index 5.
            int j = listOffset + i;
            // Groups 1 to 3 map to ringtone types 1, 2 and 4. Group 3 is the alarm and passes 4,
            // not 3.
            switch(menuitem.getGroupId())
            {
            case 1:
                if(ringtoneEnabled)
                {
                    setAsRingtoneOrSound(j, 1);
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    setAsRingtoneOrSound(j, 2);
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    setAsRingtoneOrSound(j, 4);
                }
                break;

            case 4:
                if(shareEnabled)
                {
                    Intent intent;
                    if(playlist != null)
                    {
                        AudioItem audioitem3 = playlist.getItem(j);
                        if(audioitem3 != null)
                        {
                            String s = buildNowPlayingText(audioitem3);
                            if(s.length() == 0)
                            {
                                s = getString(R.string.listening_to, new Object[] {
                                    ActivityHelper.getAppTitle(this, themeIndex)
                                });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            intent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        intent = null;
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(j);
                    if(audioitem != null)
                    {
                        audioitem.getType().isLiveStream();
                        pendingItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            // 11 and 12 differ only in the last download argument. When the cache service is not
            // bound they also differ in AUTOPLAY: true for 11, false for 12. Live streams and
            // items that are not cacheable are skipped.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioitem1 = playlist.getItem(j);
                    if(audioitem1 != null && audioitem1.isCacheable() && !audioitem1.getType().isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(audioitem1.getUri(), false, true);
                        } else
                        {
                            Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioitem1.getUri());
                            intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            case 12:
                if(playlist != null)
                {
                    AudioItem audioitem1 = playlist.getItem(j);
                    if(audioitem1 != null && audioitem1.isCacheable() && !audioitem1.getType().isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(audioitem1.getUri(), false, false);
                        } else
                        {
                            Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioitem1.getUri());
                            intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. Unlike download and delete, there is no
            // intent fallback here.
            case 13:
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioitem2 = playlist.getItem(j);
                    if(audioitem2 != null)
                    {
                        cacheService.cancelDownload(audioitem2.getUri());
                    }
                }
                break;

            // 14 and 15 both start the selected track.
            case 14:
                playTrackAt(j);
                break;

            case 15:
                playTrackAt(j);
                break;

            case 16:
                // Pause the selected track if it is the current one.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                {
                    audioService.update();
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the selected track if it is the current one.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                {
                    audioService.update();
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinds the selected track to 0. The playing track is seeked, and its cache position
            // is reset as well. Any other track only has its cache position reset, which needs the
            // cache service. The list is redrawn only when one of these happened.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean flag2;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(j))
                    {
                        audioService.update();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUriAt(j), 0);
                        }
                        flag2 = true;
                    } else
                    if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUriAt(j), 0);
                        flag2 = true;
                    } else
                    {
                        flag2 = false;
                    }
                    if(flag2)
                    {
                        BaseAdapter baseadapter = (BaseAdapter)getListAdapter();
                        if(baseadapter != null)
                        {
                            baseadapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if(playlist != null)
                {
                    AudioItem audioitem1 = playlist.getItem(j);
                    if(audioitem1 != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCache(audioitem1.getUri());
                        } else
                        {
                            Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", audioitem1.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
            flag3 = true;
        }
        else
        {
            flag3 = super.onContextItemSelected(menuitem);
        }
        return flag3;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.audio_list);

        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls); // Layout file 'music_controls' will be inserted into the xml here.
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();

            if(view == null)
            {
                viewstub.setVisibility(8);
            }
            else
            {
                TextView textview = (TextView)view.findViewById(R.id.track_title);
                if(textview != null)
                try
                {
                    textview.setTextColor(ColorParser.parse("#bebebe"));
                }
                catch(IllegalArgumentException illegalargumentexception)
                {
                    // Keep the default color.
                }
            }
        }
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
        if(imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        ImageButton imagebutton1 = (ImageButton)findViewById(R.id.next);
        if(imagebutton1 != null)
        {
            imagebutton1.setOnClickListener(this);
        }
        View view1 = findViewById(R.id.indicator_shuffle_box);
        if(view1 != null)
        {
            view1.setOnClickListener(this);
        }
        View view2 = findViewById(R.id.indicator_repeat_box);
        if(view2 != null)
        {
            view2.setOnClickListener(this);
        }
        // -1 means no theme has been resolved yet.
        if(themeIndex == -1)
        {
            themeIndex = ActivityHelper.getThemeId(this);
        }
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null)
        {
            ActivityHelper.setupActionBar(actionbar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActivityHelper.applyTheme(this, actionbar, themeIndex);
        }
        ListView listview = getListView();
        registerForContextMenu(listview);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68026_background_image);
        }
        boolean flag;
        if(bundle != null)
        {
            boolean flag1 = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            String s = (new StringBuilder()).append("got mLastBad7Html: ").append(lastBadHtml).toString();
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // flag is true when a fetch was pending or the info dialog was showing. The chained
            // assignment above sets showingTrackInfo and flag1 together.
            flag = pendingItem != null ? true : flag1;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitleText(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        needsListRefresh = false;
        // While the manager service is still loading or expanding, no second request is started.
        // Its broadcast then delivers the playlist to the receiver registered in onStart.
        if(!Audio68026_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio68026_track_types, R.array.Audio68026_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long l1;
                if(!showingTrackInfo && !flag)
                {
                    // 86,400,000 ms = 24 × 60 × 60 × 1000, i.e. 24 hours, on a fresh start. It is
                    // 0 when the info dialog was showing or a fetch was pending before recreation.
                    l1 = 86400000L;
                } else
                {
                    l1 = 0L;
                }
                loadPlaylistFromFile(l1);
            } else
            {
                playlist = (new PlaylistBuilder(this)).setName("Audio68026/playlist_487197_499528_68026").setResources(this, R.array.Audio68026_track_files, R.array.Audio68026_track_titles, R.array.Audio68026_track_descriptions, R.array.Audio68026_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                bindPlaylistAdapter(listview);
            }
        } else
        {
            // Without a saved state the expandable flag is computed again. With one, it was
            // already restored from the bundle above.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio68026_track_types, R.array.Audio68026_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio68026_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this screen
        // is in front.
        setVolumeControlStream(3);
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, linearlayout);
        WindowHelper.apply(this);
        WindowManager windowmanager = (WindowManager)getSystemService("window");
        Display display = windowmanager.getDefaultDisplay();
        if(display != null)
        {
            // This stays -1 until a display is found.
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
        // The row position plus listOffset must be a valid playlist index, or the menu stays
        // empty.
        int i = adaptercontextmenuinfo.position + listOffset;
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.getTitle());
                // The item id is the row position, not the playlist index. onContextItemSelected
                // adds listOffset back.
                contextmenu.add(6, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if(ringtoneEnabled && isPhoneAvailable())
            {
                contextmenu.add(1, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                contextmenu.add(2, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                contextmenu.add(3, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                contextmenu.add(4, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered only for a cacheable track that is not live.
            if(audioitem != null && audioitem.isCacheable() && !audioitem.getType().isLiveStream())
            {
                if(isTrackCached(audioitem.getUri()))
                {
                    contextmenu.add(18, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_reset_position);
                    contextmenu.add(19, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_delete_from_cache);
                } else
                if(cacheService != null && cacheService.getStatus(audioitem.getUri()) == CacheState.DOWNLOADING)
                {
                    contextmenu.add(13, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_cancel_download);
                } else
                {
                    contextmenu.add(11, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_download_and_play);
                    contextmenu.add(12, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        // Dialog ids: 0 is the about box, 2 the track info, and 3 the progress shown while info is
        // fetched. Id 3 is opened by context group 6, and the fetch itself starts in
        // onPrepareDialog.
        switch(i)
        {
        case 0:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;

        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogOkListener(this)).setOnCancelListener(new DialogCancelListener2(this));
            dialog = builder.create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new LoadCancelListener2(this));
            dialog = progressdialog;
            break;

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    /** Inflate the menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                ShareActionProvider shareactionprovider = (ShareActionProvider)menuitem.getActionProvider();
                if(shareactionprovider != null)
                {
                    shareactionprovider.setShareHistoryFileName("share_history.xml");
                    // The intent reflects the playback state at the moment the menu is created.
                    Intent intent = createShareIntent();
                    shareactionprovider.setShareIntent(intent);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        menuinflater.inflate(R.menu.default_options_menu, menu);
        if(needRefreshAction)
        {
            // Kept so that showRefreshProgress can put the spinner on it later. A spinner
            // requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress)
            {
                showRefreshProgress();
            }
        } else
        {
            // Nulled so that showRefreshProgress only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if(backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listview, View view, int i, long l)
    {
        int j = listOffset + i;
        // Negative indexes are ignored, but the superclass is still called.
        if(j >= 0)
        {
            playTrackAt(j);
        }
        super.onListItemClick(listview, view, i, l);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch(menuitem.getItemId())
        {
        case R.id.stop:
            if(this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            flag = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first. The list is rebound after expansion and restores
            // its position from these preferences.
            saveListPosition();
            expandPlaylist();
            flag = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            flag = true;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            flag = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            flag = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.goto_current_track:
            // Scrolls to the track that the service plays from this playlist; otherwise the toast
            // tells there is none.
            if(playlist != null)
            {
                AudioService service = this.audioService;
                if(service != null && service.hasCurrentTrack() && isPlayingPlaylist())
                {
                    getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, 1).show();
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        // Shuffle items return false, so the helper and the superclass still see them. Items that
        // return true stop here.
        return flag || ActivityHelper.handleOptionsItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textview4 != null)
                {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textview4.setText(trackInfoTitle);
                    } else
                    {
                        textview4.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section's heading, divider and text show only when its text is non-empty. 0
                // is View.VISIBLE and 8 is View.GONE.
                View view1 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview5 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view1 != null)
                    {
                        view1.setVisibility(0);
                    }
                    if(view2 != null)
                    {
                        view2.setVisibility(0);
                    }
                    if(textview5 != null)
                    {
                        textview5.setText(trackInfoArtist);
                        textview5.setVisibility(0);
                    }
                } else
                {
                    if(view1 != null)
                    {
                        view1.setVisibility(8);
                    }
                    if(view2 != null)
                    {
                        view2.setVisibility(8);
                    }
                    if(textview5 != null)
                    {
                        textview5.setVisibility(8);
                    }
                }
                View view3 = trackInfoView.findViewById(R.id.album_heading);
                View view4 = trackInfoView.findViewById(R.id.album_line);
                TextView textview6 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view3 != null)
                    {
                        view3.setVisibility(0);
                    }
                    if(view4 != null)
                    {
                        view4.setVisibility(0);
                    }
                    if(textview6 != null)
                    {
                        textview6.setText(trackInfoAlbum);
                        textview6.setVisibility(0);
                    }
                } else
                {
                    if(view3 != null)
                    {
                        view3.setVisibility(8);
                    }
                    if(view4 != null)
                    {
                        view4.setVisibility(8);
                    }
                    if(textview6 != null)
                    {
                        textview6.setVisibility(8);
                    }
                }
                View view5 = trackInfoView.findViewById(R.id.year_heading);
                View view6 = trackInfoView.findViewById(R.id.year_line);
                TextView textview7 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view5 != null)
                    {
                        view5.setVisibility(0);
                    }
                    if(view6 != null)
                    {
                        view6.setVisibility(0);
                    }
                    if(textview7 != null)
                    {
                        textview7.setText(trackInfoYear);
                        textview7.setVisibility(0);
                    }
                } else
                {
                    if(view5 != null)
                    {
                        view5.setVisibility(8);
                    }
                    if(view6 != null)
                    {
                        view6.setVisibility(8);
                    }
                    if(textview7 != null)
                    {
                        textview7.setVisibility(8);
                    }
                }
                View view7 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view8 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview8 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view7 != null)
                    {
                        view7.setVisibility(0);
                    }
                    if(view8 != null)
                    {
                        view8.setVisibility(0);
                    }
                    if(textview8 != null)
                    {
                        textview8.setText(trackInfoShoutcast);
                        textview8.setVisibility(0);
                    }
                } else
                {
                    if(view7 != null)
                    {
                        view7.setVisibility(8);
                    }
                    if(view8 != null)
                    {
                        view8.setVisibility(8);
                    }
                    if(textview8 != null)
                    {
                        textview8.setVisibility(8);
                    }
                }
                View view9 = trackInfoView.findViewById(R.id.description_heading);
                View view10 = trackInfoView.findViewById(R.id.description_line);
                TextView textview9 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view9 != null)
                    {
                        view9.setVisibility(0);
                    }
                    if(view10 != null)
                    {
                        view10.setVisibility(0);
                    }
                    if(textview9 != null)
                    {
                        textview9.setText(trackInfoDescription);
                        textview9.setVisibility(0);
                        ScrollView scrollview1 = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview1 != null)
                        {
                            // Posted so it runs after this pass has set the description text. No
                            // scroll is queued when the description is empty.
                            scrollview1.post(new ScrollToPositionRunnable5(this, scrollview1));
                        }
                    }
                } else
                {
                    if(view9 != null)
                    {
                        view9.setVisibility(8);
                    }
                    if(view10 != null)
                    {
                        view10.setVisibility(8);
                    }
                    if(textview9 != null)
                    {
                        textview9.setVisibility(8);
                    }
                }
            }
        }
        else
        if(i == 3)
        {
            AudioItem audioitem1 = pendingItem;
            if(audioitem1 != null)
            {
                if(audioitem1.getType().isLiveStream())
                {
                    // A URI equal to lastBadHtml is not fetched again. A null URI also counts as
                    // not new.
                    if(isNewTrackInfo(audioitem1.getUri()))
                    {
                        pendingItem = audioitem1;
                        TrackLoadListener2 loadListener = new TrackLoadListener2(this, audioitem1);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(loadListener);
                        infoTask = fetchTask;
                        String as[] = new String[1];
                        as[0] = audioitem1.getUri();
                        fetchTask.execute(as);
                    } else
                    {
                        // Empty metadata fills the dialog from the item alone.
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(audioitem1, metadata);
                    }
                } else
                {
                    pendingItem = audioitem1;
                    TrackInfoListener infoListener = new TrackInfoListener(this, audioitem1);
                    // Asset items are read through a file descriptor from the APK's assets. Other
                    // items go to FileInfoTask by URI.
                    if(audioitem1.isAsset())
                    {
                        MetadataLoadTask loadTask = new MetadataLoadTask(infoListener);
                        infoTask = loadTask;
                        try
                        {
                            String s1 = audioitem1.getUri();
                            String s2 = playlist != null ? playlist.getFolder() : null;
                            String s3;
                            // The asset path is the folder joined with the URI. Example: folder
                            // "music" and URI "a.mp3" give "music/a.mp3". A null or empty folder
                            // uses the URI as it is.
                            if(s2 != null && !"".equals(s2))
                            {
                                s3 = (new StringBuilder()).append(s2).append("/").append(s1).toString();
                            } else
                            {
                                s3 = s1;
                            }
                            AssetFileDescriptor assetfiledescriptor = getAssets().openFd(s3);
                            loadTask.execute(new AssetFileDescriptor[] {
                                assetfiledescriptor
                            });
                        }
                        catch(IOException ioexception)
                        {
                            // If the asset can't be opened, the pending state is cleared and
                            // ShowTrackInfoRunnable2 is posted with the item.
                            ioexception.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(mainHandler != null)
                            {
                                mainHandler.post(new ShowTrackInfoRunnable2(this, audioitem1));
                            }
                        }
                    } else
                    {
                        FileInfoTask fileTask = new FileInfoTask(infoListener);
                        infoTask = fileTask;
                        String as1[] = new String[1];
                        as1[0] = audioitem1.getUri();
                        fileTask.execute(as1);
                    }
                }
            } else
            if(mainHandler != null)
            {
                // With no pending item, TrackInfoErrorRunnable5 is posted instead of starting a
                // task.
                mainHandler.post(new TrackInfoErrorRunnable5(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int i;
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                if(getPlaylistMode() == PlayOrder.SEQUENTIAL)
                {
                    i = R.id.shuffle_mode_off;
                } else
                {
                    i = R.id.shuffle_mode_on;
                }
                MenuItem menuitem3 = submenu.findItem(i);
                if(menuitem3 != null)
                {
                    menuitem3.setChecked(true);
                }
            }
        }
        MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
        if(menuitem1 != null)
        {
            SubMenu submenu1 = menuitem1.getSubMenu();
            if(submenu1 != null)
            {
                RepeatMode repeatmode = getRepeatMode();
                switch(repeatmode)
                {
                case OFF:
                    i = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    i = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    i = R.id.repeat_mode_all;
                    break;

                default:
                    i = R.id.repeat_mode_off;
                    break;
                }
                MenuItem menuitem2 = submenu1.findItem(i);
                if(menuitem2 != null)
                {
                    menuitem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            LifecycleHelper.onRestart();
            // The status left by the manager decides the catch-up. After an expansion the playlist
            // is expanded again; after a save it is reloaded from the file with the 24-hour limit.
            PlaylistStatus status = Audio68026_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(listState != null)
        {
            // The state is applied once and then cleared, so later resumes keep the user's scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        // This is stored only while a fetch is pending. onCreate treats its presence like a
        // showing dialog.
        if(pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is showing. onCreate reads 0 when
        // it is absent.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
        streamType = PodcastPreferences.getPlayerType(this);
        // Two flags guard against a second bind: serviceBound once connected, and serviceStarting
        // while a bind from here or from playTrackAt is pending.
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
        }
        // The cache service is bound until onStop, and loads this screen's cache.
        if(!bindingPending)
        {
            cacheBindPending = true;
            bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this, AudioCacheService.class), playerConnection, 1);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentfilter1);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver(this);
            if(playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentfilter2);
            }
        }
        if(cacheServiceReceiver == null)
        {
            IntentFilter intentfilter3 = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter3.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
            intentfilter3.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
            intentfilter3.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            cacheServiceReceiver.activity = this;
            registerReceiver(cacheServiceReceiver, intentfilter3);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable)
        {
            // The save is skipped while the manager is already saving or expanding, since an
            // expansion was started with SAVE_AFTER_EXPANDING.
            if(!Audio68026_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Both flags are reset so that the next onStart binds again.
        if(serviceBound || serviceStarting)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(bindingPending || cacheBindPending)
        {
            unbindService(playerConnection);
            bindingPending = false;
            cacheBindPending = false;
        }
        // Receivers live only from onStart to onStop. Broadcasts sent while stopped are missed,
        // and onRestart catches up by reading the manager's status.
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(cacheServiceReceiver != null)
        {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

    /**
     * Receives the cache's state changes and loads, and has the activity redraw and sync its list.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        Audio68026 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
            if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && activity.playlist != null)
            {
                int index = activity.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
                if (index >= 0)
                {
                    activity.playTrackAt(index);
                }
            }
            activity.syncCacheStates();
        }
    }

    /**
     * Handles the playback service's state, text, position, track and error broadcasts for the
     * activity.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver
    {

        final Audio68026 activity;

        public AudioServiceReceiver(Audio68026 audio)
        {
            activity = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();

            // Nothing happens if the playlist on display is not the one that the service holds.
            if(activity.isPlayingPlaylist())
            {
                if("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(s))
                {
                    String s1 = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
                    intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                    // Preparing and Playing show pause, Stopped and Paused show play. Only Paused
                    // starts the time blink.
                    switch(PlayerState.valueOf(s1))
                    {
                    case Preparing:
                        if(activity.audioService != null)
                        {
                            activity.setTrackTitleText(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        if(activity.seekBar != null)
                        {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        break;

                    // The title is cleared unless it already shows the no_track text.
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;

                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;

                    default:
                        break;
                    }
                    // The list is redrawn after every state change so the row markers follow the
                    // player.
                    BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                    if(baseadapter != null)
                    {
                        baseadapter.notifyDataSetChanged();
                    }
                } else
                if("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(s))
                {
                    if(activity.seekBar != null)
                    {
                        int j = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(j);
                        activity.setCurrentTimeText(TimeFormatter.format(j));
                    }
                } else
                if("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
                {
                    String s2 = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the player is
                    // stopped, unless the title already reads no_track.
                    if(s2 == null || s2.length() == 0)
                    {
                        s2 = activity.getString(R.string.no_track);
                    } else
                    if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        s2 = "";
                    }
                    activity.setTrackTitleText(s2);
                } else
                if(!"com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(s) && "com.BelvaRix.Aghani.broadcast.ERROR".equals(s))
                {
                    // TRACK_CHANGED needs no action here; only ERROR sets its message as the
                    // title.
                    String s3 = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
                    if(s3 != null)
                    {
                        activity.setTrackTitleText(s3);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's load, expand and error results to the activity, and passes the
     * playlist on to the service when it may.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver
    {

        final Audio68026 activity;

        public PlaylistManagerReceiver(Audio68026 audio68026)
        {
            activity = audio68026;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean proceed = true;
            String s = intent.getAction();

            if("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                // Only hand the playlist to the service when it has none of its own or already plays this one.
                if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                {
                    proceed = false;
                }
                // proceed was decided against the playlist shown before this broadcast.
                // activity.playlist is replaced only below, so moving that check after the
                // assignment would compare the newly loaded list instead.
                RepeatMode repeatmode = activity.getRepeatMode();
                PlayOrder playorder = activity.getPlaylistMode();
                Playlist playlist = Audio68026_PlaylistManager.getPlaylist();

                if(playlist != null)
                {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatmode);
                    activity.playlist.setPlayOrder(playorder);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.bindPlaylistAdapter(activity.getListView());
                    activity.updateModeIndicators();
                    // After a load the playlist is written back through the manager.
                    activity.savePlaylist();
                    // proceed is true only with a non-null audioService, because a null service
                    // sets it false above, so the service calls here can't meet a null.
                    if(proceed)
                    {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.update();
                    }
                    activity.updateSeekBar();
                    // A paused player gets the blinking time again after the rebind.
                    if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                    {
                        activity.startTimeBlink();
                    }
                }
            } else
            if("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // With no usable saved file, the playlist is built from the resource arrays
                // instead.
                activity.expandPlaylist();
            } else
            if("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                {
                    proceed = false;
                }

                // As with PLAYLIST_LOADED, proceed was decided against the old playlist before the
                // field is replaced. Unlike loading, no save follows here, because the expansion
                // request already asked for SAVE_AFTER_EXPANDING.
                RepeatMode repeatmode = activity.getRepeatMode();
                PlayOrder playorder = activity.getPlaylistMode();
                Playlist playlist = Audio68026_PlaylistManager.getPlaylist();
                if(playlist != null)
                {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatmode);
                    activity.playlist.setPlayOrder(playorder);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.bindPlaylistAdapter(activity.getListView());
                    activity.updateModeIndicators();
                    if(proceed)
                    {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.update();
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                activity.hideRefreshProgress();
            } else
            if(!"com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s2 = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
                if(s2 != null)
                {
                    // Only ERROR_EXPANDING stops the spinner; other statuses leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(s2);
                    switch(status)
                    {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts without acting on them.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver
    {

        final Audio68026 activity;

        public SetRingtoneReceiver(Audio68026 audio68026)
        {
            activity = audio68026;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Neither the success nor the error broadcast needs handling here.
            String s = intent.getAction();
            if(!"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(s))
            {
                "com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(s);
            }
        }
    }
}
