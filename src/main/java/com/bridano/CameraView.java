/*
 * Drives a camera preview on this surface: surface creation opens the camera and starts the
 * preview, a size change restarts it, and destruction stops and releases it. The camera field is
 * null whenever no camera is held, and TakePicture reopens one in that case before capturing.
 */
package com.bridano;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

// The camera preview; TakePicture hands the JPEG to the CameraManager, which shows its ok and delete buttons
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback
{
	CameraManager manager;
	Camera camera = null;

	public CameraView(Bridano Act, CameraManager Manager)
	{
		super(Act);
		manager = Manager;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder Holder)
	{
		camera = Camera.open();
		// If attaching the display throws, the error is ignored and the preview is still started.
		try {
			camera.setPreviewDisplay(Holder);
		} catch (Throwable e) {
		}
		camera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder Holder, int Format, int W, int H)
	{
		if (camera != null)
			camera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder Holder)
	{
		if (camera == null)
			return;
		camera.stopPreview();
		camera.release();
		// Clearing the field lets surfaceChanged skip a released camera and TakePicture reopen
		// one.
		camera = null;
	}

	public void TakePicture()
	{
		if (camera == null)
			surfaceCreated(getHolder());
		camera.takePicture(null, null, this);
	}

	public void onPictureTaken(byte[] Data, Camera C)
	{
		manager.data = Data;
		manager.okButton.setVisibility(View.VISIBLE);
		manager.deleteButton.setVisibility(View.VISIBLE);
	}
}
