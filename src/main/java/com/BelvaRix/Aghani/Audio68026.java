/*
 * Runs a list screen for a playlist of audio tracks: it drives a bound playback service and a
 * bound cache service, and lets the user play, download, share or set tracks as ringtone,
 * notification or alarm sounds. The playlist is built straight from resource arrays, or, when
 * expandable, comes from a playlist manager service that loads a saved JSON file or expands those
 * arrays and answers by broadcast, handing the result over through a static holder on the manager
 * class. Four broadcast receivers, registered in onStart and removed in onStop, keep the controls,
 * seek bar, list rows and cache marks in step with the services. Shuffle and repeat modes are kept
 * in a named preferences file and pushed to both the activity's playlist and the service's. Track
 * info goes through a progress dialog that starts a background task, and ends in an info dialog
 * filled from fields that survive recreation.
 */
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio68026 extends SherlockListActivity
    implements android.view.View.OnClickListener
{

    static boolean loggingEnabled = true;
    /**
     * Shared by every instance; onCreate asks it whether the action bar's home button should act
     * as up for the "classic" style.
     */
    private static HomeUpHelper themeHelper = new HomeUpHelper();
    /**
     * Non-null only between onStart and onStop; onStart registers a receiver only when its field
     * is null, and onStop unregisters and clears it, so a receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The latest background run that brings the list's cache marks in line with the player;
     * syncCacheStates cancels it before starting another, and onStop cancels it too.
     */
    private CacheSyncTaskAlt2 cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text, saved as TrackInfoScrollY so a recreated dialog
     * can return to the same place.
     */
    int trackInfoScrollY;
    /**
     * Title block of the track info dialog; with stream metadata it is the item title, a blank
     * line, then the stream's own title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; set by the track info menu entry before showDialog(3),
     * saved as GettingTrackInfo, and cleared when the info is shown or the fetch fails.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so onDestroy can cancel it; which task class it holds depends
     * on the item's kind.
     */
    InfoTask infoTask;
    /**
     * Written from outside the main thread in some path, hence volatile; isNewTrackInfo compares a
     * stream's URI against it, and it is saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; when true, bindPlaylistAdapter may start the first track once and
     * then clears it.
     */
    boolean needsListRefresh;
    private boolean retainingConfig;
    /**
     * List scroll state taken in onSaveInstanceState and restored in onResume, after which it is
     * dropped.
     */
    private Parcelable listState;
    /**
     * The action bar refresh item, or null when the menu has not been built yet or has no refresh
     * action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the refresh item existed, so
     * onCreateOptionsMenu can show it later; saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to show; saved with the instance and checked
     * before filling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Offset added to list positions to get playlist indexes, and taken away again when scrolling
     * to a track.
     */
    private int listOffset;
    Playlist playlist;
    CacheStore cacheStore;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text put in the track title view, kept so the title survives recreation and so Stopped
     * handling can tell whether it already shows the no_track text.
     */
    String statusText;
    AudioService audioService;    // The bound playback service.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheBindPending together tell onStop whether cacheConnection needs
     * unbinding; onStart sets the pending flag right before bindService.
     */
    boolean cacheBound;
    boolean cacheBindPending;
    AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityHelper once, and it picks the
     * theme and the app title used in share text.
     */
    int themeIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so a new message replaces the shown one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * serviceStarting is set before any bindService call for audioConnection, so onStart does not
     * bind twice and onStop still unbinds a connection that has not called back yet.
     */
    boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These switches gate both the context menu entries offered and the handling of the matching
     * selections.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action provider is set up or the share item is removed from the
     * options menu.
     */
    private boolean shareActionEnabled = true;
    boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation taken at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one playlist item, used by the share context entry and by
     * createShareIntent when the service is not prepared.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Title followed by any of artist, album and year in parentheses;
        // remote items also get their URI. Without a title the URI is used.
        String itemText = "";
        if(item != null)
        {
            String text = item.getTitle();

            if(text != null && text.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts inside are joined by ", ".
                if(hasArtist || hasAlbum || hasYear)
                {
                    // Example: title Song, artist Ann, no album, year 1999 gives "Song (Ann,
                    // 1999)"; title Song with only album Best gives "Song (Best)".
                    text = (new StringBuilder()).append(text).append(" (").toString();
                    if(hasArtist)
                    {
                        text = (new StringBuilder()).append(text).append(artist).toString();
                        if(hasAlbum)
                        {
                            text = (new StringBuilder()).append(text).append(", ").append(album).toString();
                        }
                        if(hasYear)
                        {
                            text = (new StringBuilder()).append(text).append(", ").append(year).toString();
                        }
                    }
                    else if(hasAlbum)
                    {
                        text = (new StringBuilder()).append(text).append(album).toString();
                        if(hasYear)
                        {
                            text = (new StringBuilder()).append(text).append(", ").append(year).toString();
                        }
                    }
                    else if(hasYear)
                    {
                        text = (new StringBuilder()).append(text).append(year).toString();
                    }
                    text = (new StringBuilder()).append(text).append(")").toString();
                }
                // A remote item also shows where it streams from, for example "Song (Ann)
                // http-URI" with one space before the URI.
                if(item.isRemote())
                {
                    if(text.length() > 0)
                    {
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(text).append(item.getUri()).toString();
                }
            } else
            {
                // Without a title the URI alone is used, and no second copy is appended for remote
                // items; null or empty URI gives an empty result.
                String uri = item.getUri();
                if(uri != null && uri.length() > 0)
                {
                    text = item.getUri();
                } else
                {
                    text = "";
                }
            }
            itemText = text;
        }

        // A non-empty result is wrapped in listening_to. A null item gives an empty string.
        return itemText.length() > 0 ? getString(R.string.listening_to, new Object[] {
            itemText
        }) : "";
    }

    /**
     * Checks storage, playlist, item and phone support in that order, showing a long toast for the
     * first one that fails, and otherwise hands the item to SetRingtoneService; type must be one
     * of the three RingtoneManager types or getRingtoneTypeName throws while building a toast.
     */
    private void setAsRingtoneOrSound(int index, int type)
    {
        // External storage must be mounted for any of the three types; otherwise the toast names
        // the requested sound kind.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index leaves item null, which ends in the
                // could-not-get-selected-item toast.
                if(playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if(item != null)
                {
                    // Live streams have no file to copy, so they are refused for every type.
                    if(item.getType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getRingtoneTypeName(type)
                        }), Toast.LENGTH_LONG).show();
                    }
                    else
                    if(isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The service gets the item, the playlist folder and the type; its outcome
                        // comes back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else
                    {
                        // Reached only for TYPE_RINGTONE on a device whose telephony reports no
                        // phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else    // No external storage.
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist; maxAge is in milliseconds, and
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAge)
    {
        Intent intent = new Intent("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.LOAD", null, this, Audio68026_PlaylistManager.class);
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68026_playlist.json");
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Attaches the current playlist to the list, creating the adapter the first time and swapping
     * its playlist afterwards, then restores the saved scroll position and refreshes cache marks.
     */
    final void bindPlaylistAdapter(ListView list)
    {
        if(list != null)
        {
            if(getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68026));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Return to the previous list position if available.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // listIndex and listTop come from saveListPosition; on a first run both default to 0,
            // the top of the list.
            if(preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Runs on every bind so rows show the cache's download states for the new playlist.
            syncCacheStates();
            // needsListRefresh is cleared here whatever happens, so the first track starts at most
            // once per request.
            if(needsListRefresh && playlist != null && audioService != null)
            {
                // Whether this is the playlist that the service holds.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Reads as idle, or active on another playlist; for example an active service
                // already on this playlist keeps its track and nothing restarts.
                if(audioService.isIdle() || audioService.isActive() && !samePlaylist)
                {
                    // Play the first track.
                    playTrackAt(0);
                }
                needsListRefresh = false;
            }
        }
    }

    /**
     * Fills the dialog fields for one item; item must be non-null, and metadata counts as present
     * only when it is not the shared empty instance.
     */
    final void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        if(metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // Example: item title Radio and stream title Live Set give "Radio", a blank line, then
            // "Live Set".
            if(metadata.getTitle().length() > 0)
            {
                trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(lineSeparator).append(lineSeparator).append(metadata.getTitle()).toString();
            } else
            {
                trackInfoTitle = item.getTitle();
            }
            // Stream block of five lines: status (0 gives the offline text, any other value
            // online), current and unique listeners, peak, maximum and bitrate, each separated by
            // the platform line separator.
            trackInfoShoutcast = (new StringBuilder()).append(metadata.getStatus() == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(metadata.getListeners()), Integer.valueOf(metadata.getUniqueListeners())
            })).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(metadata.getPeakListeners())
            })).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(metadata.getMaxListeners())
            })).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(metadata.getBitrate())
            })).toString();
        }
        else
        {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared. Only the title, the stream block and the
        // description come from here, and item must be non-null.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the fetch state first so a rotation after this point does not restart the fetch, then
     * posts the dialog work to mainHandler so it runs on the main thread whichever thread calls
     * this.
     */
    final void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if(mainHandler != null)
        {
            mainHandler.post(new LoadTrackRunnable2(this, item, metadata));
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing changes; with a service that holds no
        // playlist the new one is set without copying any state.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Must run before matches, which relies on it being called first.
                Playlist.prepareCompare();
                // When the service's playlist already matches the activity's one, the index search
                // is skipped and only the player state is copied below.
                if(!servicePlaylist.matches(playlist))
                {
                    // A service playing some other playlist is left alone: the method returns
                    // without giving it the new one.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only if the item at it is the one the service
                    // plays; otherwise the track is looked up in the new playlist, first by item
                    // and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            // Example: the service plays a track at index 4 of its list, and in
                            // the new list that track sits at 2, so 2 becomes current; if no match
                            // is found the index stays -1 and is not applied.
                            index = newPlaylist.indexOfItem(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's play state over so rows and controls of the new playlist
                // reflect what the service is doing.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // The service then works from the new playlist object, and update lets it act on the
            // change.
            audioService.setPlaylist(newPlaylist);
            audioService.update();
        }
    }

    /**
     * SEQUENTIAL and any unknown order show the off icon; only SHUFFLE shows the on icon.
     */
    private void updateShuffleIndicator(PlayOrder playOrder)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(indicator != null)
        {
            switch(playOrder)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;

            case SHUFFLE:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the order to the activity's playlist and the service's, updates the icon, stores the
     * choice under PLAYLIST_MODE and toasts message when it is non-empty.
     */
    private void setPlaylistMode(PlayOrder playOrder, String message)
    {
        if(playlist != null)
        {
            playlist.setPlayOrder(playOrder);
            if(playOrder == PlayOrder.SHUFFLE)
            {
                // Turning shuffle on reshuffles right away, so each switch to SHUFFLE gives a new
                // order.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.setPlayOrder(playOrder);
            if(playOrder == PlayOrder.SHUFFLE)
            {
                // When both references are the same object it was already shuffled above;
                // shuffling again would only reorder it a second time.
                boolean sameInstance = false;
                if(playlist != null)
                {
                    sameInstance = servicePlaylist.isSameInstance(playlist);
                }
                if(!sameInstance)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playOrder);
        // Mode preferences live in a named file shared under this key, not in the activity's own
        // getPreferences file that holds the list position.
        SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes synchronously, so getPlaylistMode reads the new value at once.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Each mode has its own icon; an unknown mode falls back to the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            switch(repeatMode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Both icons are driven from the stored preferences, not from the playlist objects.
     */
    final void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the mode on the service and on the activity's playlist, updates the icon, stores it
     * under REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Button views are looked up lazily and cached; onStop does not clear them, unlike the title
     * and seek bar.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while this activity's own playlist is playing; in every other case play
        // shows. Exactly one of the two is visible.
        boolean showPause = playing && isPlayingPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * URI; null or empty URIs and an unbound cache give false.
     */
    final boolean isTrackCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    // Redraws the list with the cache's states and starts bringing them in line with the player;
    // a sync still running is replaced.
    final void syncCacheStates()
    {
        // The adapter redraw shows current marks at once, before the background sync completes.
        BaseAdapter adapter = (BaseAdapter)getListAdapter();
        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        if(cacheSyncTask != null)
        {
            // cancel(true) may interrupt the old run, so only one sync is active and an older
            // result cannot arrive after a newer request.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTaskAlt2();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute(new Object[0]);
    }

    /**
     * A null URI counts as not new; a URI equal to lastBadHtml also returns false, and
     * onPrepareDialog then shows the stream info without metadata instead of fetching.
     */
    private boolean isNewTrackInfo(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Makes index current, hands the playlist to the service and asks it to play that index; the
     * list adapter must already be set, since the item is read from it.
     */
    private void playTrackAt(int index)
    {
        // Tell the Playlist to switch to the new track.
        if(playlist != null)
        {
            // The playlist's current index is set even when no service is bound yet, so the row
            // shows the choice.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if(item != null && audioService != null)
        {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to this
            // list's order.
            audioService.setPlaylist(playlist);
            audioService.update();
            // Auto resume is turned off for an explicit play request.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes updateSeekBar rewrite the title from the service's
            // now-playing text on its next run.
            trackTitleView = null;
            // When not yet bound, binding is started and serviceStarting keeps onStart from
            // binding a second time; the seek bar then updates once the service is connected.
            if(!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            // Example: two quick messages show the second text in the same toast rather than two
            // toasts in a row.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException naming it.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            // Any other type throws, including when building the
            // error toasts.
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
        }
        return name;
    }

    /**
     * Like the other view setters here, the view is looked up on first use and cached; a missing
     * view makes the call do nothing.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    final void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds an empty playlist with this screen's name, saved modes and owner, places it in the
     * manager's static holder, and asks the manager to fill it from the four resource arrays and
     * save it; the result comes back as PLAYLIST_EXPANDED.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68026_PlaylistManager.class);
        // No resources are given here; the arrays go to the manager in the intent extras below
        // instead.
        Playlist newPlaylist = (new PlaylistBuilder(this)).setName("Audio68026/playlist_487197_499528_68026").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if(newPlaylist != null)
        {
            // The manager reads the playlist from this static holder, so it must be set before
            // startService.
            Audio68026_PlaylistManager.setPlaylist(newPlaylist);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68026_track_files);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68026_track_titles);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68026_track_descriptions);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68026_track_types);
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68026_playlist.json");
            // After expanding, the manager also writes the playlist to the same JSON file that
            // loadPlaylistFromFile reads.
            intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
            // PlaylistManagerReceiver.
            showRefreshProgress();
        } else
        {
            // If the builder returns null the existing playlist, if any, is bound again so the
            // list still shows.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindPlaylistAdapter(getListView());
        }
    }

    /**
     * Records the text in statusText before updating the view, so it is saved even when the view
     * is not found.
     */
    final void setTrackTitleText(String text)
    {
        statusText = text;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The stored preference wins; the playlist and then the service are asked only when no value
     * was found, and OFF is the last fallback.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);

        if(preferences != null)
        {
            // valueOf never returns null and throws IllegalArgumentException for a stored name
            // that is not a RepeatMode, so the fallback below runs only when preferences is null.
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.getRepeatMode();
            } else
            if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL; a
     * non-null preferences file always decides.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder playOrder = null;
        SharedPreferences preferences = getSharedPreferences("com.BelvaRix.Aghani.AudioActivity", MODE_PRIVATE);

        if(preferences != null)
        {
            playOrder = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        } else
        {
            playOrder = null;
        }
        if(playOrder == null)
        {
            if(playlist != null)
            {
                playOrder = playlist.getPlayOrder();
            } else
            if(audioService != null)
            {
                playOrder = audioService.getPlayOrder();
            } else
            {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the first visible row and its pixel offset so bindPlaylistAdapter can restore the
     * exact scroll, along with the playlist's state and current track.
     */
    private void saveListPosition()
    {
        int listTop = 0;
        int listIndex = getListView().getFirstVisiblePosition();
        // The first child is the first visible row; its top is negative when that row is partly
        // scrolled off, and an empty list gives 0.
        View view = getListView().getChildAt(0);
        if(view == null)
        {
            listTop = 0;
        } else
        {
            listTop = view.getTop();
        }
        // getPreferences is private to this activity, separate from the named file used for modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is bound and holds this same playlist; most controls and all
     * service broadcasts depend on it.
     */
    final boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE makes the device count as phoneless.
     */
    private boolean isPhoneAvailable()
    {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device still counts as having a phone.
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            available = false;
        }
        return available;
    }

    /**
     * Builds a plain-text send intent, preferring what the prepared service says it is playing,
     * then the activity's current item, then the app title.
     */
    private Intent createShareIntent()
    {
        String text = "";
        Intent intent;

        // The service's text is used whenever it is prepared, even when it plays a playlist other
        // than this one.
        if(audioService != null && audioService.isPrepared())
        {
            String nowPlaying = audioService.getNowPlayingText();
            // The no_track placeholder is treated as no text, so it is never shared.
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            {
                text = getString(R.string.listening_to, new Object[] {
                    nowPlaying
                });
            }
            // Remote tracks add their URI after one space, as in buildNowPlayingText.
            AudioItem item = audioService.getCurrentItem();
            if(item != null && item.isRemote())
            {
                if(text.length() > 0)
                {
                    text = (new StringBuilder()).append(text).append(" ").toString();
                }
                text = (new StringBuilder()).append(text).append(item.getUri()).toString();
            }
        } else
        if(playlist != null && playlist.getCurrentIndex() != -1)
        {
            // Only reached when the service is absent or not prepared and the playlist has a
            // current track.
            AudioItem currentItem = playlist.getCurrentItem();
            text = buildNowPlayingText(currentItem);
        }
        // Example: nothing playing and no current track gives the listening_to text built around
        // the app's title.
        if(text.length() == 0)
        {
            text = getString(R.string.listening_to, new Object[] {
                ActivityHelper.getAppTitle(this, themeIndex)
            });
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Shows the spinner now when the refresh item exists; otherwise refreshInProgress asks
     * onCreateOptionsMenu to show it once the item exists.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            // The action view replaces the refresh icon until hideRefreshProgress sets it back to
            // null.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu built later will not show a spinner.
     */
    final void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Does nothing unless both the ticker and the time view exist; after stopping, the current
     * time is left showing.
     */
    private void stopTimeBlink()
    {
        if(progressTicker != null && currentTimeView != null)
        {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    final void startTimeBlink()
    {
        if(progressTicker != null)
        {
            progressTicker.start();
        }
    }

    /**
     * Used when playback stops, so the bar and the current time read zero.
     */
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

    /**
     * Enables and fills the seek bar only when this playlist is the one playing, and keeps
     * refreshing it once a second while playback runs.
     */
    final void updateSeekBar()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            // For another playlist or no service the bar is disabled so dragging cannot seek
            // someone else's track.
            if(audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    // The bar's range is the track duration, so progress and position share the
                    // same unit.
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null)
                    {
                        // A null title view, cleared by playTrackAt and onStop, signals that the
                        // title must be set again from the service.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // -1 means no known position, shown as 0:00.
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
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
                // A new listener is attached on each call; the bar then reports user drags through
                // ProgressSeekListener3.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener3(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The bar stays disabled until a later call finds this playlist playing.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes through the manager's static holder, so it must be set before the SAVE
     * intent starts the manager.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.BelvaRix.Aghani.Audio68026.PlaylistManager.action.SAVE", null, this, Audio68026_PlaylistManager.class);
        intent.putExtra("com.BelvaRix.Aghani.PlaylistManager.extra.FILENAME", "Audio68026_playlist.json");
        Audio68026_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shared by every bind and unbind of the playback service; onStart, playTrackAt and onStop all
     * use this same object.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection3(this);

    /**
     * The same connection object must be used for the bind in onStart and the unbind in onStop.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection8(this);

    /**
     * Ticker that blinks the current time while paused; startTimeBlink and stopTimeBlink drive it.
     */
    LoadingIndicator progressTicker = new LoadingIndicator(new BlinkRunnable5(this));

    /**
     * Posted to the seek bar every second while playing.
     */
    Runnable progressRunnable = new ProgressUpdater2(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The helper sees the back press before the superclass finishes the activity.
     */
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
        // Each button acts only through startService intents using the action names the bound
        // service gives; with no service bound play, pause and stop do nothing.
        Intent intent;
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.update();
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current track, or index 0 when there is no playlist.
                    intent.putExtra("com.BelvaRix.Aghani.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else
            if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else
            if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else
            if(id == R.id.prev)
            {
                // When this playlist is playing, the service moves to the previous track;
                // otherwise only the selection in the list moves.
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    // The playlist moves its current index without starting playback, and the
                    // redraw shows the new current row.
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    // MANUAL tells the playlist the move was user-driven.
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(id == R.id.indicator_shuffle_box)
            {
                // Toggles between the two orders based on the stored mode, with a toast naming the
                // new state.
                if(getPlaylistMode() == PlayOrder.SEQUENTIAL)
                {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if(id == R.id.indicator_repeat_box)
            {
                // Each tap moves one step round OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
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

    /**
     * The menu item's id is the list position set in onCreateContextMenu and its group picks the
     * action; any group not listed goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        boolean handled;

        // An id of -1 is not one of the entries added here, so it goes straight to the superclass.
        int position = menuItem.getItemId();
        if(position != -1)
        {
            // Example: position 3 with listOffset 0 gives playlist index 3.
            int index = listOffset + position;
            // Groups 1 to 3 map to the ringtone, notification and alarm types.
            switch(menuItem.getGroupId())
            {
            // Each enabled flag is checked again here as well as when the menu is built.
            case 1:
                if(ringtoneEnabled)
                {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Sharing one item uses that item's text rather than what the service is playing.
            case 4:
                if(shareEnabled)
                {
                    Intent intent;
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if(item != null)
                        {
                            String text = buildNowPlayingText(item);
                            // An empty text, such as an item with neither title nor URI, falls
                            // back to the app title.
                            if(text.length() == 0)
                            {
                                text = getString(R.string.listening_to, new Object[] {
                                    ActivityHelper.getAppTitle(this, themeIndex)
                                });
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the fetch.
            case 6:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null)
                    {
                        item.getType().isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Download and play: a bound cache service is called directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY true starts it, and AudioCacheServiceReceiver plays the track
            // when the cache reports it.
            case 11:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null && item.isCacheable() && !item.getType().isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            // The last argument matches the AUTOPLAY extra of the intent path:
                            // true here, false for group 12.
                            cacheService.download(item.getUri(), false, true);
                        } else
                        {
                            Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;

            // Same as group 11 except nothing plays after the download.
            case 12:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null && item.isCacheable() && !item.getType().isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(item.getUri(), false, false);
                        } else
                        {
                            Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case 13:
                if(playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null)
                    {
                        cacheService.cancelDownload(item.getUri());
                    }
                }
                break;

            // Groups 14 and 15 both start playback of the chosen track.
            case 14:
                playTrackAt(index);
                break;

            case 15:
                playTrackAt(index);
                break;

            case 16:
                // Pause the selected track if it is the current one.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // update precedes the pause intent, and auto resume is turned off so the track
                    // stays paused.
                    audioService.update();
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the selected track if it is the current one.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.update();
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a cached track's saved position to zero, and seeks the player to 0 too when
            // it is the current track of the playing playlist.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean reset;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.update();
                        audioService.setAutoResume(false);
                        // Only the track now playing is seeked; other tracks just get their cached
                        // progress reset.
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUriAt(index), 0);
                        }
                        reset = true;
                    } else
                    if(cacheService != null)
                    {
                        // With no cache service nothing is reset, and the list is not redrawn.
                        cacheService.setProgress(playlist.getUriAt(index), 0);
                        reset = true;
                    } else
                    {
                        reset = false;
                    }
                    if(reset)
                    {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion uses the bound cache service when present, otherwise a DELETE intent.
            case 19:
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if(item != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteCache(item.getUri());
                        } else
                        {
                            Intent intent = new Intent("com.BelvaRix.Aghani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            // Returns at once, so handled is set to true only for the groups handled above.
            default:
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the views and controls, restores saved dialog and status state, then either starts
     * loading or expanding the playlist through the manager or builds it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The player controls come from a ViewStub inside this layout.
        setContentView(R.layout.audio_list);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls); // Layout file 'music_controls' will be inserted into the xml here.
            // NO_ID keeps the inflated controls under the ids of their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // inflate replaces the stub, so later lookups find the controls by their own ids.
            View controls = controlsStub.inflate();

            if(controls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
            else
            {
                TextView titleView = (TextView)controls.findViewById(R.id.track_title);
                if(titleView != null)
                try
                {
                    // A color string the parser rejects leaves the title in its layout color.
                    titleView.setTextColor(ColorParser.parse("#bebebe"));
                }
                catch(IllegalArgumentException e)
                {
                    // Keep the default color.
                }
            }
        }
        // The play and pause buttons are cached here for updatePlayPauseButtons; the other
        // controls are only wired to onClick.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if(shuffleBox != null)
        {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if(repeatBox != null)
        {
            repeatBox.setOnClickListener(this);
        }
        // Resolved once; a value already set is kept.
        if(themeIndex == -1)
        {
            themeIndex = ActivityHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            ActivityHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActivityHelper.applyTheme(this, actionBar, themeIndex);
        }
        ListView listView = getListView();
        // Long presses on rows open the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null)
        {
            // The background picture is released again in onDestroy.
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68026_background_image);
        }
        boolean restoringTrackInfo;
        // Saved keys mirror those written in onSaveInstanceState.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the URI that isNewTrackInfo compares against, stored under LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a fetch was pending or the info dialog was showing.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if(statusText != null)
            {
                setTrackTitleText(statusText);
            }
            // Restored so a spinner asked for before recreation appears when the menu is built
            // again.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        // Reset on every create, so no first-track autostart carries over from earlier.
        needsListRefresh = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if(!Audio68026_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists need the manager, so the list is filled only when its broadcast
            // arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio68026_track_types, R.array.Audio68026_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 hours; while track info is showing or being restored the age
                // passed is 0 instead.
                if(!showingTrackInfo && !restoringTrackInfo)
                {
                    maxAge = 86400000L;
                } else
                {
                    maxAge = 0L;
                }
                loadPlaylistFromFile(maxAge);
            } else
            {
                // A playlist that needs no expanding is built in place from the four resource
                // arrays, with the stored modes, and shown at once.
                playlist = (new PlaylistBuilder(this)).setName("Audio68026/playlist_487197_499528_68026").setResources(this, R.array.Audio68026_track_files, R.array.Audio68026_track_titles, R.array.Audio68026_track_descriptions, R.array.Audio68026_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                bindPlaylistAdapter(listView);
            }
        } else
        {
            // On recreation the saved flags are kept; only a fresh start works them out again.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio68026_track_types, R.array.Audio68026_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expansion, not for a plain load.
            if(Audio68026_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // The volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, contentLayout);
        WindowHelper.apply(this);
        // getDefaultDisplay is not null-checked here, only the display it returns.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
        {
            // Rotation values are the Surface rotation constants.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the row's entries by group id, which onContextItemSelected maps to actions; every
     * entry's id is the row's list position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Rows outside the playlist get no entries beyond those the superclass adds.
        int index = info.position + listOffset;
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the item exists; the sound and share entries are
                // added even without it.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without a phone, matching the check in
            // setAsRingtoneOrSound.
            if(ringtoneEnabled && isPhoneAvailable())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries are offered only for a cacheable track that is not live.
            if(item != null && item.isCacheable() && !item.getType().isLiveStream())
            {
                // A cached file offers reset and delete; an active download offers cancel;
                // anything else offers the two download choices.
                if(isTrackCached(item.getUri()))
                {
                    menu.add(18, info.position, 0, R.string.audio_context_menu_reset_position);
                    menu.add(19, info.position, 0, R.string.audio_context_menu_delete_from_cache);
                } else
                if(cacheService != null && cacheService.getStatus(item.getUri()) == CacheState.DOWNLOADING)
                {
                    menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                } else
                {
                    menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Dialog ids: 0 is the about box, 2 is the track info dialog and 3 is the progress dialog
     * shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case 0:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;

        case 2:
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
            // time the dialog shows.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogOkListener(this)).setOnCancelListener(new DialogCancelListener2(this));
            dialog = builder.create();
            break;

        // Cancelling this dialog goes to LoadCancelListener2, which is how the user abandons a
        // fetch.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new LoadCancelListener2(this));
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /** Inflate the menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The audio menu items come first, then the default items from a second menu file.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action on, the provider gets its history file and the share intent as of
        // now.
        if(shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if(shareProvider != null)
                {
                    // Share choices are remembered in this history file.
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent intent = createShareIntent();
                    shareProvider.setShareIntent(intent);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when needRefreshAction is set; otherwise it is removed and
        // the field cleared.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Shows a spinner asked for before the item existed.
            if(refreshInProgress)
            {
                showRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any info fetch and releases the background image and service reference once the
     * activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // cancel(true) may interrupt the task, and dropping the reference ends the fetch state.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Clearing both the image and background releases the large bitmap with the activity.
        if(backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Plays the tapped track; a negative index is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        int index = listOffset + position;
        if(index >= 0)
        {
            playTrackAt(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Handles playback, refresh, share and mode items; items not handled here pass to
     * ActivityHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
        case R.id.stop:
            if(this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;

        // The list position is saved before the expansion replaces the playlist, so
        // bindPlaylistAdapter can return to it.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;

        // Both shuffle items leave handled false, so after the mode changes the item still reaches
        // ActivityHelper and the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            handled = false;
            break;

        // The repeat items work only with a playlist; without one they fall through to the
        // helpers.
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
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
                    // The playlist index is turned back into a list position by removing
                    // listOffset.
                    getListView().setSelection(playlist.indexOf(service.getCurrentItem()) - listOffset);
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // Evaluated left to right, so the helper and superclass run only when this method did not
        // handle the item.
        return handled || ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Saving here means the list position survives both rotation and leaving the screen.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs before each showing of a dialog: id 2 fills the info view from the saved fields, id 3
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Any other id needs nothing beyond what the superclass does.
        if(id == 2)
        {
            // Filled only while the dialog should show and its view exists.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    } else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section's heading, divider and text show only when its text is non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is set only when a description is shown, since that
                        // is the section that can make the dialog scroll.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted to the scroll view's queue so it runs after this pass, once
                            // the new text is in place.
                            scrollView.post(new ScrollToPositionRunnable5(this, scrollView));
                        }
                    }
                } else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if(id == 3)
        {
            // With no pending item there is nothing to fetch, and an error runnable is posted
            // instead.
            AudioItem item = pendingItem;
            if(item != null)
            {
                // Three paths: live streams fetch stream metadata, assets are read from the APK,
                // anything else is read from its URI as a file.
                if(item.getType().isLiveStream())
                {
                    // Example: a stream whose URI equals lastBadHtml skips the fetch and shows its
                    // info with empty metadata.
                    if(isNewTrackInfo(item.getUri()))
                    {
                        pendingItem = item;
                        // The listener reports back for this item when the background fetch
                        // completes.
                        TrackLoadListener2 loadListener = new TrackLoadListener2(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(loadListener);
                        infoTask = fetchTask;
                        String uris[] = new String[1];
                        uris[0] = item.getUri();
                        fetchTask.execute(uris);
                    } else
                    {
                        // The shared empty instance makes setTrackInfo take its no-metadata
                        // branch.
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else
                {
                    pendingItem = item;
                    TrackInfoListener infoListener = new TrackInfoListener(this, item);
                    // Both asset and file tasks report to the same TrackInfoListener.
                    if(item.isAsset())
                    {
                        MetadataLoadTask loadTask = new MetadataLoadTask(infoListener);
                        infoTask = loadTask;
                        try
                        {
                            String uri = item.getUri();
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty; example: folder music and URI a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            String path;
                            if(folder != null && !"".equals(folder))
                            {
                                path = (new StringBuilder()).append(folder).append("/").append(uri).toString();
                            } else
                            {
                                path = uri;
                            }
                            // openFd fails with IOException for a missing asset, and for a
                            // compressed one as well.
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            loadTask.execute(new AssetFileDescriptor[] {
                                descriptor
                            });
                        }
                        catch(IOException e)
                        {
                            // On failure the fetch state is cleared and the info dialog is shown
                            // without file metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(mainHandler != null)
                            {
                                mainHandler.post(new ShowTrackInfoRunnable2(this, item));
                            }
                        }
                    } else
                    {
                        // Non-asset, non-stream items are read from their URI by FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(infoListener);
                        infoTask = fileTask;
                        String uris[] = new String[1];
                        uris[0] = item.getUri();
                        fileTask.execute(uris);
                    }
                }
            } else
            if(mainHandler != null)
            {
                mainHandler.post(new TrackInfoErrorRunnable5(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int checkedId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                // Any stored order other than SEQUENTIAL counts as shuffle on.
                if(getPlaylistMode() == PlayOrder.SEQUENTIAL)
                {
                    checkedId = R.id.shuffle_mode_off;
                } else
                {
                    checkedId = R.id.shuffle_mode_on;
                }
                MenuItem checkedShuffle = shuffleMenu.findItem(checkedId);
                if(checkedShuffle != null)
                {
                    checkedShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                // An unknown mode checks the off item, as the indicator does.
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedRepeat = repeatMenu.findItem(checkedId);
                if(checkedRepeat != null)
                {
                    checkedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When coming back to a stopped screen, an expandable playlist is refreshed according to what
     * the manager last recorded.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            LifecycleHelper.onRestart();
            // EXPANDED starts another expansion and SAVED reloads the file with a one-day maximum
            // age; any other status changes nothing.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The platform calls this only with a saved bundle; the list state is applied in onResume.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applied once and then dropped, so later resumes keep the user's own scroll.
        if(listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves list scroll, the info fetch and dialog state, refresh flags and the title text under
     * the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Kept in the field too, and restored in onResume if the activity is not recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Only a pending fetch is saved, so onCreate can tell whether one was under way.
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll value is refreshed only while the info dialog shows; otherwise the earlier
        // value is saved unchanged.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saves whether a spinner is still waiting for the refresh item.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, each once, then updates the seek bar;
     * onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActivityHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
        streamType = PodcastPreferences.getPlayerType(this);
        // Skipped when a bind is already made or pending, such as one started by playTrackAt.
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // Binding with the START action and player type 0; the service is created if needed
            // and reported through audioConnection.
            Intent intent = new Intent("com.BelvaRix.Aghani.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound until onStop, and loads this screen's cache.
        if(!cacheBound)
        {
            // Set before binding, so onStop unbinds even if the connection has not called back.
            cacheBindPending = true;
            bindService(new Intent("com.BelvaRix.Aghani.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The service broadcasts state, now-playing text, position, track changes and errors to
        // this receiver.
        if(audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.BelvaRix.Aghani.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.BelvaRix.Aghani.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.BelvaRix.Aghani.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The field is set here, so onStop's null check knows it was registered.
            audioServiceReceiver = new AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        // Receives the outcome of SetRingtoneService requests sent by setAsRingtoneOrSound.
        if(setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.BelvaRix.Aghani.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Receives load, expand, save and error results from this screen's playlist manager.
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if(playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Receives cache status changes, loads, finished downloads and tracks already in the
        // cache.
        if(cacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.BelvaRix.Aghani.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.BelvaRix.Aghani.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            // The receiver has no constructor argument, so its activity must be set before
            // registering or onReceive would use a null activity.
            cacheServiceReceiver.activity = this;
            registerReceiver(cacheServiceReceiver, cacheFilter);
        }
        // Shows current progress right away if the service is already connected and playing this
        // playlist.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, removes all
     * four receivers and clears cached views so the next onStart starts afresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Saved only when the manager is not already saving or expanding, so no second write
        // starts over one under way.
        if(playlistExpandable)
        {
            if(!Audio68026_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        // Cancelled so its result cannot touch the list while the screen is stopped.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Either flag means bindService was called for audioConnection, so it must be unbound;
        // both are cleared so onStart binds again.
        if(serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Same rule for the cache connection, using its bound and pending flags.
        if(cacheBound || cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }
        // Each receiver field is nulled after unregistering, which lets onStart register it again.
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
        // Clearing these makes the next updateSeekBar and title update look the views up again.
        trackTitleView = null;
        seekBar = null;
        // A spinner from a refresh still running is dropped; the pending flag is cleared with it.
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives the cache's state changes and loads, and has the activity redraw and sync its list.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        /**
         * Must be set before registration; onReceive uses it without a null check.
         */
        Audio68026 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // DOWNLOADED and ALREADY_IN_CACHE carry AUTOPLAY: a track asked to download and play plays.
            if (intent.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false) && activity.playlist != null)
            {
                // A FROM_URI not in the playlist gives a negative index and nothing plays.
                int index = activity.playlist.indexOfUri(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
                if (index >= 0)
                {
                    activity.playTrackAt(index);
                }
            }
            // Every cache broadcast redraws the list and restarts the cache sync, whether or not a
            // track started.
            activity.syncCacheStates();
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * The activity whose views and service reference this receiver updates.
         */
        final Audio68026 activity;

        public AudioServiceReceiver(Audio68026 activity)
        {
            this.activity = activity;
        }

        /**
         * Updates controls from the service's broadcasts, but only while this playlist is the one
         * the service holds.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Nothing happens if the playlist on display is not the one that the service holds.
            if(activity.isPlayingPlaylist())
            {
                // The STATE extra must be a PlayerState name, since valueOf maps it to the switch
                // below.
                if("com.BelvaRix.Aghani.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.BelvaRix.Aghani.extra.STATE");
                    intent.getIntExtra("com.BelvaRix.Aghani.extra.PLAYER_TYPE", 0);
                    switch(PlayerState.valueOf(state))
                    {
                    // Preparing shows the pause button, stops blinking and resets the shown
                    // position while the title takes the service's now-playing text.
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

                    // Stopped resets the bar, shows play and clears the title, unless the title
                    // already shows the no_track text.
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitleText("");
                        }
                        break;

                    // Playing goes through updateSeekBar, which sets the range and starts the
                    // one-second refresh.
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;

                    // Paused shows play and blinks the current time.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;

                    default:
                        break;
                    }
                    // Rows are redrawn after every state change so the current row shows the new
                    // state.
                    BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                if("com.BelvaRix.Aghani.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are skipped while the seek bar is not looked up, for
                    // example between onStop and the next updateSeekBar.
                    if(activity.seekBar != null)
                    {
                        int position = intent.getIntExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(position);
                        activity.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else
                if("com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text; while stopped, a title that is not
                    // already no_track is blanked instead.
                    if(text == null || text.length() == 0)
                    {
                        text = activity.getString(R.string.no_track);
                    } else
                    if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    activity.setTrackTitleText(text);
                } else
                if(!"com.BelvaRix.Aghani.broadcast.TRACK_CHANGED".equals(action) && "com.BelvaRix.Aghani.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; TRACK_CHANGED reaches no branch and
                    // changes nothing.
                    String message = intent.getStringExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE");
                    if(message != null)
                    {
                        activity.setTrackTitleText(message);
                    }
                }
            }
        }
    }

    public static class PlaylistManagerReceiver extends BroadcastReceiver
    {

        /**
         * Held for the receiver's life, from onStart to onStop.
         */
        final Audio68026 activity;

        public PlaylistManagerReceiver(Audio68026 activity)
        {
            this.activity = activity;
        }

        /**
         * Installs a loaded or expanded playlist, falls back to expanding when loading fails, and
         * stops the spinner on an expansion error.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // proceed decides whether the service is given the new playlist a second time at the
            // end.
            boolean proceed = true;
            String action = intent.getAction();

            // A loaded playlist comes from the manager's static holder, not from the intent.
            if("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service when it has none of its own or already plays this one.
                if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                {
                    proceed = false;
                }
                // Stored modes are reapplied because the file's playlist may carry older ones.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getPlaylistMode();
                Playlist playlist = Audio68026_PlaylistManager.getPlaylist();

                if(playlist != null)
                {
                    // activity.playlist is replaced before syncServicePlaylist, so that method
                    // compares the service against the new object.
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.bindPlaylistAdapter(activity.getListView());
                    activity.updateModeIndicators();
                    // The loaded playlist is written back to the file right after installing it.
                    activity.savePlaylist();
                    // proceed is false whenever audioService is null, which guards the calls
                    // below; it is also false when the service holds a different playlist.
                    if(proceed)
                    {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.update();
                    }
                    // Refreshes the bar against the new playlist; blinking restarts if the service
                    // is paused on it.
                    activity.updateSeekBar();
                    if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)
                    {
                        activity.startTimeBlink();
                    }
                }
            } else
            if("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed or outdated load falls back to expanding from the resource arrays.
                activity.expandPlaylist();
            } else
            if("com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for a loaded playlist: the service gets the new list only when it
                // holds none or already plays this one.
                if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                {
                    proceed = false;
                }

                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getPlaylistMode();
                Playlist playlist = Audio68026_PlaylistManager.getPlaylist();
                if(playlist != null)
                {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.bindPlaylistAdapter(activity.getListView());
                    activity.updateModeIndicators();
                    if(proceed)
                    {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.update();
                    }
                }
                // The spinner is hidden even if the holder returned no playlist.
                activity.hideRefreshProgress();
            } else
            if(!"com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.BelvaRix.Aghani.Audio68026.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING stops the spinner; other statuses and PLAYLIST_SAVED change
                // nothing.
                String statusName = intent.getStringExtra("com.BelvaRix.Aghani.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // The STATUS extra must be a PlaylistStatus name for valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public static class SetRingtoneReceiver extends BroadcastReceiver
    {

        /**
         * Kept so the receiver can reach the activity, though neither broadcast changes it.
         */
        final Audio68026 activity;

        public SetRingtoneReceiver(Audio68026 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Neither the success nor the error broadcast needs handling here.
            String action = intent.getAction();
            if(!"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
