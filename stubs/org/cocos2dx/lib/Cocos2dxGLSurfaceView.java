/*
 * Stand-in for the cocos2d-x engine's GL view: a plain GLSurfaceView with no renderer, since the
 * game's drawing is native code that is not in this repo.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}
}
