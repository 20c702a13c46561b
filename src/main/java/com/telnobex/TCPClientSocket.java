/*
 * Runs a client TCP connection on its own ZThread. Main retries socket.Open, reports the outcome
 * through the callback, then reads into an 8192-byte buffer until Terminate or an error.
 * StartConnection calls Resume; Terminate sets the flag, closes the socket and calls
 * WaitForTermination.
 */
package com.telnobex;

public class TCPClientSocket extends ZThread
{
    ZConnection netcon;
    TCPSocket   socket;
    TCPClientCallback callback;
    
    boolean     terminate = false;
    String      host, port;

    public TCPClientSocket(ZConnection Netcon, String Host, String Port, TCPClientCallback Callback)
    {
        netcon = Netcon;
        callback = Callback;
        host = Host;
        port = Port;
        socket = new TCPSocket(Netcon, Host, Port);
    }
    
    public void StartConnection()
    {
        Resume();
    }
    
    public void Terminate()
    {
        terminate = true;
        socket.Close();
        WaitForTermination();
    }
    
    public void Main()
    {
        int i = 0;

        // Up to 40 attempts with Sleep(400) after each failure; i reaches 40 only when every
        // attempt fails.
        do
        {
            if (socket.Open())
                break;
            Sleep(400);
            i++;
        } while (i < 40 && !terminate);
        
        if (terminate)
        {
            socket.Close();
            return;
        }
        if (i == 40)
        {
            terminate = true;
            callback.onTCPConnectionFailed(host, port);
            return;
        }
        
        callback.onTCPConnectionEstablished(socket.socket, host, port);
        
        byte[] buf = new byte[8192];
        int len = 0;
        
        socket.SetTimeout(5000);
        while (!terminate)
        {
            // Negative ends the loop and zero counts as a timeout. buf is reused on every read.
            len = socket.Read(buf);
            if (len < 0)
                break;
            if (len > 0)
                callback.onTCPRead(buf, len);
            if (len == 0)
                callback.onTCPReadTimeout();
        }
        
        // A failure after Terminate is not reported.
        if (len < 0 && !terminate)
            callback.onTCPReadError(len);
        
    }
    
}
