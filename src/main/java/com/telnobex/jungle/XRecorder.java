/*
 * Records 8 kHz 16-bit mono microphone audio on its own thread, encodes each frame with PCMU or
 * Speex as the session's chosen codec says, adds a 12-byte RTP header and writes the packet to the
 * session's current remote candidate. Each pass first sends any due STUN binding requests over the
 * same RTP socket. Candidate reads and socket writes happen between the session semaphore's Wait
 * and Signal.
 */
package com.telnobex.jungle;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telnobex.STUNMessage;
import com.telnobex.ZThread;
import com.telnobex.ZTime;
import com.telnobex.codecs.PCMUEncoder;
import com.telnobex.codecs.SpeexEncoder;

import java.net.InetSocketAddress;
import java.security.SecureRandom;

// Reads the microphone, encodes with the session's codec and sends RTP to the current candidate;
// sends the STUN binding requests that test the remote candidates
public class XRecorder extends ZThread
{
	public static final int SAMPLE_SIZE = XPlayer.SAMPLE_SIZE;

	public JungleSession jsession;
	SpeexEncoder speex_encoder = null;
	PCMUEncoder pcmu_encoder = null;
	int payload_type;
	ZTime created = new ZTime();

	public XRecorder(JungleSession Session)
	{
		super(5, "XRecorder:" + Session.session_id);
		jsession = Session;
		payload_type = jsession.best_codec.rtp_payload_type;
		Resume();
	}

	public void Close()
	{
		WaitForTermination();
	}

	/**
	 * Maps the codec's bitrate string to a Speex quality level; any other string, such as "8000",
	 * gives 4.
	 */
	static int SpeexQuality(String Bitrate)
	{
		if (Bitrate.equals("2150")) return 0;
		if (Bitrate.equals("3950")) return 1;
		if (Bitrate.equals("5950")) return 2;
		if (Bitrate.equals("11000")) return 5;
		return 4;
	}

	@Override
	public void Main()
	{
		if (payload_type == 0)
			pcmu_encoder = new PCMUEncoder();
		else
			speex_encoder = new SpeexEncoder(SpeexQuality(jsession.best_codec.bitrate));

		int min = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer holds at least ten frames of 2-byte samples, or the platform minimum when
		// that is larger.
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(min, SAMPLE_SIZE * 2 * 10));
		record.startRecording();

		short[] samples = new short[SAMPLE_SIZE];
		byte[] packet = new byte[12 + SAMPLE_SIZE];
		int sequence = new SecureRandom().nextInt(65536);
		int timestamp = 0;
		int ssrc = new SecureRandom().nextInt();
		long next_frame = ZTime.GetMillis();

		while (!terminate)
		{
			SendPings();

			int got = record.read(samples, 0, SAMPLE_SIZE);
			// A failed or empty read sends nothing and leaves sequence and timestamp unchanged.
			if (got <= 0) {
				Sleep(20);
				continue;
			}
			// one frame each 20 ms, also where the source does not block
			long wait = next_frame - ZTime.GetMillis();
			if (wait > 0)
				Sleep((int) wait);
			// The schedule may lag the clock by at most 100 ms: with next_frame at 1000 and the
			// clock at 1500 after a stall, it becomes 1400, so only the few frames until it passes
			// the clock skip the sleep.
			next_frame = Math.max(next_frame + 20, ZTime.GetMillis() - 100);

			int len;
			if (pcmu_encoder != null)
				len = pcmu_encoder.Encode(samples, 0, SAMPLE_SIZE, packet, 12, SAMPLE_SIZE);
			else
				len = speex_encoder.Encode(samples, 0, SAMPLE_SIZE, packet, 12, SAMPLE_SIZE);
			if (len <= 0)
				continue;

			// 0x80 is RTP version 2 with no padding, extension or CSRCs; byte 1 carries the
			// payload type, with the marker bit clear while the type is below 128.
			packet[0] = (byte) 0x80;
			packet[1] = (byte) payload_type;
			packet[2] = (byte) (sequence >> 8);
			packet[3] = (byte) sequence;
			// Timestamp and SSRC go out big-endian: i = 0 shifts by 24, so the high byte comes
			// first.
			for (int i = 0; i < 4; i++) {
				packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
				packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
			}
			// The sequence wraps from 65535 to 0; the timestamp advances by the samples in the
			// frame, and its int overflow keeps the 32-bit wraparound.
			sequence = (sequence + 1) & 0xffff;
			timestamp += SAMPLE_SIZE;

			jsession.semaphore.Wait();
			JungleHISCandidate to = jsession.current_candidate;
			if (to != null)
				jsession.rtp_socket.Write(packet, 12 + len, Address(to));
			jsession.semaphore.Signal();
		}

		record.stop();
		record.release();
		if (pcmu_encoder != null)
			pcmu_encoder.Close();
		if (speex_encoder != null)
			speex_encoder.Close();
	}

	// binding requests to each live remote candidate: often until it answers, then as keepalive
	void SendPings()
	{
		ZTime now = new ZTime();
		// No pings are sent until the session-wide start delay has passed since this recorder was
		// created; times are compared in microseconds.
		if (now.MicroSecondsFrom(created).Int64() < JungleSession.DEFAULT_CANDIDATE_START_DELAY)
			return;

		jsession.semaphore.Wait();
		int num = jsession.GetHISCandidatesNum();
		for (int i = 0; i < num; i++)
		{
			JungleHISCandidate his = jsession.his_candidates[i];
			if (his == null || his.operational == JungleHISCandidate.State.Dead)
				continue;
			// Candidates that passed the test are pinged at the second interval, untested ones at
			// the first.
			long interval = (his.operational == JungleHISCandidate.State.TestedOK)
					? JungleSession.DEFAULT_CANDIDATE_PING_INTERVAL2 : JungleSession.DEFAULT_CANDIDATE_PING_INTERVAL1;
			if (now.MicroSecondsFrom(his.last_ping_sent).Int64() < interval)
				continue;
			InetSocketAddress addr = Address(his);
			if (addr == null)
				continue;
			STUNMessage ping = new STUNMessage(STUNMessage.BindingRequest);
			ping.AddUsername(his.c_username + jsession.my_candidate.c_username);
			jsession.rtp_socket.Write(ping.GetBytes(), ping.GetLength(), addr);
			his.last_ping_sent = now;
		}
		jsession.semaphore.Signal();
	}

	/**
	 * Returns null when the port does not parse or anything else fails, and SendPings then skips
	 * that candidate.
	 */
	static InetSocketAddress Address(JungleCandidate C)
	{
		try {
			return new InetSocketAddress(C.c_address, Integer.parseInt(C.c_port));
		} catch (Throwable e) {
			return null;
		}
	}
}
