/*
 * Node for Excel spreadsheets, with the ms-excel MIME type and a spreadsheet icon.
 */
package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class ExcelFile extends Node {

	 public ExcelFile(String path) {
	        super(path);
	        setMimeType("application/vnd.ms-excel");
	        setIcon(R.drawable.icon_excel_file);
	    }
}
