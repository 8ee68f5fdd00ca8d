/*
 * Node for Word documents, with the msword MIME type and a document icon.
 */
package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class DocFile extends Node {

	 public DocFile(String path) {
	        super(path);
	        setMimeType("application/msword");
	        setIcon(R.drawable.icon_doc_file);
	    }
}
