/*
 * Round-trips a synthetic tone through the PCMU and Speex codecs and checks sample error and
 * level, and checks that an SRV lookup with no record fails. tone() and rms() feed the two codec
 * tests: PCMU by error per sample, Speex by the level of the signal after startup.
 */
package com.telnobex.codecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.telnobex.utils.DNS;
import org.junit.Test;

public class CodecsTest
{
	/**
	 * A 440 Hz sine at 8000 samples per second with peak 8000; 160 samples are 20 ms.
	 */
	static short[] tone(int samples)
	{
		short[] pcm = new short[samples];
		for (int i = 0; i < samples; i++)
			pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		return pcm;
	}

	/**
	 * Root mean square over [from, to); an empty range gives NaN.
	 */
	static double rms(short[] pcm, int from, int to)
	{
		double sum = 0;
		for (int i = from; i < to; i++)
			sum += pcm[i] * (double) pcm[i];
		return Math.sqrt(sum / (to - from));
	}

	@Test
	public void aToneGoesThroughPCMUAndComesBackClose()
	{
		short[] in = tone(160);
		byte[] coded = new byte[160];
		short[] out = new short[160];
		PCMUEncoder encoder = new PCMUEncoder();
		PCMUDecoder decoder = new PCMUDecoder();
		assertEquals(160, encoder.Encode(in, 0, 160, coded, 0, 160));
		decoder.Decode(coded, 0, 160, out, 0, 160);
		for (int i = 0; i < 160; i++)
			assertTrue("sample " + i, Math.abs(in[i] - out[i]) <= Math.abs(in[i]) / 16 + 8);
		encoder.Close();
		decoder.Close();
	}

	@Test
	public void aToneGoesThroughSpeexWithTheFrameSizeOfItsQuality()
	{
		// Each pair is a quality and the bytes its encoder must make per 160-sample frame, for
		// example quality 4 gives 20 bytes.
		int[][] qualityBytes = { { 0, 6 }, { 1, 10 }, { 2, 15 }, { 4, 20 }, { 5, 28 } };
		for (int[] qb : qualityBytes)
		{
			int frames = 50;
			short[] in = tone(160 * frames);
			byte[] coded = new byte[qb[1] * frames];
			short[] out = new short[160 * frames];
			SpeexEncoder encoder = new SpeexEncoder(qb[0]);
			// Each frame is decoded from its own slice of bytes into its own 160 samples.
			SpeexDecoder decoder = new SpeexDecoder(4);
			assertEquals("quality " + qb[0], qb[1] * frames, encoder.Encode(in, 0, in.length, coded, 0, coded.length));
			for (int k = 0; k < frames; k++)
				decoder.Decode(coded, k * qb[1], qb[1], out, k * 160, 160);
			// The first 1600 samples, 10 frames, are left out, and the output level must lie
			// between a quarter and twice the input level.
			double ratio = rms(out, 1600, out.length) / rms(in, 1600, in.length);
			assertTrue("quality " + qb[0] + " level " + ratio, ratio > 0.25 && ratio < 2);
			encoder.Close();
			decoder.Close();
		}
	}

	@Test
	public void anSRVLookupWithNoRecordFails()
	{
		// The .invalid domain is reserved and never resolves, so a non-zero return marks the
		// failure.
		assertNotEquals(0, new DNS().ResolvSRV("_xmpp-client._tcp.no-such-host.invalid"));
	}
}
