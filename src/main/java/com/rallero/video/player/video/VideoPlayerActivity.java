package com.rallero.video.player.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parser.engine.video.api.QualityParser;
import com.rallero.video.R;
import com.rallero.video.cache.MediaCacheDao;
import com.rallero.video.download.DmCommand;
import com.rallero.video.download.DownloadTask;
import com.rallero.video.download.MediaProvider;
import com.rallero.video.parser.core.SegmentInfo;
import com.rallero.video.parser.core.StreamItem;
import com.rallero.video.parser.soku.SokuDetailInfo;
import com.rallero.video.service.DownloadService;

import org.videolan.libvlc.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The video player screen. A file:// Uri plays the local file; any other Uri is parsed by the
 * video parser first (VideoInfoFetchThread). Playback goes through android.media.MediaPlayer on
 * the player_surface; its tracks are chosen through PlayerController.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback {
    /** The episode part of a title ("第3集", "(第3集"), cut off in the play report. */
    static final Pattern TITLE_PATTERN = Pattern.compile("(\\(?（?_?第\\d+集)");

    /**
     * Set to the activity itself in onCreate, and handed to MediaCacheDao in checkLikeStatus.
     */
    Context context;

    /**
     * Keys are indexes into the player's getTrackInfo array. A LinkedHashMap keeps the entries in
     * track order, so a list built from it follows the file's track order.
     */
    final Map<Integer, String> audioTracks = new LinkedHashMap<Integer, String>();
    /**
     * Key -1 is the "subtitles off" entry, which loadTracks puts in before the first real subtitle
     * track.
     */
    final Map<Integer, String> subtitleTracks = new LinkedHashMap<Integer, String>();
    /**
     * Points to the same object as mediaPlayer; onCreate sets both of them.
     */
    MediaPlayer playerHandle;
    MediaPlayer mediaPlayer;

    /**
     * recordHistory adds this only when it is non-null, and startDownload passes it on unchanged.
     */
    String videoOid;
    String videoUrl;
    String albumName;
    String videoName;
    String thumbUrl;
    /**
     * From the "from" extra. The value "downMgr" makes the history row carry the download's id.
     */
    String playFrom;
    SokuDetailInfo albumDetail;

    ImageView favoriteButton;
    ImageView likeButton;
    ImageView dislikeButton;
    TextView languageButton;
    TextView definitionButton;
    TextView titleView;
    View optionsDivider;
    View bottomPanel;
    View topPanel;
    View controlsLayout;
    View segmentButton;
    View nextSegmentButton;

    /**
     * Null for a local file. startDownload dereferences it, and the download button that leads
     * there is hidden for local files.
     */
    QualityParser definitionSource;
    /**
     * Index into definitionSource.getDefinitions(). It starts at 0, so the first definition in the
     * list is parsed first.
     */
    int definitionIndex;
    boolean locked;
    boolean completed;
    /**
     * True only from onPrepared until the next playSegment. It guards isPlaying and start, which
     * are not valid calls on a MediaPlayer that has not finished preparing.
     */
    boolean prepared;
    boolean showOptions;
    /**
     * Written on the UI thread in onResume and onPause. volatile makes the latest value visible to
     * other threads.
     */
    volatile boolean paused;
    List<String> languages = new ArrayList<String>();
    int languageIndex;
    /**
     * Index into segments of the segment now loaded.
     */
    int segmentIndex;
    List<String> segments;

    private final Handler handler = new Handler();
    private ImageView playButton;
    private ImageView lockButton;
    private View optionsButton;
    private View optionsPanel;
    private View audioButton;
    private View subtitleButton;
    private View downloadButton;
    /**
     * Saved by lockControls and read by unlockControls, so an unlock has to follow a lock.
     */
    private int[] panelVisibility;

    /** A file:// Uri: a video of the downloads, local-videos or personal list; played as it is. */
    private boolean local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        context = this;
        titleView = (TextView) findViewById(R.id.player_overlay_title);
        topPanel = findViewById(R.id.player_overlay_header);
        bottomPanel = findViewById(R.id.progress_overlay);
        controlsLayout = findViewById(R.id.option_overlay);
        optionsPanel = findViewById(R.id.right_tool);
        optionsDivider = findViewById(R.id.divider);
        segmentButton = findViewById(R.id.select_page);
        definitionButton = (TextView) findViewById(R.id.select_quality);
        languageButton = (TextView) findViewById(R.id.select_lang);
        nextSegmentButton = findViewById(R.id.player_overlay_next);
        playButton = (ImageView) findViewById(R.id.player_overlay_play);
        lockButton = (ImageView) findViewById(R.id.lock_overlay_button);
        optionsButton = findViewById(R.id.player_overlay_adv_function);
        audioButton = findViewById(R.id.player_overlay_audio);
        subtitleButton = findViewById(R.id.player_overlay_subtitle);
        downloadButton = findViewById(R.id.player_overlay_down_icon);
        favoriteButton = (ImageView) findViewById(R.id.player_overlay_collect);
        likeButton = (ImageView) findViewById(R.id.player_overlay_like);
        dislikeButton = (ImageView) findViewById(R.id.player_overlay_dislike);

        playButton.setOnClickListener(new PlayPauseClickListener(this));
        lockButton.setOnClickListener(new LockToggleClickListener(this));
        optionsButton.setOnClickListener(new UnlockClickListener(this));
        audioButton.setOnClickListener(new AudioTrackDialogClickListener(this));
        subtitleButton.setOnClickListener(new SubtitleTrackDialogClickListener(this));
        downloadButton.setOnClickListener(new DownloadClickListener(this));
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FavoriteToggleTask(VideoPlayerActivity.this).execute();
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LikeVideoTask(VideoPlayerActivity.this, 1).execute();
            }
        });
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LikeVideoTask(VideoPlayerActivity.this, 0).execute();
            }
        });
        segmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = new String[segments.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = local ? fileTitle(segments.get(i)) : String.valueOf(i + 1);
                }
                new AlertDialog.Builder(VideoPlayerActivity.this).setSingleChoiceItems(items, segmentIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                playSegment(which);
                            }
                        }).show();
            }
        });
        nextSegmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSegment(segmentIndex + 1);
            }
        });

        // getData must not be null here, because the next line calls toString on it.
        Intent intent = getIntent();
        Uri data = intent.getData();
        videoUrl = data.toString();
        playFrom = intent.getStringExtra("from");
        albumName = intent.getStringExtra("albumTitle");
        albumDetail = (SokuDetailInfo) intent.getSerializableExtra("albumDetail");
        thumbUrl = albumDetail == null ? null : albumDetail.picUrl;
        local = "file".equals(data.getScheme());
        // The title starts as the file name without its extension; for example
        // "/sdcard/v/Movie.mp4" gives "Movie".
        videoName = fileTitle(data.getPath());
        // an album's episode list (MovieDetailActivity) names the episode at "position"
        List<String> names = intent.getStringArrayListExtra("names");
        // position defaults to 0 and must be a valid index into names, or get throws.
        String episode = names == null ? null : names.get(intent.getIntExtra("position", 0));
        if (episode != null) {
            videoName = episode;
        }
        titleView.setText(videoName);

        mediaPlayer = new MediaPlayer();
        playerHandle = mediaPlayer;
        // The listeners are attached before any prepareAsync call, so the first onPrepared or
        // onError cannot be missed.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        ((SurfaceView) findViewById(R.id.player_surface)).getHolder().addCallback(this);

        if (local) {
            // Inside a folder of the list, the folder's videos play one after another, from this one.
            SegmentInfo info = new SegmentInfo();
            info.title = videoName;
            info.urls = intent.getBooleanExtra("isFolder", false) ? folderVideos(intent.getStringExtra("dir"))
                    : new ArrayList<String>();
            // Exact string match against the folder's paths. For example, opening "/d/b.mp4" in a
            // folder that holds a.mp4 and b.mp4 gives urls [a, b] and index 1, so playback ends
            // after b. Outside a folder the list is empty, indexOf returns -1, and the fallback
            // below plays just the one file.
            segmentIndex = info.urls.indexOf(data.getPath());
            if (segmentIndex < 0) {
                info.urls = Collections.singletonList(data.getPath());
                segmentIndex = 0;
            }
            showControls();
            // resume is true, so play starts at segmentIndex instead of at 0.
            startPlay(info, true);
        } else {
            // The album title is preferred to the title taken from the file name. episode may be
            // null.
            definitionSource = new QualityParser(videoUrl, albumName == null ? videoName : albumName, episode);
            // Each definition is a JSON string. StreamItem ignores parse errors, which leaves its
            // fields null.
            StreamItem item = new StreamItem(definitionSource.getDefinitions().get(definitionIndex));
            handler.post(new ShowTitleRunnable(this, item));
            new VideoInfoFetchThread(this, definitionSource, item, QualityParser.getDefinitionRank(item.definition)).start();
        }
        new CheckFavoriteTask(this).execute();
        new CheckLikeStateTask(this).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Checking prepared first keeps isPlaying from being called on a player that is still
        // preparing or that was just reset.
        if (prepared && mediaPlayer.isPlaying()) {
            pausePlayback();
            updatePlayPauseButton();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's native resources; mediaPlayer cannot be used after this.
        mediaPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player can draw only while the surface exists, so the display is attached here and
        // detached in surfaceDestroyed.
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mediaPlayer.setDisplay(null);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared has to be true before updatePlayPauseButton runs. getTrackInfo in loadTracks
        // also needs a prepared player, so the tracks are read before start.
        prepared = true;
        loadTracks();
        mp.start();
        updatePlayPauseButton();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances while a later segment exists. With 3 segments at index 2, the test 2 < 2 fails,
        // so the video is marked completed.
        if (segments != null && segmentIndex < segments.size() - 1) {
            playSegment(segmentIndex + 1);
            return;
        }
        completed = true;
        updatePlayPauseButton();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this, R.string.player_play_error, Toast.LENGTH_LONG).show();
        finish();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** 1 liked, 0 disliked, -1 none; read off the UI thread. */
    int checkLikeStatus() {
        // With no album detail, a null album id is queried.
        return MediaCacheDao.getInstance(context).queryStatus(albumDetail == null ? null : albumDetail.albumId);
    }

    /** Queues the playing video in the download engine at the definition defIndex of its source. */
    void startDownload(int defIndex) {
        // The definition is looked up by defIndex, which may differ from the one now playing.
        // Title and alias come from the parser, not from the title shown on screen.
        StreamItem item = new StreamItem(definitionSource.getDefinitions().get(defIndex));
        DownloadTask task = new DownloadTask();
        task.url = videoUrl;
        task.title = definitionSource.getTitle();
        task.alias = definitionSource.getAlternateName();
        task.definition = item.definition;
        task.format = item.format;
        task.oid = videoOid;
        DmCommand cmd = new DmCommand(6);
        cmd.task = task;
        // The application context is used because the command goes to the download service, which
        // can outlive this screen.
        DownloadService.sendCommand(cmd, getApplicationContext());
        Toast.makeText(this, R.string.toast_adding_download_list, Toast.LENGTH_SHORT).show();
    }

    void resetCompletion() {
        completed = false;
    }

    /** Back to the start: the first segment, or the start of the only one. */
    void replay() {
        // With several segments, replay restarts from the first one. A single segment is only
        // rewound, so it is not prepared again.
        if (segments != null && segments.size() > 1) {
            playSegment(0);
        } else {
            mediaPlayer.seekTo(0);
        }
    }

    void pausePlayback() {
        mediaPlayer.pause();
    }

    void resumePlayback() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    void updatePlayPauseButton() {
        // The icon shows "pause" while the video plays and "play" otherwise, including before
        // prepare.
        playButton.setImageResource(prepared && mediaPlayer.isPlaying() ? R.drawable.cache_player_tab_pause_normal
                : R.drawable.cache_player_tab_play_normal);
    }

    void showControls() {
        topPanel.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.VISIBLE);
        // Local files have no definitionSource, so there is nothing to download for them.
        downloadButton.setVisibility(local ? View.GONE : View.VISIBLE);
        handler.post(new ShowPlayerControlsRunnable(this));
    }

    /** Plays the segments of seginfo from the first one, or from the current one when resume. */
    void startPlay(SegmentInfo seginfo, boolean resume) {
        segments = seginfo.urls;
        titleView.setText(seginfo.title);
        // Runs once for each startPlay, not once for each segment.
        recordHistory(seginfo.title);
        playSegment(resume ? segmentIndex : 0);
    }

    /** The video as a history row; the provider keeps one row per url, which gets the new time. */
    private void recordHistory(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", videoUrl);
        if (videoOid != null) {
            values.put("oid", videoOid);
        }
        if (albumDetail != null) {
            values.put("albumId", albumDetail.albumId);
        }
        // played from the downloads screen: the row points at that download
        if ("downMgr".equals(playFrom)) {
            // -1 when the intent has no "id" extra.
            values.put("did", getIntent().getLongExtra("id", -1));
        }
        values.put("flag", "0");
        values.put("time", System.currentTimeMillis());
        getContentResolver().insert(MediaProvider.historyUri, values);
    }

    private void playSegment(int index) {
        // The index is stored before loading, so a later onCompletion and the segment runnable see
        // the new index.
        segmentIndex = index;
        if (local) {
            titleView.setText(fileTitle(segments.get(index)));
        }
        prepared = false;
        completed = false;
        try {
            // setDataSource is only valid on an idle player, and reset returns the player to that
            // state whatever state it was in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(segments.get(index));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A path or address that cannot be loaded ends the screen through onError, which shows
            // a message and finishes.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // Posted only once loading has started, so the segment controls show the new index.
        handler.post(new UpdateSegmentControlsRunnable(this));
    }

    /** Fills the track maps from the prepared player: key = track index, -1 = subtitles off. */
    private void loadTracks() {
        // Cleared on every prepare, because each segment can have different tracks.
        audioTracks.clear();
        subtitleTracks.clear();
        MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
        for (int i = 0; i < tracks.length; i++) {
            int type = tracks[i].getTrackType();
            if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                // Audio tracks are numbered from 1 in the order they are found. For example,
                // [video, audio "eng", audio "und"] gives {1: "1 - eng", 2: "2 - " plus the
                // unknown-language label}.
                audioTracks.put(i, trackLabel(audioTracks.size() + 1, tracks[i].getLanguage()));
            } else if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                // Once the off entry is in, the size is 1, so the first subtitle is numbered 1.
                // For example, a timed-text track at index 3 gives {-1: off, 3: "1 - ..."}.
                if (subtitleTracks.isEmpty()) {
                    subtitleTracks.put(-1, getString(R.string.track_disable));
                }
                subtitleTracks.put(i, trackLabel(subtitleTracks.size(), tracks[i].getLanguage()));
            }
        }
        // The audio button is shown only when there are at least two audio tracks to choose
        // between.
        audioButton.setVisibility(audioTracks.size() > 1 ? View.VISIBLE : View.GONE);
        subtitleButton.setVisibility(subtitleTracks.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The file name without its extension. */
    private static String fileTitle(String path) {
        String name = new File(path).getName();
        // A dot at position 0 does not count, so ".nomedia" keeps its whole name; "a.b.mp4"
        // becomes "a.b".
        return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** The video files of dir, by name. */
    private static List<String> folderVideos(String dir) {
        List<String> videos = new ArrayList<String>();
        File[] files = dir == null ? null : new File(dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Lowercasing with the English locale gives the same extension on any device locale.
            // The extension keeps its dot, so "Clip.MKV" is checked as ".mkv".
            String name = files[i].getName().toLowerCase(Locale.ENGLISH);
            if (files[i].isFile() && name.lastIndexOf('.') > 0
                    && Media.VIDEO_EXTENSIONS.contains(name.substring(name.lastIndexOf('.')))) {
                videos.add(files[i].getPath());
            }
        }
        // Plain string order over paths in one folder, so "ep10" sorts before "ep2".
        Collections.sort(videos);
        return videos;
    }

    private String trackLabel(int number, String language) {
        if (TextUtils.isEmpty(language) || "und".equals(language)) {
            language = getString(R.string.track_unknown);
        }
        return number + " - " + language;
    }

    /** Hides every panel but the lock button; unlockControls gives them back their visibility. */
    void lockControls() {
        // The array order has to match the one in unlockControls, because the saved visibilities
        // are matched by index.
        View[] panels = { topPanel, bottomPanel, controlsLayout, optionsPanel };
        panelVisibility = new int[panels.length];
        for (int i = 0; i < panels.length; i++) {
            panelVisibility[i] = panels[i].getVisibility();
            panels[i].setVisibility(View.GONE);
        }
        lockButton.setImageResource(R.drawable.cache_player_tab_lock);
    }

    void unlockControls() {
        View[] panels = { topPanel, bottomPanel, controlsLayout, optionsPanel };
        for (int i = 0; i < panels.length; i++) {
            panels[i].setVisibility(panelVisibility[i]);
        }
        lockButton.setImageResource(R.drawable.cache_player_tab_unlock);
    }

    /** Opens or closes the options panel (segment, definition and language buttons). */
    void showOptionsMenu() {
        // Each call flips the panel between shown and hidden.
        showOptions = !showOptions;
        optionsPanel.setVisibility(showOptions ? View.VISIBLE : View.GONE);
    }

    int getCurrentSegmentIndex() {
        return segmentIndex;
    }

    /** The source could not be parsed (called on the fetch thread): tell the user and close. */
    void onParseFailed(QualityParser source) {
        // Called on the fetch thread, while Toast and finish have to run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoPlayerActivity.this, R.string.player_not_support_play, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
