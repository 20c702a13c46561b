/*
 * Plays decoded voice on its own thread. Write, called from another thread, appends 16-bit samples
 * to a shared queue of up to 6000 samples. Main drains that queue 480 samples at a time into an 8
 * kHz mono streaming AudioTrack on the voice-call stream. The semaphore guards buffer and
 * buffer_left, which are the only state both threads touch. After each block Main applies any
 * change to JungleSession's static volume and speaker settings. Close sets terminate and waits
 * while Main stops and releases the track and resets the audio mode.
 */
package com.telnobex.jungle;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.telnobex.ZMutex;
import com.telnobex.ZThread;

public class MPlayer extends ZThread
{
	public AudioManager am;
	
    /**
     * Queued samples always occupy indices 0 to buffer_left - 1, so Read and Write shift data down
     * instead of wrapping around.
     */
    public short buffer[] = new short[6000];
    public boolean terminate = false;
    public JungleSession jsession = null;
    public ZMutex semaphore = null;
    public int buffer_left = 0;
    public AudioTrack track;
    public int min_buf_size;
    
    /**
     * Starting at -1 makes the first loop pass apply the session volume and route, unless those
     * values are -1 themselves.
     */
    public int CurrentVolume;
    public int CurrentSpeaker;
    
    public MPlayer(JungleSession session)
    {
    	super(5, "MPlayer:" + session.session_id);
    	jsession = session;
    	buffer_left = 0;
    	semaphore = new ZMutex();

    	CurrentVolume = -1;
    	CurrentSpeaker = -1;
    	
    	Resume();
    }
    
    public void	Close()
    {
        terminate = true;
        WaitForTermination();
    }
    
    @Override
    public void Main()
    {
    	am = (AudioManager) this.jsession.callback.GetNetworkConnection().context.getSystemService(Context.AUDIO_SERVICE);
		
		min_buf_size = AudioTrack.getMinBufferSize( 
				8000, 
		        AudioFormat.CHANNEL_CONFIGURATION_MONO, 
		        AudioFormat.ENCODING_PCM_16BIT);
		
		track = new AudioTrack( 
				AudioManager.STREAM_VOICE_CALL, 
				8000, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 
				min_buf_size, 
				AudioTrack.MODE_STREAM
				);
		
        am.setMode(AudioManager.MODE_IN_CALL);
        
        // 480 samples at 8000 Hz is 60 ms per pass; Read pads with silence, so the track is fed
        // even when nothing has arrived.
        short temp[] = new short[480];
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        
        track.play();

        while(terminate == false)
        {
        	Read(temp);
        	try
        	{
        		track.write(temp, 0, temp.length);
        	}catch(Throwable t)
        	{
        		
        	}
        	
        	if (CurrentVolume != JungleSession.JungleVolume)
        	{
        		CurrentVolume = JungleSession.JungleVolume;
        		// JungleVolume is treated as a percentage: 80 gives a gain of 0.8 on both
        		// channels.
        		float vol = CurrentVolume/100.0f;
        		track.setStereoVolume(vol, vol);
        	}

        	// Values other than 0 and 1 leave the route alone, but they are still recorded so they
        	// are not re-checked on every block.
        	if (CurrentSpeaker != JungleSession.JungleSpeaker)
        	{
        		if (JungleSession.JungleSpeaker == 0)
        			RouteAudioToEarpieceSpeaker();
        		if (JungleSession.JungleSpeaker == 1)
        			RouteAudioToLoudSpeaker();
        		
        		CurrentSpeaker = JungleSession.JungleSpeaker;
        	}
        }
        
        track.stop();
        track.release();
        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
    }
    
    void Write(short buf[], int Len)
    {
		semaphore.Wait();
		if (buffer_left + Len > buffer.length)
    	{
    		// drop the oldest samples to make room for the new ones
    		int need_free = Len - (buffer.length - buffer_left);
    		System.arraycopy(buffer, need_free, buffer, 0, buffer_left - need_free);
    		System.arraycopy(buf, 0, buffer, buffer_left - need_free, Len);
    		buffer_left = buffer.length;
    	}else
    	{
    		System.arraycopy(buf, 0, buffer, buffer_left, Len);
    		buffer_left += Len;
    	}
		semaphore.Signal();
    }
    
    void Read(short buf[])
    {
    	semaphore.Wait();
    	if (buffer_left >= buf.length)
    	{
    		System.arraycopy(buffer, 0, buf, 0, buf.length);
    		System.arraycopy(buffer, buf.length, buffer, 0, buffer_left-buf.length);
    		buffer_left = buffer_left-buf.length;
    	}else
    	{
    		// Example: with 300 queued and 480 requested, the 300 are copied, indices 300 to 479
    		// are zeroed and the queue becomes empty.
    		System.arraycopy(buffer, 0, buf, 0, buffer_left);
    		for(int i=buffer_left; i<buf.length; i++)
    			buf[i] = 0;
    		buffer_left = 0;
    	}
    	semaphore.Signal();
    }

	public void RouteAudioToEarpieceSpeaker() 
	{
		am.setMode(AudioManager.MODE_IN_CALL);
		am.setSpeakerphoneOn(false);
	}

	public void RouteAudioToLoudSpeaker() 
	{
		am.setMode(AudioManager.MODE_IN_CALL);
		am.setSpeakerphoneOn(true);
	}
}
