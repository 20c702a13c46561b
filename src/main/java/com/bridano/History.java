package com.bridano;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

//==================================================================================================
//==================================================================================================
public class History {
	// Context
	public Bridano   activity;

	// Internal settings
	public int         keep = 1000;    // Keep N last messages in history file
	public int         preload = 5;    // Number of messages to be preloaded automatically
	public String      base;           // History files base storage directory

	// Temporary variables
	private byte[]  buffer = null;     // Buffer for in-memory file  operations
	private int     bufpoint = 0;      // Pointer into that buffer

  //----------------------------------------------------------------------------------------------
	public History(Bridano Act) {
		activity = Act;
	}

  //............................................................................................
	public int getKeep() {
		return keep;
	}

  //............................................................................................
	public int getPreload() {
		return preload;
	}

  //............................................................................................
  // Public setters
	public void setKeep(int K) {
		keep = K;
	}

  //............................................................................................
	public void setPreload(int P) {
		preload = P;
	}

  //............................................................................................
	public void setBase(String Base) {
		base = Base;
	}

  //----------------------------------------------------------------------------------------------
	public boolean addLine(String JID, String Text) {
		// Replace slashes in JID so it can be used as a file name
		String jid = JID.replaceAll("/", "_"); 
		
		// Convert text into array of bytes adding line separator "\n" used by readLine() 
		byte[] buffer = (Text + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);

		// Add to file line text and EOL
		String FileName;
		// base must be set before use. An empty base gives a file name relative to the working
		// directory. mkdirs() failures are ignored, and the open below then fails instead.
		if(base.length() > 0) {
			FileName = base+"/"+jid+".html";
			try {
				File f = new File(base);
				f.mkdirs();
			} catch(Throwable ex) {
			}
		} else
			FileName = jid+".html";
		boolean result = false;
		// Opened in append mode, so each call adds one UTF-8 line ending in "\n". Returns false on
		// any failure.
		try (FileOutputStream file = new FileOutputStream(FileName, true)) {
			file.write(buffer, 0, buffer.length);
			file.flush();
			result = true;
		} catch(Throwable ex) {
		}
		return result;
	}

  //----------------------------------------------------------------------------------------------
	public void deleteFile(String JID) {
		// Replace slashes in JID so it can be used as a file name
		String jid = JID.replaceAll("/", "_"); 
		
		// Product file name
		String FileName;
		if(base.length() > 0)
			FileName = base+"/"+jid+".html";
		else
			FileName = jid+".html";

		// Delete file
		File f = new File(FileName);
		try {
			f.delete();
		} catch(Throwable ex) {
		}
	}

  //----------------------------------------------------------------------------------------------
	public String[] loadLastLines(String JID) {
		return loadLastLines(JID, preload);
	}

  //----------------------------------------------------------------------------------------------
	public String[] loadLastLines(String JID, int N) {
		// Replace slashes in JID so it can be used as a file name
		String jid = JID.replaceAll("/", "_"); 
		
		// Open history file
		String FileName;
		if(base.length() > 0)
			FileName = base+"/"+jid+".html";
		else
			FileName = jid+".html";
		File f = new File(FileName);
		RandomAccessFile file;
    try {
			// A missing or unreadable history file yields an empty array.
			file = new RandomAccessFile(f, "r");
    } catch(Throwable ex) {
    	return new String[0];
		}

    // Read whole file into memory
    buffer = new byte[(int) f.length()];
    try {
    	file.read(buffer);
    } catch(Throwable ex) {
    }
    // readLine() scans the shared buffer from bufpoint, so it must be reset before reading.
    bufpoint = 0;
    
    // Read last lines
    String[] input_lines = new String[N];
    int pointer = 0;
    int counter = 0;
    try {
	    for(;;) {
	    	String line = readLine();
	    	if(line == null) break;
	    	// Blank lines are skipped; these include the empty piece between "\r" and "\n".
	    	if(line.length() == 0) continue;
		    input_lines[pointer] = line;
		    pointer = (pointer+1) % N;
		    counter++;
	    }
    } catch (Throwable ex) {
    }

    // Close file
    try {
			file.close();
    } catch (Throwable ex) {
    }

    // Keep only required number of lines
    if(counter > keep) {
    	// Determine cutoff point
    	bufpoint = (int)f.length() / 2;
    	
      // Write latests half of the lines into readable/writeable file and set its length
    	try (RandomAccessFile file1 = new RandomAccessFile(f, "rws")) {
  			file1.seek(0);
  			readLine();
  			file1.write(buffer, bufpoint, buffer.length - bufpoint);
  			file1.setLength(buffer.length - bufpoint); // cut only once the kept half is written
    	} catch (Throwable ex) {
    	}
    }
    buffer = null;
    
    // Reconstruct proper sequence from array of lines
    String[] result_lines;
    // Once the ring has wrapped, the oldest line sits at pointer. For example, N=5 and 7 lines
    // leaves slots holding 6,7,3,4,5 with pointer 2; copying 3,4,5 then 6,7 restores the order.
    if(counter > N) {
    	// Copy latest (N - pointer) lines
    	result_lines = new String[N];
    	System.arraycopy(input_lines, pointer, result_lines, 0, N - pointer);
    	
    	// Copy first (pointer) lines
    	System.arraycopy(input_lines, 0, result_lines, N - pointer, pointer);
    } else {
    	result_lines = new String[counter];
    	System.arraycopy(input_lines, 0, result_lines, 0, counter);
    }

  	return result_lines;
	}

  //----------------------------------------------------------------------------------------------
	public String readLine() {
		String res;
		// Returns null at the end of the buffer. A line ends at either "\r" or "\n", and exactly
		// one terminator byte is skipped.
		if(bufpoint >= buffer.length)
			res = null;
		else {
			int lastpoint = bufpoint;
			while(bufpoint < buffer.length && buffer[bufpoint] != '\r' && buffer[bufpoint] != '\n')
				bufpoint++;
			res = "";
			try {
				res = new String(buffer, lastpoint, bufpoint - lastpoint, "UTF-8");
			} catch(Throwable ex) {
			}
			bufpoint++;
		}
		return res;
	}

}
