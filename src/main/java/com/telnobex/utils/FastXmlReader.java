package com.telnobex.utils;

import com.telnobex.FastXml;

// Cuts the character stream of a UTF8Reader into top-level XML elements
public class FastXmlReader
{
	UTF8Reader reader;
	char[] buf = new char[16384];
	int len = 0;
	FastXml probe = new FastXml();

	public FastXmlReader(UTF8Reader Reader)
	{
		reader = Reader;
	}

	// >0: Xml holds one complete element; 0: timeout with no complete element; <0: end of the stream or an error
	public int read(FastXml Xml)
	{
		while (true) {
			if (len > 0) {
				probe.setInput(buf, 0, len);
				int end = probe.next(0);
				if (end == -2)
					return -1;
				if (end > 0) {
					char[] element = new char[end];
					System.arraycopy(buf, 0, element, 0, end);
					System.arraycopy(buf, end, buf, 0, len - end);
					len -= end;
					Xml.setInput(element, 0, end);
					return end;
				}
			}
			if (buf.length - len < 4) { // room for a whole character
				char[] bigger = new char[buf.length * 2];
				System.arraycopy(buf, 0, bigger, 0, len);
				buf = bigger;
			}
			int n = reader.read(buf, len, buf.length - len);
			if (n <= 0)
				return n;
			len += n;
		}
	}
}
