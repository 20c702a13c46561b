/*
 * Connects the transfer engine to its host: lifecycle notifications for the caller, IQ sending
 * primitives, and the Android context used to locate saved files. The engine calls these from its
 * stanza handlers and reply callbacks.
 */
package com.bridano;

import android.content.Context;

public interface XMPPFileTransferCallback
{
	public Context getContext();
	
	// incoming file transfer
	public void onFTIncoming(final String sid,final String from,final String name,final long size,final String desc);
	public void onFTIncomingAccepted(final String sid,final String from,final String name);
	
	// outgoing file transfer
	public void onFTOutgoing(final String sid,final String from,final String name,final long size,final String desc);
	public void onFTOutgoingAccepted(final String sid,final String from,final String name,final long size);
	
	// ft on progress
	public void onFTProgress(final String sid,final String from,final String name,final long size,final long transferred);

	// ft finished
	public void onFTFinished(final String sid,final String from,final String name,final int status,final long transferred,final String direction);
	
	// own IQ
	public void IQSendSet(final String to,final String xml);
	/**
	 * The reply to this IQ is delivered to the given callback, which drives the outgoing offer,
	 * open, block and close chain.
	 */
	public void IQSendSet(final String from,final String id,final String xml,IQResultCallback callback);
	public void IQSendResult(final String id,final String to);
	/**
	 * Error reply to the peer's IQ with this id.
	 */
	public void IQSendError(final String id,final String to);
	public void IQSendResult(final String id,final String to,final String xml);
	
}
