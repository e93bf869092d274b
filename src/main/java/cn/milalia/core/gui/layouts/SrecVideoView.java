/*
 * Plays a video URI on a SurfaceView through two MediaPlayers, so a new source can be prepared on
 * the idle player while the current one keeps playing and then swapped in at the same position.
 * start() either re-prepares the current player or prepares the other one, and onPrepared then
 * either starts the current player or swaps to the other, moving the display and the completion
 * and error listeners with it. currentIndex is the shared state that picks the shown player, and
 * the surface callbacks attach or detach its display, pausing and resuming across surface loss. A
 * progress callback re-posts itself to report the current position while playing. setVideoUri must
 * be called before start().
 */
package cn.milalia.core.gui.layouts;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.IOException;

import cn.milalia.recorder.ErrorLogger;

import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.UIHandler;

public class SrecVideoView extends SurfaceView implements MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback {
    /**
     * start() needs this to be non-null, since it logs videoUri.toString() after preparing.
     */
    private Uri videoUri;
    /**
     * Called for every prepare on either player, before onPrepared auto-starts or swaps.
     */
    private MediaPlayer.OnPreparedListener preparedListener;
    /**
     * The completion and error listeners are kept here so onPrepared can hand them to whichever
     * player becomes current.
     */
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private OnProgressChangeListener progressListener;

    /**
     * players[currentIndex] is the shown and controlled player; the other one only prepares the
     * next source while the current one is playing.
     */
    private MediaPlayer[] players;
    /**
     * Always 0 or 1; only a swap in onPrepared flips it, using (i + 1) % 2.
     */
    private int currentIndex;
    /**
     * Set by release(); after that start() returns at once, isPlaying() reports false,
     * surfaceDestroyed leaves the players alone and the progress callback stops.
     */
    private boolean released;
    /**
     * Set when the surface is destroyed mid-playback, and read and cleared by surfaceCreated.
     */
    private boolean resumeOnSurface;
    /**
     * One-shot flag: every onPrepared clears it, whichever branch ran.
     */
    private boolean autoStartSuppressed;
    private Handler.Callback progressCallback;

    public SrecVideoView(Context context) {
        super(context);
        initPlayers(context);
    }

    public SrecVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayers(context);
    }

    public SrecVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPlayers(context);
    }

    private void initPlayers(Context context) {
        // The view stays black until a player starts, because the overridden start() clears this.
        setBackgroundColor(Color.BLACK);
        getHolder().addCallback(this);

        players = new MediaPlayer[2];
        for (int i = 0; i < players.length; i++) {
            players[i] = new MediaPlayer() {
                @Override
                public void start() {
                    // MediaPlayer has no setBackgroundColor, so this calls the enclosing view's
                    // method and lets the video surface show through once any player starts.
                    setBackgroundColor(Color.TRANSPARENT);
                    super.start();
                }
            };
            // Both players report to the same onPrepared, which tells them apart by comparing with
            // players[currentIndex].
            players[i].setOnPreparedListener(this);
        }

        // While playing, reports the position about three times per second by re-posting itself
        // every 333 ms. Once playback stops or release is called, it stops re-posting.
        progressCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (!released) {
                    if (progressListener != null && isPlaying()) {
                        progressListener.onProgressChange(players[currentIndex].getCurrentPosition());
                        UIHandler.sendEmptyMessageDelayed(1, 333, this);
                    }
                }
                return false;
            }
        };
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Only the current player gets the display. If surfaceDestroyed paused it mid-playback, it
        // restarts here; otherwise the flag is just cleared.
        players[currentIndex].setDisplay(getHolder());
        if (resumeOnSurface) {
            players[currentIndex].start();
        }
        resumeOnSurface = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        players[currentIndex].setDisplay(getHolder());
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // After release the players are released, so they must not be called.
        if (!released) {
            if (players[currentIndex].isPlaying()) {
                players[currentIndex].pause();
                resumeOnSurface = true;
            }
            players[currentIndex].setDisplay(null);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
        // Only the current player gets the listener, so a player preparing in the background does
        // not report; onPrepared hands it over on a swap.
        players[currentIndex].setOnCompletionListener(completionListener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
        // As with completion, onPrepared moves it to the other player when they switch.
        players[currentIndex].setOnErrorListener(errorListener);
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    /**
     * Prepares the video and starts it. Does nothing after release. Preparation is asynchronous, and onPrepared completes the start
     * or the switch.
     */
    public void start() throws IOException {
        if (released) {
            return;
        }

        if (!players[currentIndex].isPlaying()) {
            // A player that played, paused or stopped takes a new source only once reset, and
            // then needs the display again (if the surface is there; else surfaceCreated sets it).
            players[currentIndex].reset();
            // setDataSource may throw IOException, which start() passes to its caller.
            players[currentIndex].setDataSource(getContext(), videoUri);
            Surface surface = getHolder().getSurface();
            if (surface != null && surface.isValid()) {
                players[currentIndex].setDisplay(getHolder());
            }
            // Returns at once; onPrepared runs later and starts playback unless suppressAutoStart
            // was called.
            players[currentIndex].prepareAsync();
            ErrorLogger.getInstance().d("======= preparing " + videoUri.toString() + " on player " + currentIndex);
        } else {
            // 当前播放器正在播放时，在另一个播放器上准备，准备完成后再切换
            int targetIndex = (currentIndex + 1) % 2;
            players[targetIndex].setDataSource(getContext(), videoUri);
            players[targetIndex].prepareAsync();
            ErrorLogger.getInstance().d("======= preparing " + videoUri.toString() + " on player " + targetIndex);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ErrorLogger.getInstance().d("======= onPrepared");

        // The listener is called before the auto-start or the swap below.
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }

        // The current player was prepared directly, so it is started unless suppressAutoStart was
        // called before this prepare; the suppression holds for one prepare only.
        if (mp.equals(players[currentIndex])) {
            if (!autoStartSuppressed) {
                ErrorLogger.getInstance().d("======= start");
                mp.start();
            }
        } else {
            final MediaPlayer current = players[currentIndex];
            // Flipped before the seek finishes, so pause, seekTo and isPlaying already act on the
            // new player.
            currentIndex = (currentIndex + 1) % 2;
            final MediaPlayer target = mp;
            // The first seek brings the new player to the old one's position. When it completes,
            // the display moves and a second seek catches up with the time that played meanwhile.
            target.seekTo(current.getCurrentPosition());
            target.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                public void onSeekComplete(MediaPlayer mp) {
                    // Removed first so that later seekTo calls on this player do not repeat the
                    // swap.
                    target.setOnSeekCompleteListener(null);
                    current.setDisplay(null);
                    target.setDisplay(getHolder());
                    target.seekTo(current.getCurrentPosition());
                    current.stop();
                    // The reset leaves the old player ready to take a data source in start()'s
                    // background branch.
                    current.reset();
                }
            });
            // Only the shown player keeps completion and error listeners.
            current.setOnCompletionListener(null);
            target.setOnCompletionListener(completionListener);
            current.setOnErrorListener(null);
            target.setOnErrorListener(errorListener);

            // If the old player was paused while the new one prepared, the new one is left
            // prepared but not started.
            if (current.isPlaying()) {
                current.pause();
                if (!autoStartSuppressed) {
                    ErrorLogger.getInstance().d("======= start");
                    target.start();
                }
            }
        }
        autoStartSuppressed = false;

        // Starts the progress loop. The callback re-posts only while playing, so after a
        // suppressed start it reports nothing until resume().
        UIHandler.sendEmptyMessage(1, progressCallback);
    }

    public void pause() {
        if (players[currentIndex].isPlaying()) {
            players[currentIndex].pause();
        }
    }

    /**
     * Also restarts the progress loop, which ends by itself once playback stops.
     */
    public void resume() {
        if (!players[currentIndex].isPlaying()) {
            players[currentIndex].start();
        }
        UIHandler.sendEmptyMessage(1, progressCallback);
    }

    /** Starts the prepared video. */
    public void startAfterPrepared() {
        // Pairs with suppressAutoStart: call this once the suppressed prepare has finished.
        resume();
    }

    public void stop() {
        if (players[currentIndex].isPlaying()) {
            players[currentIndex].pause();
        }
        // After stop the player must be prepared again; the next start() takes its reset branch,
        // because a stopped player is not playing.
        players[currentIndex].stop();
    }

    public void release() {
        // Both players are released, including the one preparing in the background.
        for (int i = 0; i < players.length; i++) {
            players[i].release();
        }
        released = true;
    }

    public void seekTo(int progress) {
        // Pauses around the seek and restarts afterwards only if the player was playing before;
        // progress is in milliseconds.
        boolean resumeAfterSeek = false;
        if (players[currentIndex].isPlaying()) {
            players[currentIndex].pause();
            resumeAfterSeek = true;
        }
        players[currentIndex].seekTo(progress);
        if (resumeAfterSeek) {
            players[currentIndex].start();
        }
    }

    public boolean isPlaying() {
        // Avoids querying a released player.
        return released ? false : players[currentIndex].isPlaying();
    }

    /**
     * Resizes the view to fit the container (a size the video already fits gives that size) using
     * the video size of the current player. This assumes the layout params are RelativeLayout params.
     */
    public void setVideoSize(int containerWidth, int containerHeight) {
        if (players[currentIndex] != null) {
            // MediaPlayer reports 0 for both until the size is known, so call this after
            // onPrepared.
            int videoWidth = players[currentIndex].getVideoWidth();
            int videoHeight = players[currentIndex].getVideoHeight();
            int[] origin = { videoWidth, videoHeight };
            int[] expectSize = { containerWidth, containerHeight };
            expectSize = BitmapHelper.fixRect(origin, expectSize);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            lp.width = expectSize[0];
            lp.height = expectSize[1];
            setLayoutParams(lp);
        }
    }

    /**
     * Call before start(): the next onPrepared prepares or swaps without starting, and
     * startAfterPrepared() starts playback later.
     */
    public void suppressAutoStart() {
        this.autoStartSuppressed = true;
    }

}
