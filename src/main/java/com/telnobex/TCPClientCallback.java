/*
 * Events a TCPClientSocket reports: the connect result, received bytes, read timeouts and read
 * errors.
 */
package com.telnobex;

import java.net.Socket;

public interface TCPClientCallback
{
    public void onTCPConnectionEstablished(Socket socket, String host, String port);    
    public void onTCPConnectionFailed(String host, String port);
    public void onTCPRead(byte[] buf, int len);
    public void onTCPReadTimeout();
    public void onTCPReadError(int error);
}
