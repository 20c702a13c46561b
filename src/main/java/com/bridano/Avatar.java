/*
 * Stores images and raw bytes as files in the app's file area, keyed by file name, and reads them
 * back. SaveResized downsamples while decoding, scales the result to fit a box with its aspect
 * ratio kept, and writes it as PNG. Save writes the bytes as given. GetBitmapForFileCached decodes
 * through GetBitmapForFile and keeps each decoded bitmap in the static avatars table, which
 * nothing in this class empties.
 */
package com.bridano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

public class Avatar
{
	public static Hashtable<String, Bitmap> avatars = new Hashtable<String, Bitmap>();

	public static boolean Exists(android.content.Context context, String ID)
	{
		// A file counts as existing if it can be opened for reading; any failure yields false.
		boolean ret = false;

		try
		{
			FileInputStream file = context.openFileInput(ID);
			file.close();
			ret = true;
		}
		catch (Throwable t) {}

		return ret;
	}

	public static boolean SaveResized(android.content.Context context, String FileName, byte[] Buffer, int Len, int Width, int Height, int ScaleFactor)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize makes the decoder skip pixels; for example, 2 turns a 640x480 image into
		// about 320x240.
		options.inSampleSize = ScaleFactor;
		Bitmap origBitmap = BitmapFactory.decodeByteArray(Buffer,0,Len, options);
		if (origBitmap == null) return false;

		Matrix matrix = new Matrix();
		Bitmap resizedBitmap;

		try
		{
			// The target box is Width and Height times ScaleFactor, and CENTER keeps the aspect
			// ratio. With 64x64 and factor 2 the box is 128x128, so 320x240 scales by 0.4 to
			// 128x96.
			matrix.setRectToRect(
				new RectF(0, 0, origBitmap.getWidth(), origBitmap.getHeight()),
				new RectF(0, 0, Width*ScaleFactor, Height*ScaleFactor),
				Matrix.ScaleToFit.CENTER
			);
			resizedBitmap = Bitmap.createBitmap(
				origBitmap,
				0,
				0,
				origBitmap.getWidth(),
				origBitmap.getHeight(),
				matrix,
				true
            );
		}
		catch (OutOfMemoryError e)
		{
			origBitmap.recycle();
			return false;
		}
		catch (Throwable t)
		{
			origBitmap.recycle();
			return false;
		}
	    
		try (FileOutputStream file = context.openFileOutput(FileName, Context.MODE_WORLD_READABLE))
		{
			resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
			file.flush();
		}
		catch (OutOfMemoryError e)
		{
			origBitmap.recycle();
			resizedBitmap.recycle();
			return false;
		}
		catch (Throwable t)
		{
			origBitmap.recycle();
			resizedBitmap.recycle();
			return false;
		}

		// Both bitmaps are recycled on every path after a successful decode, so callers receive
		// only the success flag.
		origBitmap.recycle();
		resizedBitmap.recycle();

		return true;
	}

	public static boolean Save(android.content.Context context, String ID, byte[] Buffer, int Len)
	{
		boolean ret = false;

		try (FileOutputStream file = context.openFileOutput(ID, Context.MODE_WORLD_READABLE))
		{
			file.write(Buffer,0,Len);
			file.flush();
			ret = true;
		}
		catch (Throwable t) {}

		return ret;
	}

	public static Bitmap GetBitmapForFileCached(android.content.Context context, String FileName)
	{
		Bitmap bmp;
		if (avatars.containsKey(FileName))
		{
			bmp = avatars.get(FileName);
		}
		else
		{
			bmp = GetBitmapForFile(context, FileName);
			// A failed decode is not cached, so a later call tries the file again.
			if (bmp == null)
				return null;
			avatars.put(FileName, bmp);
		}

		return bmp;
	}

	public static Bitmap GetBitmapForFile(android.content.Context context, String FileName)
	{
		Bitmap ret = null;

		try
		{
			FileInputStream file = context.openFileInput(FileName);
			// available() sizes the buffer for the whole file, which is then read in one call.
			byte[] Buffer = new byte[file.available()];
			int Len = file.read(Buffer,0,Buffer.length);
			file.close();
			ret = BitmapFactory.decodeByteArray(Buffer,0,Len);
		}
		catch (Throwable t) {}

		return ret;
	}

	public static byte[] Load(android.content.Context context, String FileName)
	{
		byte[] ret = null;

		try
		{
			FileInputStream file = context.openFileInput(FileName);
			ret = new byte[file.available()];
			file.read(ret,0,ret.length);
			file.close();
		}
		catch (Throwable t) { ret = null; }

		return ret;
	}
}
