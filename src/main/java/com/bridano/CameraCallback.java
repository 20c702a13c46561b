/*
 * Receives the picture bytes that CameraManager's confirm() passes on.
 */
package com.bridano;

public interface CameraCallback
{
	public void onPicture(byte[] data);
}
