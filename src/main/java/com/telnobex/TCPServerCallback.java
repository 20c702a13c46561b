/*
 * Events a TCP server reports: incoming connections, received bytes, timeouts and read errors.
 */
package com.telnobex;

import java.net.Socket;

public interface TCPServerCallback
{
    public void onTCPIncomingConnection(Socket socket);
    public void onTCPRead(Socket socket, byte[] buf, int len);
    public void onTCPReadTimeout();
    public void onTCPReadError(Socket socket, int error);
}
