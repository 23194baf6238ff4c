/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not in this repo). It keeps
 * the activity for getContext(), builds the frame layout with the game's view, and forwards the
 * lifecycle to the hooks that the game's activity overrides. Nothing is rendered.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext = null;
	protected FrameLayout mFrameLayout = null;
	protected boolean mIsShutdownProcess = false;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		// cocos2d-x also starts its helper here; this stub only keeps context and view.
		init();
	}

	public void init() {
		mFrameLayout = new FrameLayout(this);
		mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mFrameLayout.addView(onCreateView());
		setContentView(mFrameLayout);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		onCococs2dxResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		onCocos2dxPause();
	}

	protected void onCococs2dxResume() {
	}

	protected void onCocos2dxPause() {
	}
}
