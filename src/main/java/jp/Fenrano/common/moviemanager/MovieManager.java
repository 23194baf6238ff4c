/*
 * Plays a bundled asset movie over a FrameLayout, on a white full-screen backdrop, and tells
 * native code when it ends. Each public static entry (play, skip, onPauseCocos2d, onResumeCocos2d)
 * only posts a message. VideoHandler then runs the matching private method on the single instance
 * built by onCreateCall. Path, volume and the playing flag are static, so resume can restart the
 * same movie, and the seek point saved on pause lets playback continue where it stopped.
 * onCreateCall must run before any static entry, since it creates both the handler and the
 * instance.
 */
package jp.Fenrano.common.moviemanager;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.Vector;

/*
 * ムービー再生の処理クラス
 */
public class MovieManager implements MediaPlayer.OnCompletionListener, View.OnTouchListener, MediaPlayer.OnPreparedListener {
	
	//メニューキー（戻るキー）
	final static int KeyEventBack = 1000;
	
	private FrameLayout mLayout = null;
	private Activity mActivity = null;
	/**
	 * White view filling the layout behind the video; it is added and removed together with
	 * mVideoView.
	 */
	private View mBackGroundView = null;
	/**
	 * Set by createPlayer and cleared by movieEnd, which treats a non-null value as a sign that a
	 * movie is still shown.
	 */
	private VideoViewCustom mVideoView = null;
	/**
	 * Set by _play and cleared by movieEnd; skip, pause and resume requests do nothing while it is
	 * false.
	 */
	private static boolean m_isPlaying = false;
	/**
	 * Position saved by _onPauseCocos2d and passed to seekTo on the next createPlayer; reset to 0
	 * when a movie ends.
	 */
	private int m_seekPoint = 0;
	/**
	 * Applied to both the left and right channels once the player is prepared.
	 */
	private static float mVolume = 1.0f;
	
	private static final String TAG = "MovieManager";
	
	/**
	 * Created in the constructor, so it must exist before any static entry posts to it.
	 */
	static VideoHandler mVideoHandler = null;
	/**
	 * Message codes for VideoHandler; each one maps to one private method.
	 */
	private static final int VideoTaskPlay = 0;
	private static final int VideoTaskSkip = 1;
	private static final int VideoTaskResumeCocos2d = 2;
	private static final int VideoTaskPauseCocos2d = 3;
	
	/**
	 * Kept so that _onResumeCocos2d can replay the same asset.
	 */
	private static String m_Path = null;
	private static MovieManager m_mySelf = null;
	/**
	 * When false, touches still post a skip, but skipExec leaves the movie running.
	 */
	private static boolean m_isEnable = true;
	
	static
	{
        // Loads the native library that provides callBackNative_Event.
        System.loadLibrary("cocos2dcpp");
	}
	
	/*
	 * コンストラクタ
	 */
	private MovieManager(Activity a_activity, FrameLayout a_layout){
		this.mLayout = a_layout;
		this.mActivity = a_activity;
		
		// A Handler built without arguments binds to the looper of the thread running this
		// constructor, so every queued task runs on that thread; a later onCreateCall replaces it.
		this.mVideoHandler = new VideoHandler(this);
    }
	
	/*
	 * onCreate 呼び出し
	 */
	static private int videoTag = 0;
	
	/**
	 * Each call builds a new instance and handler and replaces the previous ones in the static
	 * fields.
	 */
	public static void onCreateCall(Activity a_activity, FrameLayout a_layout){
		m_mySelf = new MovieManager(a_activity, a_layout);
	}
	
	/*
	 * UIの生成
	 */
	void createPlayer(String a_path, float a_volume){
		// Views are built only when none exist; a resume after pause reuses the existing view and
		// just reopens and seeks the asset.
		if(this.mVideoView == null){ 
			this.mBackGroundView = new View(this.mActivity);
			// The backdrop fills the layout, while the video view starts at its content size and
			// is resized in onPrepared.
			FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,	LayoutParams.FILL_PARENT);
			this.mBackGroundView.setBackgroundColor(Color.WHITE);
			this.mLayout.addView(this.mBackGroundView, bl);			
			
			this.mVideoView = new VideoViewCustom(this.mActivity);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		    lp.gravity = Gravity.CENTER;
		    this.mLayout.addView(this.mVideoView, lp);	
			this.mVideoView.setOnPreparedListener(this);
			this.mVideoView.setOnCompletionListener(this);
			// Draws the video surface above the other surfaces in the window.
			this.mVideoView.setZOrderOnTop(true);
			// Any touch on the video requests a skip.
			this.mVideoView.setOnTouchListener(this);	
		}
		try{
			AssetFileDescriptor afd;
			// Reads the static path set by _play, not the argument; if the file cannot be opened the
			// movie ends at once.
			afd =this.mActivity.getAssets().openFd(m_Path);
			
			this.mVideoView.setVideoFileDescriptor(afd);
			// Zero for a new movie, or the position saved by _onPauseCocos2d when resuming.
			this.mVideoView.seekTo(m_seekPoint);
			this.mVideoView.requestFocus();
	        this.mVideoView.setClickable(true);
	        
	        this.mVideoView.start();
		}catch(Exception e){
			// Also covers failures in setVideoFileDescriptor, seekTo or start, so native code
			// still receives its end event.
			movieEnd();
		}
	}
	
	/*
	 * 再生終了
	 */
	public void onCompletion(MediaPlayer a_mp){
		// A natural end takes the same cleanup path as a skip.
		movieEnd();
	}
	
	/*
	 * タッチイベント
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true to consume the touch; the skip itself runs later through the handler.
		skip();
		return true;
	}
	
	/*
	 * タッチした際の処理
	 */
	public void skipExec() {
		// Touch skips are gated by setSkipEnable.
		if (m_isEnable){
			movieEnd();
		}
	}
	
	/*
	 * ビデオが再生される前に呼ばれるメソッド
	 */
	public void onPrepared(MediaPlayer a_mp) {
		// 動画の縦横比を観察し、各々対応した位置にて中央表示
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.mVideoView.getLayoutParams();
		int width = dm.widthPixels;
		
		// Height over width, with 1 added to the height. Example: a 1280x720 video on a
		// 1080-pixel-wide screen gives 721/1280 = 0.5633, so the height becomes (int)(1080*0.5633)
		// = 608.
		float video_ratio = (float) (a_mp.getVideoHeight() + 1) / a_mp.getVideoWidth() ;
		layoutParams.width = width;
		layoutParams.height = (int) (layoutParams.width * video_ratio);
		layoutParams.setMargins(0,0,0,0);
		this.mVideoView.setLayoutParams(layoutParams);
		// Transparent so the view does not paint over the video frames.
		this.mVideoView.setBackgroundColor(Color.TRANSPARENT);
        // Uses the volume stored by _play.
        a_mp.setVolume(mVolume, mVolume);

	}
	
	/*
	 * リソース類の解放
	 */
	private void movieEnd(){
		// The null check makes any second call for the same playback do nothing, for example a
		// skip that arrives after completion.
		if(this.mVideoView!=null){
            this.mLayout.removeView(this.mVideoView);
            this.mLayout.removeView(this.mBackGroundView);
			// The native end event is posted to the UI thread instead of being called directly.
			this.mActivity.runOnUiThread( new Runnable(){
	            public void run(){
                    callBackNative_Event();
				}
	        });
			m_isPlaying = false;
			// Reset so the next movie starts from the beginning.
			this.m_seekPoint = 0;
			this.mVideoView = null;
			this.mBackGroundView = null;
		}
	}

	
	/*
	 * 動画の再生
	 */
	public static void play(String a_Path, float a_Volume){
		
		// Path and volume travel in a Vector because Message.obj holds one object; handleMessage
		// unpacks them in the same order.
		Message msg = new Message();
		msg.what = MovieManager.VideoTaskPlay;
		
		Vector<Object> param = new Vector<Object>();
		param.add(a_Path);
		param.add(new Float(a_Volume));
		msg.obj = param;
		
		mVideoHandler.sendMessage(msg);
		
	}	
	
	/**
	 * Also reached from _onResumeCocos2d with the stored values. The playing flag is set before
	 * createPlayer runs, so a failure inside it can clear the flag again through movieEnd.
	 */
	private static void _play(String a_Path, float a_Volume){
		m_Path = a_Path;
		mVolume = a_Volume;
		
		Log.d(TAG, "MovieManager.play() start path = " + m_Path);
		
		m_isPlaying = true;
		
		// Requires onCreateCall to have set m_mySelf.
		m_mySelf.createPlayer(m_Path, mVolume);
		
		Log.d(TAG, "MovieManager.play() end");

	}
	
	/*
	 * 動画の強制終了
	 */
	public static void skip(){
		Message msg = new Message();
		msg.what = MovieManager.VideoTaskSkip;
		mVideoHandler.sendMessage(msg);
	}
	
	/**
	 * Does nothing unless a movie is playing and an instance exists.
	 */
	private static void _skip(){
		if(m_isPlaying){
			if (m_mySelf != null){
				m_mySelf.skipExec();
			}
		}		
	}
	
	/*
	 *  スリープ解除
	 */
	public static void onResumeCocos2d(){
		Message msg = new Message();
		msg.what = MovieManager.VideoTaskResumeCocos2d;
		mVideoHandler.sendMessage(msg);
	}	
	
	/**
	 * Restarts the stored movie; createPlayer reopens the asset and seeks to the position saved on
	 * pause.
	 */
	private static void _onResumeCocos2d(){
		if(m_isPlaying){
			if (m_mySelf != null){
				_play(m_Path,mVolume);
			}
		}
	}	
	
	/*
	 * スリープ設定
	 */
	public static void onPauseCocos2d(){
		Message msg = new Message();
		msg.what = MovieManager.VideoTaskPauseCocos2d;
		mVideoHandler.sendMessage(msg);
	}
	
	private static void _onPauseCocos2d(){
		if(m_isPlaying){
			if (m_mySelf != null){
				// Saves the position before pausing so the resume path can seek back to it.
				m_mySelf.m_seekPoint = m_mySelf.mVideoView.getCurrentPosition();
				m_mySelf.mVideoView.pause();
			}
		}
	}
	
	/**
	 * Implemented in native code; movieEnd calls it after each movie ends or fails to start.
	 */
	static public native void callBackNative_Event();
	
	/**
	 * Affects only skips; a natural completion still ends the movie.
	 */
	public static void setSkipEnable(boolean a_bool){
		m_isEnable = a_bool;
	}
	
	/*
	 * Thread handler class post message recieve
	 */
	static class VideoHandler extends Handler {
		WeakReference<MovieManager>	mReference;
		
		/*
		 * コンストラクタ
		 */
		VideoHandler(MovieManager a_VideoHelper) {
			mReference = new WeakReference<MovieManager>(a_VideoHelper);
		}
		
		/*
		 * Thread handlerによるmessage取得
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				
			// 動画再生
			case VideoTaskPlay:
			{
				// Unchecked cast of the Vector built by play: element 0 is the path, element 1 the
				// boxed volume.
				Vector<Object> param = (Vector<Object>)msg.obj;
				_play((String)param.get(0),((Float)param.get(1)).floatValue());
			}
				break;
			// 動画スキップ
			case VideoTaskSkip:
				_skip();
				break;
			// スリープ解除
			case VideoTaskResumeCocos2d:
				_onResumeCocos2d();
				break;
			// スリープ設定
			case VideoTaskPauseCocos2d:
				_onPauseCocos2d();
				break;
			default :
				break;
			}
			super.handleMessage(msg);
		}
	}
	
}
