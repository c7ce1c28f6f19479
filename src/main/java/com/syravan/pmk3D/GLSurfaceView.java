/*
 * Adapts the platform GLSurfaceView to a renderer whose onDrawFrame returns a flag. setRenderer
 * wraps that renderer in a platform renderer that forwards each of the three callbacks with their
 * arguments unchanged.
 */
package com.syravan.pmk3D;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The platform's GL view with a renderer whose onDrawFrame tells whether the frame drew.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		boolean onDrawFrame(GL10 gl);
	}

	public GLSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(final Renderer renderer) {
		super.setRenderer(new android.opengl.GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				renderer.onSurfaceCreated(gl, config);
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				renderer.onSurfaceChanged(gl, width, height);
			}

			public void onDrawFrame(GL10 gl) {
				// The returned flag is dropped here, so the platform view goes on the same whether
				// or not the frame drew.
				renderer.onDrawFrame(gl);
			}
		});
	}
}
