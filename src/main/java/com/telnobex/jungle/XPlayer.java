/*
 * Reads everything arriving on the session's RTP socket on its own thread and splits it two ways.
 * Packets whose type is below 4096 are handled as STUN binding messages that add, confirm or kill
 * remote candidates in the shared session state. The rest are decoded as RTP voice and pushed to
 * an MPlayer this class owns. Candidate state is changed only while jsession.semaphore is held.
 * CheckCandidates, called from the receive loop and throttled by time, expires silent candidates,
 * picks the current one and moves an accepted session to established.
 */
package com.telnobex.jungle;

import com.telnobex.STUNMessage;
import com.telnobex.UDPSTUNSocket;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.telnobex.codecs.PCMUDecoder;
import com.telnobex.codecs.SpeexDecoder;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class XPlayer extends ZThread
{
    /**
     * The largest frame count in Main's size table is seven, and each frame decodes to SAMPLE_SIZE
     * samples, so dec_buffer holds 1120 samples.
     */
    public static final int    RTP_NUM_OF_FRAMES_READ    = 7;
    public static final int 	SAMPLE_SIZE = 160;
    
    public JungleSession    	jsession = null;
    public SpeexDecoder        speex_decoder = null;
    public PCMUDecoder        pcmu_decoder = null;
    public MPlayer    player = null;
    public RTPPacket           rtp = null;
    public short         		dec_buffer[] ;
    public int                 rtp_payload_type;
    public ZTime 				last_check;
    /**
     * Set at construction and not reset in this class, so Main ignores binding requests until
     * DEFAULT_CANDIDATE_START_DELAY microseconds have passed since the player was created.
     */
    public ZTime 				start_delay;
    public int 				sequence;
    
    public boolean    			terminate = false;
    
    public int CurrentVolume;
    public int CurrentSpeaker;
    
    /**
     * S is in microseconds and S/1000 gives milliseconds, slept in chunks of at most 500 with
     * terminate checked before each chunk. Example: 500000 gives one chunk of 500; 10000 gives one
     * chunk of 10, after which tot goes negative and the loop ends; anything under 1000 returns at
     * once.
     */
    public void MySleep(long S)
    {
    	long tot = S/1000L;
    	while(tot > 0)
    	{
    		if (terminate == true)
                return;
    		
        	ZThread.Sleep((int) Math.min(tot, 500L));
    		tot -= 500L;
    	}
    }
    
    public XPlayer(JungleSession  Session)
    {
    	super(5, "XPlayer:" + Session.session_id);
    	jsession = Session;
    	dec_buffer  = new short[SAMPLE_SIZE*RTP_NUM_OF_FRAMES_READ];
    	rtp = new RTPPacket(2000);
    	// Captured from the negotiated codec, but Main chooses the decoder from each packet's own
    	// type.
    	rtp_payload_type = jsession.best_codec.rtp_payload_type;
    	speex_decoder = new SpeexDecoder(4);
    	pcmu_decoder = new PCMUDecoder();
    	player = new MPlayer(jsession);
    	last_check = new ZTime();
    	start_delay = new ZTime();
    	sequence = 0;
    	
    	Resume();
    }
    
    /**
     * Terminate is set and the thread waited on before the player and decoders are closed, so Main
     * is not left decoding into closed objects.
     */
    public void Close()
    {
    	terminate = true;
        WaitForTermination();
        if (player != null)
        	player.Close();

	    if (speex_decoder != null)
	    	speex_decoder.Close();
	       
	    if (pcmu_decoder != null)
	    	pcmu_decoder.Close();

    }
    
    @Override
    public void Main() 
    {
    	int             from_frame_size = 0;
    	int             to_frame_size = 0;
    	int             len, header_size;
    	int             type;
    	ZTime           curtime;
    	int             frames = 0;
    	
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        
        while(this.terminate == false)
        {
            // With no socket yet, wait half a second and retry, still honouring terminate.
            if (jsession.rtp_socket == null)
            {
            	MySleep(500000L);//0.5sec
                continue;
            }
        	// Called on every pass; CheckCandidates returns at once until its interval has
        	// elapsed.
        	CheckCandidates();
        	
            // The 500 timeout stops Read from blocking indefinitely, so terminate is re-checked. A
            // return of 0 sleeps 10 ms and retries, and -1 ends the loop.
            jsession.rtp_socket.SetTimeout(500);
            
            len = jsession.rtp_socket.Read(rtp.buffer);
            
            if (len == 0)
            {
            	MySleep(10000l);
                continue;
            }
            if (len == -1)
                break;

            rtp.SetLength(len);
            type = rtp.GetType();
            curtime = new ZTime();
            
            // Types below 4096 are treated as STUN; every branch inside ends in continue, so this
            // data never reaches the decoders.
            if (type < 4096)
            {
            	STUNMessage stun_msg = new STUNMessage(rtp.buffer, len);
 
            	String id = stun_msg.GetID();
            	String username = stun_msg.GetUsername();
            	
            	// Usernames shorter than 32 characters are ignored. Longer ones split into the
            	// first 16 characters and the remainder, which are compared against candidate
            	// usernames below.
            	if (username.length() < 32)
            	{
            		continue;
            	}
            	String addr = jsession.rtp_socket.GetRemoteAddressAddress();
            	String port = jsession.rtp_socket.GetRemoteAddressPort();

            	String my_username = username.substring(0, 16);
            	String his_username = username.substring(16);
            	
            	// Marks as Dead every remote candidate whose username equals the first half, but
            	// only when this side's username equals the second half. That second condition is
            	// the same for every candidate, so either all matching candidates die or none do.
            	if (type == STUNMessage.BindingError)
            	{
        			int num_of_candi;
        			int i;
        			
            		//mark the matching candidate as dead
                	jsession.semaphore.Wait();
                    num_of_candi = jsession.GetHISCandidatesNum();
                    for (i=0; i<num_of_candi; i++)
                	{
            			if (jsession.his_candidates[i].c_username.equals(my_username) 
                    			&& jsession.my_candidate.c_username.equals(his_username))
                    	{
                    		jsession.his_candidates[i].operational = JungleHISCandidate.State.Dead;
                		}
                	}
                	jsession.semaphore.Signal();
                	
                	continue;
            	}
            	
            	if (type == STUNMessage.BindingRequest)
            	{
            		// Requests are answered only after the start delay, and only when the first
            		// half equals this side's candidate username.
            		if (curtime.MicroSecondsFrom(start_delay).Int64() > JungleSession.DEFAULT_CANDIDATE_START_DELAY
            				&& jsession.my_candidate.c_username.equals(my_username))
	            	{
	        			int num_of_candi;
	        			int i;
	        			
	                	jsession.semaphore.Wait();
	
                		//add the given address to the candidates and send binding response to that address
	                    
	                    num_of_candi = jsession.GetHISCandidatesNum();
	                    boolean candi_is_missing = true;
	                    
	                    for (i=0; i<num_of_candi; i++)
	                	{
	            			// A known candidate must match the second half, the source address and
	            			// the source port. It gets a BindingResponse carrying the request's ID
	            			// and username, sent back to that source.
	            			if (jsession.his_candidates[i].c_username.equals(his_username) 
	                    			&& jsession.his_candidates[i].c_address.equals(addr) 
	                    			&& jsession.his_candidates[i].c_port.equals(port) 
	                    			)
	                    	{
	                    		//send binding reply
	                    		STUNMessage pong = new STUNMessage(STUNMessage.BindingResponse);
	                    		pong.SetID(id);
	                    		pong.AddUsername(username);
	                    		
	                    		try {
	                    			// If resolving the address or parsing the port throws, the
	                    			// exception is ignored and the response goes to whatever
	                    			// sendto_addr held before.
	                    			jsession.rtp_socket.sendto_addr = new InetSocketAddress(InetAddress.getByName(addr), Integer.parseInt(port));
	                			} catch (Throwable t) {
	                			}
	                    		
	                			jsession.rtp_socket.Write(pong.GetBytes(), pong.GetLength());

	                    		candi_is_missing = false;
	                    		
	                    		jsession.his_candidates[i].c_address = addr;
		                    	jsession.his_candidates[i].c_port = port;
	                    		
	                    		break;
	                    	}
	                	}
	                    // An unknown source is only recorded, typed local for RFC 1918 addresses
	                    // and stun otherwise. No response is sent for this request; a later
	                    // request matching the appended candidate can be answered.
	                    if (candi_is_missing == true)
	                    {
		                    String type_candi;
		                    if (UDPSTUNSocket.IsRFC1918(addr))
		                    	type_candi = "local";
		                    else
		                    	type_candi = "stun";
		                    JungleHISCandidate his_candidate = new JungleHISCandidate("udp", "0", his_username, "ADDED_BY_RTP_SES", type_candi, "0", "0", addr, port);
		                    jsession.AppendHISCandidate(his_candidate);
	                    }
	                	jsession.semaphore.Signal();
	            	}
            	}
            	
            	if (type == STUNMessage.BindingResponse)
            	{
                	int num_of_candi;
                	
                	// Any binding response counts as received traffic, since last_rtp_received is
                	// updated before any candidate is matched.
                	jsession.semaphore.Wait();
            		//got my ping reply, mark the corresponding remote ice-candidate as ok 
            		
            		jsession.last_rtp_received = curtime;

                    num_of_candi = jsession.GetHISCandidatesNum();
                    boolean unknown_candi = true;
                	for (int i=0; i<num_of_candi; i++)
                	{
                		// The first candidate whose username equals the first half, with this
                		// side's username equal to the second half, takes the source address and
                		// port. It is marked TestedOK and gets a fresh pong time, which
                		// CheckCandidates uses for its 5 second timeout.
                		if (jsession.his_candidates[i].c_username.equals(my_username) 
                    			&& jsession.my_candidate.c_username.equals(his_username)
                			)
                    	{
                			if (	
	                    			jsession.his_candidates[i].c_address.equals(addr) == false 
	                    			)
	            			{
	            					jsession.his_candidates[i].c_address = addr;
	            			}
                			if (	
	                    			jsession.his_candidates[i].c_port.equals(port) == false 
	                    			)
	            			{
	            					jsession.his_candidates[i].c_port = port;
	            			}

                			jsession.his_candidates[i].operational = JungleHISCandidate.State.TestedOK;
                			jsession.his_candidates[i].last_pong_received = curtime;
                			
                			unknown_candi = false;
                			break;
                    	}
                	}
                	jsession.semaphore.Signal();
            	}
            	continue;
            }
            
            //GOT RTP PACKET

            header_size = rtp.GetHeaderSize();
            
            frames = 0;
            from_frame_size = 0;
            to_frame_size = 0;
        	
            // Only the payload length selects the per-frame byte size and frame count, and every
            // frame decodes to SAMPLE_SIZE samples. Example: 42 bytes after the header is 7 frames
            // of 6 bytes, giving 1120 samples. A length not in the table leaves frames at 0, so
            // nothing is decoded and Write receives a length of 0.
            if (rtp.Length() - header_size == 20)
        	{
            	from_frame_size = 20;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 1;
            }else if (rtp.Length() - header_size == 42)
        	{
            	from_frame_size = 6;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 7;
            }else if (rtp.Length() - header_size == 18)
        	{
            	from_frame_size = 6;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 3;
            }else if (rtp.Length() - header_size == 12)
        	{
            	from_frame_size = 6;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 2;
            }else if (rtp.Length() - header_size == 6)
        	{
            	from_frame_size = 6;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 1;
            }else if (rtp.Length() - header_size == 30)
        	{
            	from_frame_size = 10;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 3;
            }else if (rtp.Length() - header_size == 10)
        	{
            	from_frame_size = 10;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 1;
            }else if (rtp.Length() - header_size == 70)
        	{
            	from_frame_size = 10;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 7;
            }else if (rtp.Length() - header_size == 45)
        	{
            	from_frame_size = 15;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 3;
            }else if (rtp.Length() - header_size == 15)
        	{
            	from_frame_size = 15;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 1;
            }else if (rtp.Length() - header_size == 40)
        	{
            	from_frame_size = 20;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 2;
            }else if (rtp.Length() - header_size == 60)
        	{
            	from_frame_size = 20;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 3;
            }else if (rtp.Length() - header_size == 28)
        	{
            	from_frame_size = 28;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 1;
            }else if (rtp.Length() - header_size == 56)
        	{
            	from_frame_size = 28;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 2;
            }else if (rtp.Length() - header_size == 84)
        	{
            	from_frame_size = 28;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 3;
            }else if (rtp.Length() - header_size == 114)
        	{
            	from_frame_size = 38;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 3;
            }else if (rtp.Length() - header_size == 76)
        	{
            	from_frame_size = 38;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 2;
            }else if (rtp.Length() - header_size == 38)
        	{
            	from_frame_size = 38;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 1;
            }else if (rtp.Length() - header_size == 138)
        	{
            	from_frame_size = 46;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 3;
            }else if (rtp.Length() - header_size == 92)
        	{
            	from_frame_size = 46;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 2;
            }else if (rtp.Length() - header_size == 46)
        	{
            	from_frame_size = 46;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 1;
            }else if (rtp.Length() - header_size == 160)
        	{
            	from_frame_size = 160;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 1;
            }else if (rtp.Length() - header_size == 320)
        	{
            	from_frame_size = 160;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 2;
            }else if (rtp.Length() - header_size == 480)
        	{
            	from_frame_size = 160;
            	to_frame_size = SAMPLE_SIZE;
            	frames = 3;
            }
            //That means we have our data
        	for(int k=0; k<frames; k++)
        	{
            	// The low 7 bits of the type pick the decoder: 0 goes to pcmu_decoder, 13 produces
            	// no samples and any other value goes to speex_decoder. Frame k is read at
            	// header_size + k*from_frame_size and written at sample k*to_frame_size. For
            	// example, with a 12 byte header and 6 byte frames, frame 2 is read from offset 24
            	// and written at sample 320.
            	switch(type & 0x7f)
            	{
	                case 	0:
                    {
                        pcmu_decoder.Decode(rtp.buffer, k*from_frame_size+header_size, from_frame_size, dec_buffer, k*to_frame_size, to_frame_size);
	                break;
                    }
	                case 	13:
	                {
	                	// Zeroing to_frame_size also makes the Write after the loop pass 0
	                	// samples, so the whole packet adds nothing to the player.
	                	to_frame_size = 0;//TODO : we need to generate comfort noise here
	                	break;
	                }
	                default:
                    {
                        speex_decoder.Decode(rtp.buffer, k*from_frame_size+header_size, from_frame_size, dec_buffer, k*to_frame_size, to_frame_size);
                    break;
                    }
	                
            	}
        	}
            // The length is frames * to_frame_size, for example 3 * 160 = 480 samples. MPlayer
            // drops its oldest queued samples if this would exceed its 6000 sample queue.
            player.Write(dec_buffer, frames*to_frame_size);
            
            int s = rtp.GetSequenceNumber();
            
            if (((s-sequence) > 1 ))
            {
            	//lost packets are not concealed
            }
            
            sequence = s;
        }
    }

    /**
     * Runs at most once per DEFAULT_CANDIDATE_CHECK_AVAIL microseconds, measured from last_check,
     * which is set at construction and after each check that runs. Under the session semaphore it
     * marks every remote candidate with no pong for 5,000,000 microseconds (5 s) as TestedFail. It
     * then asks the session for the best candidate and makes it current, null if there is none.
     */
    public void CheckCandidates()
    {
		ZTime time = new ZTime();
		JungleHISCandidate best_candidate;
		
		if (time.MicroSecondsFrom(last_check).Int64() < JungleSession.DEFAULT_CANDIDATE_CHECK_AVAIL)//not yet time to check candidates
        	return;
		
		jsession.semaphore.Wait();
		
    	int avail = 0;
        int num_of_candi = jsession.GetHISCandidatesNum();

        //check timeout
        for (int i=0; i<num_of_candi; i++)
    	{
    		if (jsession.his_candidates[i] != null)
    		{
    			if (time.MicroSecondsFrom(jsession.his_candidates[i].last_pong_received).Int64() >= 5000000) 
    			{
    				jsession.his_candidates[i].operational = JungleHISCandidate.State.TestedFail;
    			}else
    			{
    				avail++;
    			}
    		}
    	}
        
		last_check = time;
		
    	best_candidate = jsession.FindBestCandidate();
    	if ((best_candidate != null) && (best_candidate != jsession.current_candidate))
        { 
    		//CHANGE CANDIDATE
        }
        
    	// The first branch sets a state the second does not test, so at most one callback fires
    	// per check, and only on leaving an accepted state. The callback runs while the session
    	// semaphore is still held.
    	if ((best_candidate != null) && (jsession.state == JungleSession.State.OutgoingAccepted))
        { 
    		jsession.state = JungleSession.State.OutgoingEstablished;
    		jsession.session_begin = time;
    		jsession.callback.onOutgoingEstablished(jsession.session_id, jsession.session_remote);
        }
    	if ((best_candidate != null) && (jsession.state == JungleSession.State.IncomingAccepted))
        { 
    		jsession.state = JungleSession.State.IncomingEstablished;
    		jsession.session_begin = time;
    		jsession.callback.onIncomingEstablished(jsession.session_id, jsession.session_remote);
        }
    	
		jsession.current_candidate = best_candidate;
		
		jsession.semaphore.Signal();
    }
}
