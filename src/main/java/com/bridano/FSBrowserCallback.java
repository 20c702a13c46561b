/*
 * Receives a selected file's raw bytes together with its name.
 */
package com.bridano;

public interface FSBrowserCallback {
    public void onFileSelected(byte[] data,String fname);
}
