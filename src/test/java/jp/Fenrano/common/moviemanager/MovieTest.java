/*
 * Robolectric tests of MovieManager playing a video over the game view: sizing, completion,
 * skipping by touch or by call, and pause with resume. Every MediaPlayer the app creates gets a
 * 5000 ms length and a 640 by 360 video and is kept in players. Time moves by idling the main
 * looper for a set duration. A playing movie shows as three children in the frame, and an ended
 * one as one child plus exactly one callBackNative_Event.
 */
package jp.Fenrano.common.moviemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cocos2dcpp.NativeGame;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.Fenrano.DbokuAU.AppActivity;
import jp.Fenrano.DbokuAU.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MovieTest {
	private AppActivity activity;
	private FrameLayout frame;
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void start() {
		// Sets a 5000 ms duration and a 10 ms preparation delay for every source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
			players.add(player);
		});
		activity = Phone.start(null).get();
		// The movie views are added to the first child of the content view.
		frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@After
	public void skipEnabled() {
		MovieManager.setSkipEnable(true);
	}

	private static void pass(long ms) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private VideoViewCustom play() {
		MovieManager.play("opening.mp4", 0.5f);
		pass(100);
		assertEquals(3, frame.getChildCount());
		return (VideoViewCustom) frame.getChildAt(2);
	}

	private void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pass(1);
	}

	private void assertEnded() {
		assertEquals(1, frame.getChildCount());
		assertEquals(1, NativeGame.received("MovieManager.callBackNative_Event()").size());
	}

	@Test
	public void moviePlaysAtScreenWidthAndEndsAtCompletion() {
		VideoViewCustom view = play();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, view.getLayoutParams().width);
		// The height is the width scaled by 361/640 rather than 360/640. For example, a 480 px
		// wide screen gives (int)(480 * 361 / 640) = 270.
		assertEquals((int) (width * (361f / 640)), view.getLayoutParams().height);
		assertTrue(players.get(0).isPlaying());
		// At 3900 of 5000 ms the movie is still showing, and 1300 ms more takes it past the end.
		pass(3800);
		assertEquals(3, frame.getChildCount());
		pass(1300);
		assertEnded();
	}

	@Test
	public void aMovieThatCannotBeOpenedEndsAtOnce() {
		MovieManager.play("missing.mp4", 1f);
		pass(100);
		assertEnded();
		// Pausing after a movie has already ended is expected to go through without error.
		MovieManager.onPauseCocos2d();
		pass(1);
	}

	@Test
	public void touchSkipsTheMovie() {
		touch(play());
		assertEnded();
	}

	@Test
	public void touchDoesNothingWhenSkipIsDisabled() {
		MovieManager.setSkipEnable(false);
		// The touch is ignored while skipping is disabled, and skip() ends the movie once skipping
		// is enabled again.
		touch(play());
		assertEquals(3, frame.getChildCount());
		assertTrue(NativeGame.received("MovieManager").isEmpty());
		MovieManager.setSkipEnable(true);
		MovieManager.skip();
		pass(1);
		assertEnded();
	}

	@Test
	public void pausedMovieResumesFromWhereItWas() {
		play();
		pass(2000);
		MovieManager.onPauseCocos2d();
		pass(1);
		assertEquals(false, players.get(0).isPlaying());
		MovieManager.onResumeCocos2d();
		pass(100);
		// Resuming creates a new player, so the last one in the list is the one playing. A
		// position of at least 1990 ms shows that it went on from near where it paused, at 2100
		// ms.
		MediaPlayer resumed = players.get(players.size() - 1);
		assertTrue(resumed.isPlaying());
		assertTrue(resumed.getCurrentPosition() >= 1990);
		MovieManager.skip();
		pass(1);
		assertEnded();
	}
}
