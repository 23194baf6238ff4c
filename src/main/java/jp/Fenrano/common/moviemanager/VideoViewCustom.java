/*
 * Plays an asset video with a MediaPlayer drawn onto this view's surface. setVideoFileDescriptor
 * replaces any earlier player and prepares the new one asynchronously. Seeks and starts requested
 * before preparation finishes are stored and applied in onPrepared. The surface callbacks attach
 * the display whether the surface or the player comes first, and release resets all pending state
 * on a new source or on detach.
 */
package jp.Fenrano.common.moviemanager;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/*
 * アセットの動画をMediaPlayerで再生するビュー
 * 準備完了前に指定されたシークと再生開始は、準備完了時に反映する
 */
public class VideoViewCustom extends SurfaceView implements SurfaceHolder.Callback {
	private MediaPlayer mPlayer = null;
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * mPrepared says whether calls may go straight to the player; until then the two fields below
	 * record what the caller asked for.
	 */
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	private int mSeekWhenPrepared = 0;
	private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
	private MediaPlayer.OnCompletionListener mOnCompletionListener = null;

	public VideoViewCustom(Activity activity) {
		super(activity);
		getHolder().addCallback(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setVideoFileDescriptor(AssetFileDescriptor afd) throws IOException {
		// Frees any previous player and clears pending seek and start, so nothing carries over to
		// the new video.
		release();
		mPlayer = new MediaPlayer();
		mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// The descriptor is closed once its range has been handed to setDataSource.
		afd.close();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// The caller's listener runs before the pending seek and start are applied.
				mPrepared = true;
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
				// A pending position of 0 is skipped, because playback already begins there.
				if (mSeekWhenPrepared != 0) {
					mp.seekTo(mSeekWhenPrepared);
				}
				if (mStartWhenPrepared) {
					mp.start();
				}
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mp);
				}
			}
		});
		// If the surface is not ready yet, surfaceCreated attaches it later.
		if (mSurfaceHolder != null) {
			mPlayer.setDisplay(mSurfaceHolder);
		}
		mPlayer.prepareAsync();
	}

	public void seekTo(int msec) {
		if (mPrepared) {
			mPlayer.seekTo(msec);
		} else {
			// Only the last seek before preparation is kept.
			mSeekWhenPrepared = msec;
		}
	}

	public void start() {
		if (mPrepared) {
			mPlayer.start();
		} else {
			mStartWhenPrepared = true;
		}
	}

	public void pause() {
		// Also cancels a pending start, so a pause before preparation stops playback from starting
		// automatically.
		mStartWhenPrepared = false;
		if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	public int getCurrentPosition() {
		// Before preparation this returns the pending seek; for example, seekTo(5000) then
		// getCurrentPosition() gives 5000.
		return mPrepared ? mPlayer.getCurrentPosition() : mSeekWhenPrepared;
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Reset even when there is no player, so a later player starts with no pending actions.
		mPrepared = false;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		// ビューが外されたら再生を止めて解放する
		release();
		super.onDetachedFromWindow();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		if (mPlayer != null) {
			// Detaches the player from the surface being destroyed; surfaceCreated attaches it
			// again.
			mPlayer.setDisplay(null);
		}
	}
}
