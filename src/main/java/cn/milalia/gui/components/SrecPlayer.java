/*
 * Wraps one MediaPlayer for video playback on a SurfaceView, preparing asynchronously and starting
 * by itself once prepared unless cancelAutoStart() ran after prepare(). The expected order is
 * setSource, then setSurfaceView, then prepare. onPrepared notifies the caller's listener and
 * starts a progress loop that reports the position about three times a second while playing.
 * Surface callbacks pause the player when its surface goes away and resume it when a new one
 * appears, and four flags shared across these callbacks track auto-start, preparation, release and
 * that pending resume.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import cn.milalia.framework.utils.HandlerUtil;
import cn.milalia.framework.utils.SizeUtil;

import java.io.IOException;

/**
 * 封装自媒体播放控件
 */
public class SrecPlayer implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

    private Context context;
    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnPreparedListener preparedListener;
    private OnProgressChangeListener progressListener;
    private Handler.Callback progressCallback;
    /**
     * Set by cancelAutoStart and cleared by prepare; when true, onPrepared leaves the player
     * paused.
     */
    private boolean pendingPause;
    /**
     * True from prepare() until onPrepared finishes notifying; getPosition reports 0 meanwhile.
     */
    private boolean preparing;
    /**
     * Set once by release(); afterwards the progress callback and surfaceDestroyed stop touching
     * the player.
     */
    private boolean released;
    /**
     * Remembers that surfaceDestroyed paused a playing player, so surfaceCreated can restart it.
     */
    private boolean resumeOnSurface;

    public SrecPlayer(Context context) {
        this.context = context;

        mediaPlayer = new MediaPlayer();

        // 设置异步准备监听器
        mediaPlayer.setOnPreparedListener(this);

        // Each message pushes the current position to the listener. Then, only while still
        // playing, it asks HandlerUtil for another message after 1000 / 3 = 333 ms, so the loop
        // ends by itself once playback pauses or completes.
        progressCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (!released && progressListener != null) {
                    progressListener.onProgressChange(mediaPlayer.getCurrentPosition());
                    if (isPlaying()) {
                        HandlerUtil.sendEmptyMessageDelayed(1, 1000 / 3, this);
                    }
                }
                return false;
            }
        };
    }

    /**
     * 设置播放地址
     */
    public void setSource(Uri videoUri) throws IOException {
        mediaPlayer.setDataSource(context, videoUri);
    }

    /**
     * 设置播放视图
     */
    public void setSurfaceView(SurfaceView view) {
        // Unhooks this player from the old holder so a replaced view's surface events no longer
        // pause or redirect playback.
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
        }

        surfaceView = view;
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * 准备视频
     */
    public void prepare() {
        // 播放中不进行处理
        if (mediaPlayer.isPlaying()) {
            return;
        }

        // 异步准备播放
        preparing = true;
        pendingPause = false;
        mediaPlayer.prepareAsync();
    }


    /**
     * 暂停播放
     */
    public void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * 设定播放位置
     */
    public void seekTo(int msec) {
        // Only a player that was playing is restarted after the seek; a paused one stays paused at
        // the new position.
        boolean playing = false;

        // 正在播放，需要先暂停
        if (mediaPlayer.isPlaying()) {
            playing = true;
            mediaPlayer.pause();
        }

        mediaPlayer.seekTo(msec);

        // 恢复播放
        if (playing) {
            mediaPlayer.start();
        }
    }


    /**
     * 开始播放
     */
    public void play() {
        // 播放中不进行处理
        if (mediaPlayer.isPlaying()) {
            return;
        }

        mediaPlayer.start();

        // 开始更新播放进度
        HandlerUtil.sendEmptyMessage(1, progressCallback);
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // After stop the MediaPlayer must be prepared again before it can play.
        mediaPlayer.stop();
    }

    /**
     * 重置状态
     */
    public void reset() {
        mediaPlayer.reset();
    }

    /**
     * 释放资源
     */
    public void release() {
        mediaPlayer.reset();
        mediaPlayer.release();
        released = true;
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }


    /**
     * 取消准备后自动播放
     */
    public void cancelAutoStart() {
        pendingPause = true;
    }

    /**
     * 是否正在准备中
     */
    public boolean isPreparing() {
        return preparing;
    }


    /**
     * 取当前播放位置
     */
    public int getPosition() {
        // Skips the MediaPlayer while it is preparing or released and reports position 0 instead.
        if (released || preparing) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }


    /**
     * 根据视频尺寸调整自身大小
     */
    public void resizeToVideo(int width, int height) {
        // 计算展示尺寸
        int videoSize[] = {mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()};
        int targetSize[] = {width, height};
        int viewSize[] = SizeUtil.fitSize(videoSize, targetSize);

        // 调整组件尺寸
        RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        lp.width = viewSize[0];
        lp.height = viewSize[1];
        surfaceView.setLayoutParams(lp);
    }


    /**
     * 设置准备完成监听器
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    /**
     * 设置进度改变监听器
     */
    public void setOnProgressChangeListener(OnProgressChangeListener l) {
        progressListener = l;
    }

    /**
     * 设置完成监听器
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mediaPlayer.setOnCompletionListener(l);
    }

    /**
     * 设置错误监听
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mediaPlayer.setOnErrorListener(l);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // 准备完成通知
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }

        // 开始更新播放进度
        HandlerUtil.sendEmptyMessage(1, progressCallback);
        // Cleared after the listener runs, so the listener still sees isPreparing() as true.
        preparing = false;

        // 自动播放
        if (!pendingPause) {
            mp.start();
        }
    }

    /**
     * 图层准备完成后设置显示，并恢复之前的播放
     */
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);

        // 从之前的暂停状态恢复播放
        if (resumeOnSurface) {
            mediaPlayer.start();
        }

        resumeOnSurface = false;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // 已释放则不处理
        if (!released) {
            // 播放中需要先暂停
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                resumeOnSurface = true;
            }

            // 停止展示图层
            mediaPlayer.setDisplay(null);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * 进度改变接口
     */
    public interface OnProgressChangeListener {
        public void onProgressChange(int position);
    }

}
