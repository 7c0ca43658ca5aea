/*
 * Plays the tracks of a playlist, driven by the start actions it gets and by the methods that
 * bound screens call. A play request goes through play(index) and startTrack, which picks the data
 * source and calls prepareAsync; onPrepared starts playback, and onCompletion moves on to the next
 * track. Each state change goes through setState, which copies the state into the playlist, moves
 * the service in and out of the foreground and sends a broadcast. A request that names another
 * playlist and carries a load intent parks the service in waitingService. It waits there until
 * onPlaylistLoaded posts back to the service's handler.
 */
package com.ixlerel.dev364091.app614400;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The audio screens bind it and start it with
 * its actions; it tells them what it does through local broadcasts, and shows a notification that
 * reopens the screen while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies the state into playlist.playerState and sends its name() as EXTRA_STATE, so
     * receivers compare by name: renaming a constant changes what they get.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * The broadcast and extra names are built from this prefix and go out through
     * LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String PREFIX = "com.ixlerel.dev364091.app614400.";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** Sent when PAUSE_IF_PLAYING paused a track, with the paused item in EXTRA_AUDIO_ITEM. */
    public static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The service that waits for a playlist manager to load the list of a track to play. */
    private static volatile AudioService waitingService;

    /**
     * Taken from EXTRA_PLAYER_TYPE of each bind and start intent, keeping the last value when the
     * extra is absent, and sent with each state broadcast.
     */
    int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Kept after stop and after a failure; fail() reads its title, so fail may only run once
     * startTrack has set it.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set by setDataSource; isStreaming also requires a loaded player, so a stale true after
     * release is not reported.
     */
    private boolean streaming;
    /**
     * autoPlay, awaitedPlaylistId and awaitedTrackIndex together describe a play that waits for
     * its playlist; onPlaylistLoaded needs all three.
     */
    private boolean autoPlay;
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the service, so runnables posted from the playlist manager's thread run on the
     * thread that owns the player.
     */
    private final Handler handler = new Handler();

    /**
     * Called by a playlist manager on its worker thread when it loaded a playlist. A track that
     * waits for that playlist starts playing, unless a screen turned auto play off meanwhile.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so a concurrent clear cannot null it between the check
        // and the post.
        final AudioService service = waitingService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs inside the runnable, so a setAutoPlay(false) made before it
                    // runs still cancels the play. A null awaitedPlaylistId never matches.
                    if (service.autoPlay && loaded.id.equals(service.awaitedPlaylistId)) {
                        // Turning auto play off also clears waitingService, so a later load of the
                        // same playlist does not start the track again.
                        service.setAutoPlay(false);
                        service.setPlaylist(loaded);
                        service.play(service.awaitedTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the playlist it expanded; the screens hand the expanded
     * list over with setPlaylist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    /**
     * Every action name, including the inline PAUSE_IF_PLAYING and PLAY_IF_PAUSED, comes from this
     * prefix, so overriding it renames them all.
     */
    protected String getActionPrefix() {
        return PREFIX + "audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (waitingService == this) {
            waitingService = null;
        }
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no action and only reaches the stop check below.
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // The index is taken before the move so that moveFrom can tell whether the current
                // track changed; without a playlist the request is ignored.
                if (playlist != null) {
                    int before = playlist.getCurrentIndex();
                    playlist.previous();
                    moveFrom(before);
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null) {
                    int before = playlist.getCurrentIndex();
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    moveFrom(before);
                }
            } else if ((getActionPrefix() + "PAUSE_IF_PLAYING").equals(action)) {
                // Only a playing track is paused. The broadcast carries the item, so its receiver
                // can later send PLAY_IF_PAUSED with the same item.
                if (isPlaying()) {
                    pause();
                    Intent paused = new Intent(BROADCAST_PAUSED);
                    paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
                    broadcast(paused);
                }
            } else if ((getActionPrefix() + "PLAY_IF_PAUSED").equals(action)) {
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                // Resumes only if that same uri is still the paused track; isSame is false for a
                // missing item.
                if (isPaused() && AudioItem.isSame(item, currentItem)) {
                    resume();
                }
            }
        }
        // A service left with nothing to play or to wait for stays only while a screen binds it.
        if (!hasTrack() && waitingService != this) {
            stopSelf(startId);
        }
        // START_NOT_STICKY: once killed, the service is not recreated to wait for commands.
        return START_NOT_STICKY;
    }

    /**
     * A play request that names another playlist than the service's, as a download's auto play
     * does after its screen has gone, first has that playlist loaded by its manager.
     */
    private void play(Intent intent) {
        // A missing index gives -1, which play(index) reads as the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: the service holds playlist "a". A request for "b" with a load intent defers the
        // play. A request for "a", or one without a load intent, plays the index in the current
        // playlist at once.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedTrackIndex = index;
            autoPlay = true;
            waitingService = this;
            // The requested title is shown while the playlist loads.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            try {
                // A cancelled load intent is only logged; the waiting state set above stays.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w("AudioService", "Playlist not loaded: " + playlistId, e);
            }
        } else {
            play(index);
        }
    }

    /** Plays the track at the index, or the current (else the first) one for -1. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: a current index of 3 plays track 3; a current index of -1 plays track 0.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When the playlist has no item at the index, nothing changes, not even the current index.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Playing the paused track again resumes it where it is instead of reloading it.
        if (state == PlayerState.Paused && item.isSameAs(currentItem)) {
            resume();
            return;
        }
        // A different track starts from 0. The same track keeps playlist.resumePosition, so
        // onPrepared seeks there.
        if (!item.isSameAs(currentItem)) {
            playlist.resumePosition = 0;
        }
        startTrack(item);
    }

    /** After previous or next: a loaded track gives way to the new current one. */
    private void moveFrom(int before) {
        // With no current item left the service stops. With nothing loaded only the index moves,
        // so the next play starts from it; an unchanged index leaves the loaded track playing.
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
        } else if (hasTrack() && playlist.getCurrentIndex() != before) {
            startTrack(item);
        }
    }

    private void startTrack(AudioItem item) {
        // The old player is released first, so at most one MediaPlayer, with its wake lock, exists
        // at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // currentItem is already set, so fail() can name the track that could not be opened.
            setDataSource(player, item);
        } catch (IOException e) {
            Log.w("AudioService", "Cannot open " + item.uri, e);
            fail();
            return;
        }
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setState(PlayerState.Preparing);
        // prepareAsync returns at once; onPrepared or onError follows on a later callback.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player.prepareAsync();
    }

    /**
     * Chooses where a track plays from: an asset under the playlist's folder, its downloaded file
     * in the shared audio cache, or its URL, which is streamed.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        // A null map, when no cache has been registered under that name, falls through to
        // streaming.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty folder opens
            // "a.mp3".
            AssetFileDescriptor file = getAssets().openFd(folder == null || folder.length() == 0
                    ? item.uri : folder + "/" + item.uri);
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // MediaPlayer keeps its own copy of the descriptor, so the asset file can be closed
            // once the source is set.
            file.close();
            streaming = false;
        } else if (cache != null && cache.isCached(item.uri)) {
            player.setDataSource(cache.getFilePath(item.uri));
            streaming = false;
        } else {
            player.setDataSource(item.uri);
            streaming = true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The resume position is used once and then cleared, so later tracks start from 0.
        if (playlist != null && playlist.resumePosition > 0) {
            mediaPlayer.seekTo(playlist.resumePosition);
            playlist.resumePosition = 0;
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance with TRACK_COMPLETED lets the playlist apply its repeat and shuffle modes; no
        // next item stops the service.
        if (playlist != null && playsOn()) {
            playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
            AudioItem next = playlist.getCurrentItem();
            if (next != null) {
                startTrack(next);
                return;
            }
        }
        stop();
    }

    /** Whether the list goes on to the next track when one ends. */
    protected boolean playsOn() {
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w("AudioService", "MediaPlayer error " + what + "/" + extra);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Unlike stop, the service stays alive and keeps the track and now playing text, so the screen
     * can show the error and retry.
     */
    private void fail() {
        String title = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcast(error);
    }

    private void pause() {
        // Only a playing track pauses; a request made while preparing is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /**
     * Callers check for the Paused state first, which guarantees a player exists.
     */
    private void resume() {
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        setNowPlayingText("");
        setState(PlayerState.Stopped);
        // The notification goes with the foreground; stopSelf does not end a service that screens
        // still bind.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The service stays in the foreground while preparing or playing. A pause leaves the
        // foreground but keeps the notification, and Stopped leaves it to stop and fail to remove.
        if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlayerState.Paused) {
            stopForeground(false);
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /** The playback notification; a tap opens the screen that owns the playlist. */
    private Notification buildNotification() {
        // Creating a channel that already exists changes nothing, so this is safe to repeat on
        // each state change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The screen named by the playlist owner replaces HomeActivity; SINGLE_TOP with CLEAR_TOP
        // reuses an open instance rather than stacking a new one.
        Intent open = new Intent(this, HomeActivity.class);
        if (playlist != null && playlist.ownerClassName != null) {
            open.setClassName(this, playlist.ownerClassName);
        }
        open.putExtra("fromNotification", true);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playlist handed over later takes the service's current state at once.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** The track loaded last, also after it stopped; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null;
    }

    public String getTrackTitle() {
        return nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The track plays from the network rather than from a file. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /** In ms; -1 while no track is playing or paused. */
    public int getPosition() {
        // Asked only while playing or paused, because the player has no valid position while
        // preparing or after release.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while no track is playing or paused. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** Where a paused track goes on from, in ms; 0 otherwise. */
    public int getResumePosition() {
        return isPaused() ? getPosition() : 0;
    }

    public void seekTo(int millis) {
        // Seeks outside playing or paused are dropped, with no broadcast.
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
            Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
            changed.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(changed);
        }
    }

    /** Off drops a play that waits for its playlist to load. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Clearing waitingService makes a playlist load that arrives later play nothing.
        if (!autoPlay && waitingService == this) {
            waitingService = null;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report the defaults, OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
