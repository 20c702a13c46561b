/*
 * Runs XMPP file transfers in both directions, negotiated by stream initiation and carried as
 * in-band bytestream IQs. For incoming files, onSI records an offer and waits for Accept or
 * Reject, then onOpenIBB, onDataIBB and onCloseIBB collect the blocks in memory and save them on
 * close. For outgoing files, SendIBB makes the offer, and once it is accepted StartIBB opens the
 * stream, SendBlockIBB sends one acknowledged block after another, and SendCloseIBB ends the
 * stream. Both directions share the data table keyed by stream id, and the ending paths report
 * through onFTFinished and drop the entry.
 */
package com.bridano;

import com.telnobex.FastXml;
import com.telnobex.utils.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

// XEP-0096 implementation

public class XMPPFileTransfer
{
	/**
	 * Status codes passed to onFTFinished.
	 */
	public static int FT_CANCELLED	= 1;
	public static int FT_SUCCESS	= 2;
	public static int FT_FAILED		= 3;
	
	/**
	 * Live transfers keyed by stream id: onSI adds incoming ones, SendIBB adds outgoing ones, and
	 * the IBB handlers look them up by the sid attribute.
	 */
	private Hashtable<String,XMPPFileTransferData> data = new Hashtable<String,XMPPFileTransferData>();
	
	private XMPPFileTransferCallback callback = null;
	
	public XMPPFileTransfer(XMPPFileTransferCallback Callback)
	{
		callback = Callback;
	}
	
	/**
	 * A set with an unknown sid creates a pending incoming transfer, a repeated sid is ignored,
	 * and a result for a known sid does nothing.
	 */
	public void onSI(final FastXml SI,final String from,final String to,final String iq_type,final String iq_id)
	{
		final String sid = SI.attr("id");

		if(iq_type.equals("set"))
		{
			if(!data.containsKey(sid))
			{
				String name = SI.child("file").attr("name");
				int size = 0;
				// If size is missing or not numeric it stays 0, which gives a zero-length receive
				// buffer, so the first non-empty data block fails in AppendData.
				try { size = Integer.parseInt(SI.child("file").attr("size")); } catch(Throwable ee) {}
				String hash = SI.child("file").attr("hash");
				String desc = SI.child("file").child("desc").text();
				
				FastXml field = SI.child("feature").child("x").child("field");
				FastXml option = new FastXml();
				String method = null;
				// nextChild walks the options of the stream-method field, and the first one whose
				// value is the IBB namespace is chosen. If there is none, the offer gets an error
				// reply.
				while(field.nextChild(option))
				if(option.child("value").text().equals("http://jabber.org/protocol/ibb"))
				{
					method = option.child("value").text();
					break;
				}
				
				if(method==null)
				{
					callback.IQSendError(iq_id,from);
					return;
				}
					
				// The receive buffer is sized to the declared file size, so the whole file is held
				// in memory until Save.
				XMPPFileTransferData item = new XMPPFileTransferData(callback.getContext(),size);
				item.name = name;
				item.hash = hash;
				item.size = size;
				item.desc = desc;
				item.from = from;
				item.method = method;
				item.sid = sid;
				// The offer's IQ id is kept because Accept or Reject answers that IQ later.
				item.iq_id = iq_id;
				item.incoming = true;
				item.accepted = false;
				
				data.put(sid,item);
				
				callback.onFTIncoming(sid,from,name,size,desc);
			}
		}
		else
		if(iq_type.equals("result"))
		{
			if(data.containsKey(sid))
			{
			}
		}
	}
	
	/**
	 * Takes the peer's block-size if it parses and keeps the default of 4096 if it does not, then
	 * acknowledges the open and reports zero progress.
	 */
	public void onOpenIBB(final FastXml Open,final String from,final String to,final String iq_type,final String iq_id)
	{
		if(iq_type.equals("set"))
		{
			String sid = Open.attr("sid");
			if(!data.containsKey(sid))
			{
				callback.IQSendError(iq_id,from);
			}
			else
			{
				final XMPPFileTransferData item = data.get(sid);
				
				try { item.block_size = Integer.parseInt(Open.attr("block-size")); } catch(Throwable ee) {}
				
				callback.IQSendResult(iq_id,from);
				callback.onFTProgress(item.sid,item.from,item.name,item.size,0);
			}
		}
	}

	/**
	 * Saves what arrived, acknowledges the close, then picks a status. A failed save gives FAILED,
	 * fewer bytes than declared gives CANCELLED (for example 8192 of 10000), and anything else
	 * gives SUCCESS.
	 */
	public void onCloseIBB(final FastXml Close,final String from,final String to,final String iq_type,final String iq_id)
	{
		if(iq_type.equals("set"))
		{
			String sid = Close.attr("sid");
			if(!data.containsKey(sid))
			{
				callback.IQSendError(iq_id,from);
			}
			else
			{
				XMPPFileTransferData item = data.get(sid);
				
				boolean saved = item.Save();
				
				callback.IQSendResult(iq_id,from);
				if(!saved)
					callback.onFTFinished(item.sid,item.from,item.name,FT_FAILED,item.tx_rx_size,"incoming");
				else
				if(item.tx_rx_size<item.size)
					callback.onFTFinished(item.sid,item.from,item.name,FT_CANCELLED,item.tx_rx_size,"incoming");
				else
					callback.onFTFinished(item.sid,item.from,item.name,FT_SUCCESS,item.tx_rx_size,"incoming");
				data.remove(sid);				
			}
		}
	}
	
	/**
	 * Returns true when the block was stored. A payload that does not decode or would overflow the
	 * buffer causes an error reply, FAILED, a save of the partial data and removal of the entry.
	 */
	public boolean onDataIBB(final FastXml Data,final String from,final String to,final String iq_type,final String iq_id)
	{
		String sid = Data.attr("sid");
		if(!data.containsKey(sid))
		{
			callback.IQSendError(iq_id,from);
			return false;
		}
		else
		{
			XMPPFileTransferData item = data.get(sid);
			
			byte buf[] = Base64.decodeToBytes(Data.text());
			// Short-circuit evaluation means AppendData runs only on a successfully decoded block.
			if(buf==null
			||
			!item.AppendData(buf)
			)
			{
				callback.IQSendError(iq_id,from);
				callback.onFTFinished(item.sid,item.from,item.name,FT_FAILED,item.tx_rx_size,"incoming");
				item.Save();
				data.remove(sid);
				return false;
			}
			else
			{
				callback.IQSendResult(iq_id,from);
				callback.onFTProgress(item.sid,item.from,item.name,item.size,item.tx_rx_size);
				return true;
			}
		}
	}

	/**
	 * Answers the stored offer IQ with a submit form naming the chosen method and marks the
	 * transfer accepted. Reject later uses that flag. An unknown SID is ignored.
	 */
	public void Accept(final String SID)
	{
		if(data.containsKey(SID))
		{
			XMPPFileTransferData item = data.get(SID);

			String xml = 
			"<si xmlns='http://jabber.org/protocol/si'>"+
			"<file xmlns='http://jabber.org/protocol/si/profile/file-transfer'/>"+
			"<feature xmlns='http://jabber.org/protocol/feature-neg'>"+
			"<x xmlns='jabber:x:data' type='submit'>"+
			"<field var='stream-method'><value>"+item.method+"</value></field></x></feature></si>";
			
			callback.IQSendResult(item.iq_id,item.from,xml);
			
			item.accepted = true;
			
			callback.onFTIncomingAccepted(item.sid,item.from,item.name);
		}
	}

	/**
	 * Cancels only IBB transfers. An accepted transfer gets a close set, while an incoming offer
	 * not yet accepted gets an error reply to its offer IQ. Incoming partial data is saved before
	 * CANCELLED is reported.
	 */
	public void Reject(final String SID)
	{
		if(data.containsKey(SID))
		{
			XMPPFileTransferData item = data.get(SID);

			if(item.method.equals("http://jabber.org/protocol/ibb"))
			{
				if(item.incoming)
				{
					if(item.accepted)
					{
						String xml = "<close xmlns='http://jabber.org/protocol/ibb' sid='"+item.sid+"'/>";
						callback.IQSendSet(item.from,xml);
					}
					else
					{
						callback.IQSendError(item.iq_id,item.from);
					}
					item.Save();
					callback.onFTFinished(item.sid,item.from,item.name,FT_CANCELLED,item.tx_rx_size,"incoming");
				}
				else
				{
					if(item.accepted)
					{
						String xml = "<close xmlns='http://jabber.org/protocol/ibb' sid='"+item.sid+"'/>";
						callback.IQSendSet(item.from,xml);
					}
					callback.onFTFinished(item.sid,item.from,item.name,FT_CANCELLED,item.tx_rx_size,"outgoing");					
				}
				data.remove(SID);
			}
		}
	}

	/**
	 * name is a file path, and only its last element is sent as the offered name. The new sid is
	 * also used as the offer's IQ id.
	 */
	public void SendIBB(final String barejid,final String name,final String desc)
	{
		final String sid = MakeSID();
		
		// The outgoing side reads from a file stream, so it needs no receive buffer.
		final XMPPFileTransferData item = new XMPPFileTransferData(callback.getContext(),0);
		item.file = new File(name);
		item.name = item.file.getName();
		item.size = item.file.length();
		item.desc = desc;
		item.from = barejid;
		item.method = "http://jabber.org/protocol/ibb";
		item.sid = sid;
		item.iq_id = sid;
		item.incoming = false;
		item.accepted = false;
		
		data.put(sid,item);
		
		try
		{
			item.input = new FileInputStream(item.file);
		}
		catch(Throwable e)
		{
			callback.onFTFinished(item.sid,item.from,item.name,FT_FAILED,item.tx_rx_size,"outgoing");
			data.remove(item.sid);
			return;
		}
		
		String xml = 
		"<si xmlns='http://jabber.org/protocol/si' id='"+sid+"' profile='http://jabber.org/protocol/si/profile/file-transfer'>"+
		"<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='"+FastXml.xmlEscape(item.name)+"' size='"+item.size+"'>"+
		"<desc>"+FastXml.xmlEscape(item.desc)+"</desc>"+
		"</file>"+
		"<feature xmlns='http://jabber.org/protocol/feature-neg'>"+
		"<x xmlns='jabber:x:data' type='form'>"+
		"<field var='stream-method' type='list-single'>"+
		"<option><value>"+item.method+"</value></option></field></x></feature></si>";

		// On a non-error reply, item.from becomes the address the answer came from, so the IBB IQs
		// go to that exact responder. An error reply ends the transfer as FAILED.
		callback.IQSendSet(barejid,sid,xml,new IQResultCallback()
		{
			public void IQResult(FastXml Stanza,String from,String to,String id,String type)
			{
				if(type.equals("error"))
				{
					callback.onFTFinished(item.sid,item.from,item.name,FT_FAILED,item.tx_rx_size,"outgoing");
					data.remove(item.sid);
				}
				else
				{
					item.from = from;
					item.accepted = true;
					callback.onFTOutgoingAccepted(sid,item.from,item.name,item.size);
					StartIBB(item);
				}
			}				
		});
	
		// This is reported after the offer is handed to IQSendSet, so the result callback may
		// already have run.
		callback.onFTOutgoing(sid,item.from,item.name,item.size,item.desc);
	}
	
	/**
	 * Opens the stream with the current block_size, which is 4096 unless changed. Acknowledgement
	 * of the open starts the block chain.
	 */
	public void StartIBB(final XMPPFileTransferData item)
	{
		String open_id = MakeSID();
		String open_xml = "<open xmlns='http://jabber.org/protocol/ibb' block-size='"+item.block_size+"' sid='"+item.sid+"' stanza='iq'/>";
		callback.IQSendSet(item.from,open_id,open_xml,new IQResultCallback()
		{
			public void IQResult(FastXml Stanza,String from,String to,String id,String type)
			{
				if(type.equals("error"))
				{
					callback.onFTFinished(item.sid,item.from,item.name,FT_FAILED,item.tx_rx_size,"outgoing");
					data.remove(item.sid);
				}
				else
				{
					SendBlockIBB(item);
				}
			}				
		});
	}

	/**
	 * Sends one block per call and the next only from this block's result handler, so only one
	 * block is outstanding. For example, a 10000-byte file at 4096 goes as 4096, 4096 and 1808
	 * with seq 0, 1 and 2. Then read returns -1 and the stream is closed.
	 */
	public void SendBlockIBB(final XMPPFileTransferData item)
	{
		final String send_id = MakeSID();
		int len = -1;
		String block = "";
		try
		{
			byte[] buf = new byte[item.block_size];
			len = item.input.read(buf);
			if(len>0)
				block = Base64.encodeBytes(buf,0,len,0);
		}
		catch(Throwable e) { }
		
		// len stays -1 if the read throws, so a read failure ends the stream with a close just
		// like end of file.
		if(len<=0)
		{
			SendCloseIBB(item);
		}
		else
		{
			String send_xml = "<data xmlns='http://jabber.org/protocol/ibb' seq='"+item.seq+"' sid='"+item.sid+"'>"+block+"</data>";
			callback.IQSendSet(item.from,send_id,send_xml,new IQResultCallback()
			{
				public void IQResult(FastXml Stanza,String from,String to,String id,String type)
				{
					if(!type.equals("result"))
					{
						callback.onFTFinished(item.sid,item.from,item.name,FT_FAILED,item.tx_rx_size,"outgoing");
						data.remove(item.sid);
					}
					else
					{
						SendBlockIBB(item);
					}
				}				
			});

			// seq grows by one per block sent, giving each data stanza the next number.
			item.seq++;
			item.tx_rx_size+=len;
			callback.onFTProgress(item.sid,item.from,item.name,item.size,item.tx_rx_size);
		}
	}
	
	/**
	 * Either reply to the close ends the transfer and drops its entry.
	 */
	public void SendCloseIBB(final XMPPFileTransferData item)
	{
		String close_id = MakeSID();
		String close_xml = "<close xmlns='http://jabber.org/protocol/ibb' sid='"+item.sid+"'/>";
		callback.IQSendSet(item.from,close_id,close_xml,new IQResultCallback()
		{
			public void IQResult(FastXml Stanza,String from,String to,String id,String type)
			{
				if(type.equals("error"))
					callback.onFTFinished(item.sid,item.from,item.name,FT_FAILED,item.tx_rx_size,"outgoing");
				else
					callback.onFTFinished(item.sid,item.from,item.name,FT_SUCCESS,item.tx_rx_size,"outgoing");
				data.remove(item.sid);
			}				
		});
	}
	
	/**
	 * Builds an eight-character string of decimal digits. Each byte is 48 plus (nanoTime+i) mod
	 * 10, which is an ASCII digit for non-negative times, and only the first 8 of the 16 bytes are
	 * used.
	 */
	public String MakeSID()
	{
		byte buf[] = new byte[16];
		for(int i=0;i<16;i++)
		{
			buf[i] = (byte)(48+((System.nanoTime()+i)%10));
		}
		return new String(buf,0,8);
	}
}
