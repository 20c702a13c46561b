/*
 * Parses XML fragments in place over one char array, where each FastXml is a window [mStart, mEnd)
 * onto it. Child views made by child, nextChild and next reuse the same array instead of copying
 * text. name, text and attr each restart the mOffset cursor at mStart and scan forward with
 * readUntil, readName and skipUntilName, so they can be called in any order. nextChild keeps its
 * place in mChildOffset, and child(name, xmlns) and body call reset, which restarts any iteration
 * in progress. Failed lookups return an empty FastXml or "" rather than null.
 */
package com.telnobex;

// Simple XML parser for XMPP protocol

public class FastXml
{
    /**
     * Shared, not copied, with every view made from this one.
     */
    private char[]  mBuf;
    /**
     * Scan cursor that every helper reads from and advances.
     */
    private int     mOffset;
    private int     mStart;
    /**
     * Exclusive end of the window; read returns -1 here.
     */
    private int     mEnd;
    /**
     * Where nextChild resumes; 0 means just after this element's opening tag.
     */
    private int     mChildOffset;
    /**
     * Depth of nested elements with the same name as the one next is closing.
     */
    private int     mNameCount;

    public  FastXml()
    {
        init();
    }
    
    public  FastXml(String S)
    {
        char[] buf = S.toCharArray();
        init();
        setInput(buf, 0, buf.length);
    }
    
    public  FastXml(char[] buf, int offset, int length)
    {
        init();
        setInput(buf, offset, length);
    }

    /**
     * Also clears mChildOffset, so a reused instance starts child iteration afresh.
     */
    public  void setInput(char[] buf, int offset, int length)
    {
        mBuf     = buf;
        mStart   = offset;
        mEnd     = offset + length;
        mChildOffset = 0;
    }

    public String toString()
    {
        return (mBuf != null)? new String(mBuf, mStart, mEnd - mStart) : "";
    }

    /**
     * Skips comments and <?...?> declarations, then strips the prefix, so "<stream:features>"
     * gives "features".
     */
    public String name()
    {
        mOffset = mStart;
        int start = skipUntilName();
        if (start == -1)
            return "";
        int end = readName();
        if (end == -1)
            return "";
        return getLocalPart(new String(mBuf, start, end - start));
    }

    public String text()
    {
        return text(true);
    }
    
    /**
     * Returns the characters between the opening tag and the first following '<', but only when
     * that '<' starts a closing tag. For "<body>a &amp; b</body>" it gives "a & b" when safe is
     * true. Content that begins with a child element gives "".
     */
    public String text(boolean safe)
    {
        mOffset = mStart;
        if (skipUntilName() == -1)
            return "";
        int start = readUntil('>');
        if (start == -1)
            return "";
        if (mBuf[mOffset-2] == '/') // self-closed tag
            return "";
        // end is just past '<', so the text stops at end-1 and the next character must be '/'.
        int end   = readUntil('<');
        if (end == -1)
            return "";
        if (read() != '/')
            return "";
        return (safe)? createSafeString(mBuf, start, end-1-start) : new String(mBuf, start, end-1-start);
    }

    /**
     * Walks the first tag's attributes in order and returns the first match, with entities
     * decoded. An unprefixed name is compared with local parts, so attr("to") also matches "x:to",
     * and attr("xmlns") matches "xmlns:stream". A prefixed name must match exactly.
     */
    public String attr(String name)
    {
        String localName = getLocalPart(name);
        boolean isLocal = (localName.length() == name.length());
        mOffset = mStart;
        if (skipUntilName() == -1)
            return "";
        int e;
        e = readName();
        if (e == -1)
            return "";
        boolean end = false;
        while (!end && skip() != -1)
        {
            int a, b;
            int c;
            switch(read())
            {
            case '>':
            case '/':
            case -1:
                end = true;
                break;
            default:
                // Step back so readName sees the attribute's first character.
                mOffset--;
                a = mOffset;
                b = readName();
                if (b == -1)
                    continue;
                c = readUntil('=');
                if (c == -1)
                    continue;
                c = skip();
                if (c == -1)
                    continue;
                int d;
                // Whatever character follows '=' and any blanks is the delimiter, so both ' and "
                // quoting work.
                int quot = read();
                if (quot == -1)
                    continue;
                d = mOffset;
                c = readUntil(quot);
                if (c == -1)
                    continue;
                // c is just past the closing delimiter, so the value is d..c-2.
                String attrName = new String(mBuf, a, b - a);
                if (isLocal)
                {
                    if (getLocalPart(attrName).equals(localName))
                        return createSafeString(mBuf, d, c-1-d);
                }
                else
                {
                    if (attrName.equals(name))
                        return createSafeString(mBuf, d, c-1-d);
                }
                break;
            }
        }
        return "";
    }
    
    // create sub-tag FastXml
    public  FastXml child(String name, String xmlns)
    {
        FastXml c = new FastXml();
        // A child matches on local name and on an xmlns attribute that contains xmlns as a
        // substring. An empty xmlns therefore matches any child of that name. reset here disturbs
        // a caller's own nextChild loop.
        reset();
        while (nextChild(c))
        {
            if (c.name().equals(name) && c.attr("xmlns").indexOf(xmlns) != -1)
                return c;
        }
        // Empty instance: its name, text, attr and toString all return "".
        return new FastXml();
    }
    
    /**
     * Scans direct children with next and returns the first whose name matches, by the same prefix
     * rule as attr. It stops at the parent's closing tag, where next gives -2, or at incomplete
     * markup.
     */
    public  FastXml child(String name)
    {
        String  localName = getLocalPart(name);
        boolean isLocal = (localName.length() == name.length());
        
        mOffset = mStart;
        
        int start, a, b;
        
        a = skipUntilName();
        if (a == -1)
            return new FastXml();
        
        a = readUntil('>');
        if (a == -1)
            return new FastXml();
        
        if (mBuf[mOffset-2] == '/') // self-closed tag
            return new FastXml();
        
        while (mOffset < mEnd)
        {
            // The view starts where the previous child ended, so it may begin with blanks that
            // name() skips.
            start = mOffset;
            int end = next(start);
            if (end < 0)
                break;

            // next moved mOffset past the child; rewind to read its name.
            mOffset = start;
            a = skipUntilName();
            b = readName();
            String childName = new String(mBuf, a, b - a);
    
            if (isLocal)
            {
                if (getLocalPart(childName).equals(localName))
                    return new FastXml(mBuf, start, end - start);
            }
            else
            {
                if (childName.equals(name))
                    return new FastXml(mBuf, start, end - start);
            }
            
            mOffset = end;
        }

        return new FastXml();
    }

    /**
     * Each true call puts the next direct child's view in result. The call returns false at the
     * parent's closing tag, at the window end or at incomplete markup. Call reset before a new
     * pass.
     */
    public  boolean  nextChild(FastXml result)
    {
        // Cleared first so result is empty whenever false is returned.
        result.copy(new FastXml());
        if (mChildOffset == 0)
        {
            mOffset = mStart;
            if (skipUntilName() == -1)
                return false;
            if (readUntil('>') == -1)
                return false;
            if (mBuf[mOffset-2] == '/') // self-closed tag
                return false;
        }
        else
        {
            mOffset = mChildOffset;
        }
        if (mOffset >= mEnd)
            return false;
        int start = mOffset;
        int end = next(start);
        if (end < 0)
            return false;
        mChildOffset = end;
        result.copy(new FastXml(mBuf, start, end - start));
        return true;
    }

    public  void  reset()
    {
        mChildOffset = 0;
    }

    /**
     * Returns the index just past the element whose opening tag is first at or after offset. It
     * returns -2 if that tag is a closing tag and -1 if the element is incomplete. For
     * "<a><b/></a>", next(0) gives 11. An opening stream:stream counts as complete at its '>',
     * since the XMPP stream root stays open for the session.
     */
    public  int  next(int offset)
    {
        mNameCount = 0;
        mOffset = offset;
        int startName = skipUntilName();
        if (startName == -1)
            return -1;
        // This read consumes the name's first character, yet startName..endName still spans the
        // whole name.
        int c = read();
        if (c == -1)
            return -1;
        if (c == '/')
            return -2;
        int endName = readName();
        if (endName == -1)
            return -1;
        c = readUntil('>');
        if (c == -1)
            return -1;
        if (mBuf[mOffset-2] == '/') // self-closed tag
            return mOffset;

        if (equal("stream:stream", mBuf, startName, endName - startName))
            return mOffset;
        
        while (mOffset < mEnd)
        {
            c = skipUntilName();
            if (c == -1)
                return -1;
            
            c = read();
            if (c == -1)
                return -1;
            
            int startName2;
            int endName2;
            if (c == '/')
            {
                startName2 = mOffset;
                endName2 = readName();
                if (endName2 == -1)
                    return -1;
                
                if (equal(mBuf, startName, endName - startName, mBuf, startName2, endName2 - startName2))
                {
                    // endName2 is the character after the name, normally '>', so +1 lands past the
                    // closing tag.
                    if (mNameCount == 0)
                        return endName2 + 1;
                    mNameCount--;
                }
            }
            else
            {
                // read already took the name's first character, hence mOffset-1.
                startName2 = mOffset - 1;
                endName2 = readName();
                if (endName2 == -1)
                    return -1;
                
                if (equal(mBuf, startName, endName - startName, mBuf, startName2, endName2 - startName2))
                {
                    mNameCount++;
                    c = readUntil('>');
                    if (c == -1)
                        return -1;
                    
                    // A self-closed namesake opens and closes at once, so undo the count.
                    if (mBuf[mOffset-2] == '/') // self-closed tag
                        mNameCount--;
                }
            }
        }
        
        return -1;
    }

    /**
     * At the window end it returns -1 without advancing.
     */
    public  int read()
    {
        return (mOffset < mEnd)? mBuf[mOffset++] : -1;
    }

    private void init()
    {
        mBuf = null;
        mOffset = 0;
        mStart = 0;
        mEnd = 0;
        mChildOffset = 0;
    }

    /**
     * Moves past the next '<' that does not start "<!" or "<?" and returns the index after it,
     * leaving mOffset there. That index holds the name's first character, or '/' for a closing
     * tag.
     */
    private int skipUntilName()
    {
        while (mOffset < mEnd)
        {
            readUntil('<');
            switch (read())
            {
            case '!':
                skipComment();
                break;
            case '?':
                skipXmlTag();
                break;
            default:
                return --mOffset;
            }
        }
        return -1;
    }

    /**
     * Consumes through the first x and returns the index just past it, or -1 if the window ends
     * first.
     */
    private int readUntil(int x)
    {
        int c;
        do
        {
            c = read();
        }
        while (c != x && c != -1);
        return (c != -1)? mOffset : -1;
    }

    /**
     * Skips every character up to ' ', which covers blanks and control characters, and leaves
     * mOffset on the first other character.
     */
    private int skip()
    {
        int c;
        do
        {
            c = read();
        }
        while (c <= ' ' && c != -1);
        return (c == -1)? -1 : --mOffset;
    }

    /**
     * Entered after "<!": consumes two '-' characters, then through the next '>'.
     */
    private int skipComment()
    {
        if (readUntil('-') == -1)
            return -1;
        if (readUntil('-') == -1)
            return -1;
        return (readUntil('>') != -1)? mOffset : -1;
    }

    /**
     * Entered after "<?": consumes through the first "?>".
     */
    private int skipXmlTag()
    {
        int c;
        while (readUntil('?') != -1)
        {
            c = read();
            if (c == '>')
                return mOffset;
            if (c == -1)
                break;
        }
        return -1;
    }

    /**
     * Consumes letters, digits and _ - : . and leaves mOffset on the first other character.
     * Returns -1 if the window ends inside the name.
     */
    private int readName()
    {
        int c;
        do
        {
            c = read();
        }
        while (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' ||
               c == '_' || c == '-' || c == ':' || c == '.');
        return (c == -1)? -1 : --mOffset;
    }
    
    private boolean equal(String s, char[] buf, int offset, int length)
    {
        int i;
        if (s.length() != length)
            return false;
        for (i=0 ; i<length ; i++)
        {
            if (buf[offset + i] != s.charAt(i))
                return false;
        }
        return true;
    }
    
    private boolean equal(char[] buf1, int offset1, int length1, char[] buf2, int offset2, int length2)
    {
        int i;
        if (length1 != length2)
            return false;
        for (i=0 ; i<length1 ; i++)
        {
            if (buf1[offset1 + i] != buf2[offset2 + i])
                return false;
        }
        return true;
    }
    
    public  static  String createSafeString(String input)
    {
        char[] str = input.toCharArray();
        return createSafeString(str, 0, str.length);
    }
    
    /**
     * Decodes only &gt; &lt; &quot; &apos; &amp;, and copies other references unchanged. Decoding
     * only shortens text, so dst of size length suffices: "a&lt;b" (6 chars) becomes "a<b" with
     * pos 3.
     */
    public  static  String createSafeString(char[] buf, int offset, int length)
    {
        boolean safe = true;
		int i;
		for (i=offset ; i<offset+length ; i++)
		{
			if (buf[i] == '&')
			{
				safe = false;
				break;
			}
		}
		if (safe)
			return new String(buf, offset, length);
        
        char[] dst = new char[length];
        int pos = 0;
        for (i=offset ; i<offset+length ; i++)
        {
            int len = offset + length;
            // Each i+n < len test keeps the whole entity, through its ';', inside the slice.
            if      (buf[i] == '&' && i+3 < len && buf[i+1] == 'g' && buf[i+2] == 't'  && buf[i+3] == ';')
            {
            	dst[pos++] = '>';
                i += 3;
            }
            else if (buf[i] == '&' && i+3 < len && buf[i+1] == 'l' && buf[i+2] == 't'  && buf[i+3] == ';')
            {
            	dst[pos++] = '<';
                i += 3;
            }
            else if (buf[i] == '&' && i+5 < len && buf[i+1] == 'q' && buf[i+2] == 'u' && buf[i+3] == 'o' && 
                     buf[i+4] == 't' && buf[i+5] == ';')
            {
                dst[pos++] = '"';
                i += 5;
            }
            else if (buf[i] == '&' && i+5 < len && buf[i+1] == 'a' && buf[i+2] == 'p' && buf[i+3] == 'o' && 
                     buf[i+4] == 's' && buf[i+5] == ';')
            {
                dst[pos++] = '\'';
                i += 5;
            }
            else if (buf[i] == '&' && i+4 < len && buf[i+1] == 'a' && buf[i+2] == 'm' && buf[i+3] == 'p' && 
                     buf[i+4] == ';')
            {
            	dst[pos++] = '&';
                i += 4;
            }
            else
            {
                dst[pos++] = buf[i];
            }
        }
        return new String(dst, 0, pos);
    }

    /**
     * Copies every field but shares x's array.
     */
    public  void  copy(FastXml x)
    {
        mBuf         = x.mBuf;
        mOffset      = x.mOffset;
        mStart       = x.mStart;
        mEnd         = x.mEnd;
        mChildOffset = x.mChildOffset;
        mNameCount   = x.mNameCount;
    }

    /**
     * Reverses createSafeString for the same five characters, e.g. "a<b" becomes "a&lt;b".
     */
    static public String xmlEscape(String s)
    {
        StringBuffer sbuf = new StringBuffer();
        int len = s.length();
        for (int i=0 ; i<len ; i++)
        {
            char c = s.charAt(i);
            if (c == '&')
                sbuf.append("&amp;");
            else if (c == '\'')
                sbuf.append("&apos;");
            else if (c == '>')
                sbuf.append("&gt;");
            else if (c == '<')
                sbuf.append("&lt;");
            else if (c == '"')
                sbuf.append("&quot;");
            else
                sbuf.append(c);
        }
        return sbuf.toString();
    }
    
    /**
     * Concatenates the children's raw markup, each view starting where the previous child ended,
     * so blanks between children are kept. With no children it returns the decoded text(). Calls
     * reset.
     */
    public  String  body()
    {
        String result = "";
        FastXml child = new FastXml();
        reset();
        while (nextChild(child))
            result += child.toString();
        if (result.length() == 0)
            result = text();
        return result;
    }

    /**
     * Cheaper than next: for an element at offset it searches backward from the window end for the
     * last "</name>" and returns the index of that '>'. This differs from next, which returns the
     * index just past it. Closing, self-closed and stream:stream tags are handled as in next, and
     * positions below startSearchFrom are never examined.
     */
    public int probablyHaveStanza(int offset, int startSearchFrom)
    {
        mOffset = offset;
        int startName = skipUntilName();
        if (startName == -1)
            return -1;
        int c = read();
        if (c == -1)
            return -1;
        if (c == '/')
            return -2;
        int endName = readName();
        if (endName == -1)
            return -1;
        c = readUntil('>');
        if (c == -1)
            return -1;
        if (mBuf[mOffset-2] == '/') // self-closed tag
            return mOffset;

        if (equal("stream:stream", mBuf, startName, endName - startName))
            return mOffset;
        
        int i, j, k;
        int size = endName - startName;
        // Keeps every candidate "</name>" after the opening tag. For name "iq" (size 2), a '>' at
        // i needs '<' at i-4 and '/' at i-3.
        if (startSearchFrom < mOffset + size + 2)
            startSearchFrom = mOffset + size + 2;
        
        for (i=mEnd-1 ; i>=startSearchFrom ; i--)
        {
            if (mBuf[i-1-size-1] == '<' && mBuf[i-1-size] == '/' && mBuf[i] == '>') // </tag>
            {
                // Compares the name backward from before '>'; j drops below startName only if
                // every character matched.
                for (j=endName-1, k=i-1 ; j>=startName && mBuf[k]==mBuf[j] ; j--, k--)
                    ;
                if (j < startName)
                    return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Drops text through the first ':' ("a:b:c" gives "b:c"), but any "xmlns:" name maps to
     * "xmlns".
     */
    public  String getLocalPart(String s)
    {
         String result = s;
         int pos = s.indexOf(":");
         if (pos != -1)
         {
             if (s.substring(0,pos).equals("xmlns"))
                 result = "xmlns";
             else
                 result = s.substring(pos+1);
         }
         return result;
    }
}
