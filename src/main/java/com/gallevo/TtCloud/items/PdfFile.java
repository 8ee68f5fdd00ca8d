/*
 * Node for PDF files, with the application/pdf MIME type and a PDF icon.
 */
package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class PdfFile extends Node {

	 public PdfFile(String path) {
	        super(path);
	        setMimeType("application/pdf");
	        setIcon(R.drawable.icon_pdf_file);
	    }
}
