/*
 * Provides media helpers. getMediaType maps a path's extension to one of the mediaType codes.
 * decodeFile loads an image downsampled by a power of two and rotated upright from its Exif
 * orientation, and getBitmap and the one-argument decodeFile call it with a 400-pixel target.
 * CopyStream pumps bytes between streams that the caller opens and closes.
 */
package com.gallevo.TtCloud.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.gallevo.TtCloud.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaUtil {
	/**
	 * These are the codes returned by getMediaType, and 0 means that no extension list matched.
	 */
	public static int mediaTypeUnknow = 0;
	public static int mediaTypeAudio = 1;
	public static int mediaTypeVideo = 2;
	public static int mediaTypePhoto = 3;
	public static int mediaTypeUnknowStream = 4;

	/**
	 * Copies in 1 KB chunks until end of stream; a read or write error is thrown to the caller, and
	 * neither stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException{
		byte[] buf = new byte[1024];
		while(true){
			// A read may fill less than the buffer, so only count bytes are written, and -1 marks
			// the end of the stream.
			int count = is.read(buf, 0, 1024);
			if(count == -1)
				break;
			os.write(buf, 0, count);
		}
	}

	public static Bitmap decodeFile(File f){   
		// Uses 400 pixels as the minimum side passed to the two-argument decodeFile.
		return decodeFile(f, 400);
	}   

	public static int getMediaType(String path){
		int result = mediaTypeUnknow;
			
		// Keeps the text after the last dot, lowercased, so "Clip.MP4" gives "mp4". With no dot,
		// lastIndexOf is -1 and the whole path is compared.
		path=path.substring(path.lastIndexOf(".")+1,path.length()).toLowerCase();
		
		// The lists are tested in order and the first match wins, so an extension that is in both
		// the video list and the stream list, such as "avi", is reported as video. For example,
		// "song.wav" gives 1 and "notes.txt" gives 0.
		if(CompatibilityUtil.isPhone())
		{
			if(path.equals("m4a")||path.equals("mp3")||path.equals("mid")||
					path.equals("xmf")||path.equals("ogg")||path.equals("wav")){
				result = mediaTypeAudio;
			}else if(path.equals("3g2")||path.equals("3gp")||path.equals("3gp2")||path.equals("3gpp")||
					path.equals("amv")||path.equals("asf")||path.equals("avi")||path.equals("divx")||
					path.equals("drc")||path.equals("dv")||path.equals("f4v")||path.equals("flv")||
					path.equals("gvi")||path.equals("gxf")||path.equals("iso")||path.equals("m1v")||
					path.equals("m2v")||path.equals("m2t")||path.equals("m2ts")||path.equals("m4v")||
					path.equals("mkv")||path.equals("mov")||path.equals("mp2")||path.equals("mp2v")||                  
					path.equals("mp4")||path.equals("mp4v")||path.equals("mpe")||path.equals("mpeg")||                 
					path.equals("mpeg1")||path.equals("mpeg2")||path.equals("mpeg4")||path.equals("mpg")||
					path.equals("mpv2")||path.equals("mts")||path.equals("mtv")||path.equals("mxf")||
					path.equals("mxg")||path.equals("nsv")||path.equals("nuv")||path.equals("ogm")||
					path.equals("ogv")||path.equals("ogx")||path.equals("ps")||path.equals("rec")||
					path.equals("rm")||path.equals("rmvb")||path.equals("tod")||path.equals("ts")||
					path.equals("tts")||path.equals("vob")||path.equals("vro")||path.equals("webm")||
					path.equals("wm")||path.equals("wmv")||path.equals("wtv")||path.equals("xesc")){
				result = mediaTypeVideo;
			}else if(path.equals("jpg")||path.equals("gif")||path.equals("png")||path.equals("jpeg")||path.equals("bmp")){
				result = mediaTypePhoto;
			}else if(path.equals("mpg")||path.equals("mpeg")||path.equals("m4v")||path.equals("mov")||
					path.equals("avi")||path.equals("qt")||path.equals("rmvb")||path.equals("rm")||
					path.equals("asf")||path.equals("wmv")||path.equals("wma")){
				result = mediaTypeUnknowStream;
			}
		}
		else{
			if(path.equals("m4a")||path.equals("mp3")||path.equals("mid")||
					path.equals("xmf")||path.equals("ogg")||path.equals("wav")){
				result = mediaTypeAudio;
			}else if(path.equals("3g2")||path.equals("3gp")||path.equals("3gp2")||path.equals("3gpp")||
					path.equals("amv")||path.equals("asf")||path.equals("avi")||path.equals("divx")||
					path.equals("drc")||path.equals("dv")||path.equals("f4v")||path.equals("flv")||
					path.equals("gvi")||path.equals("gxf")||path.equals("iso")||path.equals("m1v")||
					path.equals("m2v")||path.equals("m2t")||path.equals("m2ts")||path.equals("m4v")||
					path.equals("mkv")||path.equals("mov")||path.equals("mp2")||path.equals("mp2v")||                  
					path.equals("mp4")||path.equals("mp4v")||path.equals("mpe")||path.equals("mpeg")||                 
					path.equals("mpeg1")||path.equals("mpeg2")||path.equals("mpeg4")||path.equals("mpg")||
					path.equals("mpv2")||path.equals("mts")||path.equals("mtv")||path.equals("mxf")||
					path.equals("mxg")||path.equals("nsv")||path.equals("nuv")||path.equals("ogm")||
					path.equals("ogv")||path.equals("ogx")||path.equals("ps")||path.equals("rec")||
					path.equals("rm")||path.equals("rmvb")||path.equals("tod")||path.equals("ts")||
					path.equals("tts")||path.equals("vob")||path.equals("vro")||path.equals("webm")||
					path.equals("wm")||path.equals("wmv")||path.equals("wtv")||path.equals("xesc")){
				result = mediaTypeVideo;
			}else if(path.equals("jpg")||path.equals("gif")||path.equals("png")||path.equals("jpeg")||path.equals("bmp")){
				result = mediaTypePhoto;
			}else if(path.equals("3gp")||path.equals("mpg")||path.equals("mpeg")||path.equals("m4v")||path.equals("mov")||
					path.equals("avi")||path.equals("qt")||path.equals("rmvb")||path.equals("rm")||
					path.equals("asf")||path.equals("wmv")||path.equals("wma")){
				result = mediaTypeUnknowStream;
			}
		}
		return result;
	}

	/**
	 * Logs the error and returns null if opening, decoding or rotating fails. The second stream is
	 * closed in finally on every path.
	 */
	public static Bitmap decodeFile(File f , int REQUIRED_SIZE){   
		App.d("decodeFile:"+f.getPath());
		FileInputStream stream = null;
		
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();   
			// This pass reads only the dimensions into outWidth and outHeight, and no pixels are
			// allocated.
			o.inJustDecodeBounds = true;
			
			stream = new FileInputStream(f);
			BitmapFactory.decodeStream(stream,null,o);   
			stream.close();
			stream = null;
			
			int width_tmp=o.outWidth, height_tmp=o.outHeight;   
			int scale=1;   
			// Halves while both halved sides stay at least REQUIRED_SIZE. With 400, a 1600x1200
			// image halves once to 800x600 with scale 2, and the next halving would give 300,
			// which is below 400, so it stops.
			while(true){
				if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
					break;   
				width_tmp/=2;   
				height_tmp/=2;   
				scale*=2;   
			}   
			System.gc();
			
			//for Exif Orientation
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			// A missing tag reads as ORIENTATION_NORMAL.
			int Orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			// Rotation follows the Exif orientation tag; other values, or no tag, leave the matrix
			// as identity.
			Matrix m = new Matrix();
			if(Orientation == ExifInterface.ORIENTATION_ROTATE_90){
		    	m.postRotate(90);
		    }else if(Orientation == ExifInterface.ORIENTATION_ROTATE_180){
		    	m.postRotate(180);
		    }else if(Orientation == ExifInterface.ORIENTATION_ROTATE_270){
		    	m.postRotate(270);
		    }

			// decode with inSampleSize   
			BitmapFactory.Options o2 = new BitmapFactory.Options();   
			// With a scale of 2, every second pixel is decoded in each direction, so the bitmap
			// comes out near width_tmp by height_tmp.
			o2.inSampleSize=scale;   
			
			System.gc();
			
			stream = new FileInputStream(f);
			Bitmap bm = BitmapFactory.decodeStream(stream, null, o2);
			// Copies the region from 0,0 to width_tmp by height_tmp through the rotation matrix
			// with filtering. For 90 or 270 degrees, the result's width and height are swapped.
			return Bitmap.createBitmap( bm , 0, 0, width_tmp, height_tmp, m, true);
		} catch(Exception e) {
			App.printStackTrace(e);
		} finally {
			// A failure to close is ignored so that it cannot replace the result.
			try { if (stream != null) stream.close(); } catch (IOException e){}
		} 
		return null;  
	}

	/**
	 * decodeFile already catches its own exceptions, so a failure shows up here as a null return.
	 */
	public static Bitmap getBitmap(String imagePath){
		Bitmap bitmap=null;
		try {
			bitmap = decodeFile(new File(imagePath));
		} catch(Exception e) {
			App.printStackTrace(e);
		}
		return bitmap;
	} 
}
