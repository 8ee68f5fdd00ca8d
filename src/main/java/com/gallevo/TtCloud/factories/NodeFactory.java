/*
 * Builds Node subclasses from WebDAV resources, local files or path strings. The kind is chosen
 * only from the path: a trailing slash means a folder; otherwise the lowercased text after the
 * last dot is checked against fixed extension lists, with UnknownFile as the fallback. The
 * DavResource and File overloads call the string version, then fill in size and modified date. For
 * directories the File overload appends a slash so they are classified as folders.
 */
package com.gallevo.TtCloud.factories;

import com.googlecode.sardine.DavResource;
import com.gallevo.TtCloud.items.AudioFileP;
import com.gallevo.TtCloud.items.BackNode;
import com.gallevo.TtCloud.items.DocFile;
import com.gallevo.TtCloud.items.ExcelFile;
import com.gallevo.TtCloud.items.Folder;
import com.gallevo.TtCloud.items.ImageFile;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.Partition;
import com.gallevo.TtCloud.items.PdfFile;
import com.gallevo.TtCloud.items.PptFile;
import com.gallevo.TtCloud.items.TextFile;
import com.gallevo.TtCloud.items.UnknownFile;
import com.gallevo.TtCloud.items.VideoFile;

import java.io.File;
import java.util.Date;

public class NodeFactory {
	
	/**
	 * A content length that is not a number, including null, is stored as -1. The modified date
	 * is set either way.
	 */
	public static Node create(DavResource resource) {
		
		// A collection becomes a Folder only if its path ends in "/".
		Node node = create(resource.getPath());
		node.setModified(resource.getModified());
		try {
			
		    long size = Long.parseLong(resource.getContentLength());
		    node.setContentLength(size);
	    }
	    catch (NumberFormatException e) {

	    	node.setContentLength(-1L);
	    }
		
		return node;
	}
	
	public static Node create(File file) {
		
		// The appended slash is what makes create(String) choose Folder for a directory.
		Node node = create(file.isDirectory() ?
				
				file.getAbsolutePath() + "/" : file.getAbsolutePath());
		
		node.setContentLength(file.length());
		// File.lastModified returns 0 for a missing file, which gives the 1970 epoch date.
		node.setModified(new Date(file.lastModified()));
		
		return node;
	}
	
	public static Node create(String href) {
		
		// Without a dot, lastIndexOf gives -1, so the whole href becomes the type: "/a/README"
		// gives "/a/readme" and ends as UnknownFile. A dot in a directory name also counts:
		// "/v1.2/notes" gives "2/notes". "/docs/Report.PDF" gives "pdf".
		String type = href.substring(href.lastIndexOf(".") + 1, href.length()).toLowerCase();
		Node node;
		
		// Checked before any extension, so "/pics.jpg/" is a Folder. An empty href throws
		// StringIndexOutOfBoundsException here.
		if (href.substring(href.length() - 1).equals("/")) {
			
			node = new Folder(href);
		}
		else if (type.equals("m4a") || type.equals("mp3") || type.equals("mid") ||
		    type.equals("xmf") || type.equals("ogg") || type.equals("wav")) {
			
			// "ogg" lands here, while "ogm", "ogv" and "ogx" are in the video list below.
			node = new AudioFileP(href);
		}
		else if (type.equals("3g2") || type.equals("3gp") || type.equals("3gp2") || type.equals("3gpp") ||
    	    type.equals("amv") || type.equals("asf") || type.equals("avi") || type.equals("divx") ||
    	    type.equals("drc") || type.equals("dv") || type.equals("f4v") || type.equals("flv") ||
    	    type.equals("gvi") || type.equals("gxf") || type.equals("iso") || type.equals("m1v") ||
    	    type.equals("m2v") || type.equals("m2t") || type.equals("m2ts") || type.equals("m4v") ||
    	    type.equals("mkv") || type.equals("mov") || type.equals("mp2") || type.equals("mp2v") ||
    	    type.equals("mp4") || type.equals("mp4v") || type.equals("mpe") || type.equals("mpeg") ||
    	    type.equals("mpeg1") || type.equals("mpeg2") || type.equals("mpeg4") || type.equals("mpg") ||
    	    type.equals("mpv2") || type.equals("mts") || type.equals("mtv") || type.equals("mxf") ||
    	    type.equals("mxg") || type.equals("nsv") || type.equals("nuv") || type.equals("ogm") ||
    	    type.equals("ogv") || type.equals("ogx") || type.equals("ps") || type.equals("rec") ||
    	    type.equals("rm") || type.equals("rmvb") || type.equals("tod") || type.equals("ts") ||
    	    type.equals("tts") || type.equals("vob") || type.equals("vro") || type.equals("webm") ||
    	    type.equals("wm") || type.equals("wmv") || type.equals("wtv") || type.equals("xesc")) {
			
			node = new VideoFile(href);
		}
		else if (type.equals("jpg") || type.equals("gif") || type.equals("png") ||
	    	type.equals("jpeg") || type.equals("bmp")) {

	    	node = new ImageFile(href);
	    }
		else if (type.equals("doc") || type.equals("docx")) {
			
			node = new DocFile(href);
		}
		else if (type.equals("xls") || type.equals("xlsx")) {
			
			node = new ExcelFile(href);
		}
		else if (type.equals("ppt") || type.equals("pptx")) {
			
			node = new PptFile(href);
		}
		else if (type.equals("pdf")) {
			
			node = new PdfFile(href);
		}
		else if (type.equals("txt")) {
			
			node = new TextFile(href);
		}
		else{
			
			node = new UnknownFile(href);
		}
		
		return node;
	}
	
	/**
	 * Adds a trailing slash unless one is already there: "/a/b" becomes "/a/b/". An empty path
	 * stays empty.
	 */
	public static Node createBackNode(String path){
		
		if(!path.equals("")&&!path.substring(path.length()-1).equals("/")){
			
			path+="/";
		}
		return new BackNode(path);
	}
	
	public static Node createPartitionNode(DavResource resource){
		
		// Only the path is used; unlike create, no size or modified date is set.
		return new Partition(resource.getPath());
	}
}
