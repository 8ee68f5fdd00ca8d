/*
 * List row view for one file-system entry. It derives its name and parent path from a path string,
 * inflates a row with an icon, a name, a description and a selection checkbox, and keeps metadata
 * that feeds the description line. Subclasses call setMimeType and setIcon after the constructor,
 * which relies on setView having run first. The checkbox's tag holds the selection state, which
 * edit mode shows, toggles and clears.
 */
package com.gallevo.TtCloud.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Node extends LinearLayout {

	/**
	 * Example: 1500 with si gives unit 1000, exp 1 and prefix k, so 1.5 kB; 2048 without si gives
	 * 2.0 KiB. Anything below one unit, such as 999, comes back as 999 B. The decimal separator
	 * follows the default locale.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		String s;
		if (bytes < unit)
			s = bytes + " B";
		else {
			// exp counts how many whole powers of unit fit in bytes. For any long it stays at most
			// 6, which matches the length of the prefix string.
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? ""
					: "i");
			s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
		}
		return s;
	}

	private String name = "";
	private String path = "";
	private String parentPath = "";
	private Date modified;
	private String version = "";
	private Long contentLength = 0L;
	private ImageView viewIcon;
	protected LinearLayout view;
	protected TextView viewName;
	private TextView viewDescription;
	private ImageView viewSelected;

	protected int icon = R.drawable.icon_file;
	private String MimeType = "*/*";

	private Node() {
		super(App.instance().getApplicationContext());
	}

	/**
	 * Example: /a/b/ loses its trailing slash and gives the name b, while /a/b.txt gives b.txt.
	 * parentPath is everything before the last occurrence of the name, /a/ in both cases. An empty
	 * path gives an empty name and an empty parent.
	 */
	public Node(String path) {
		super(App.instance().getApplicationContext());
		if (!path.equals("")
				&& path.substring(path.length() - 1).equals("/")) {
			String trimPath = path.substring(0, path.length() - 1);
			name = trimPath.substring(trimPath.lastIndexOf('/') + 1);
		} else {
			name = path.substring(path.lastIndexOf('/') + 1);
		}
		this.path = path;
		parentPath = path.substring(0, path.lastIndexOf(getName()));
		// setView must run before any setIcon or setName call, since both write to views that it
		// creates.
		setView();
	}

	public Long getContentLength() {
		return contentLength;
	}

	public int getIcon() {
		return icon;
	}

	public ImageView getIconView() {
		return viewIcon;
	}

	public String getMIMEType() {
		return MimeType;
	}

	public Date getModified() {
		return modified;
	}

	public String getName() {
		return name;
	}

	public String getParentPath() {
		return parentPath;
	}

	public String getPath() {
		return path;
	}

	public String getVersion() {
		return version;
	}

	public LinearLayout getView() {
		return view;
	}

	@Override
	public boolean isSelected() {
		// Overrides View's own selection state with the checkbox tag. The path constructor sets
		// that tag through unselected, so the unboxing reads a Boolean.
		return (Boolean) viewSelected.getTag();
	}

	public void selected() {
		viewSelected.setTag(true);
		viewSelected.setImageResource(R.drawable.icon_checkbox_yes);
	}

	public void setContentLength(Long contentLength) {
		this.contentLength = contentLength;
		// Each metadata setter rebuilds the description line, so the line always reflects the
		// latest values.
		setDescription();
	}

	public void setEditMode(boolean mode) {
		if (mode) {
			viewSelected.setVisibility(View.VISIBLE);
		} else {
			// Leaving edit mode clears any selection before the checkbox is hidden.
			unselected();
			viewSelected.setVisibility(View.GONE);
		}
	}
	
	public void setModified(Date modified) {
		this.modified = modified;
		setDescription();
	}

	public void setVersion(String version) {
		this.version = version;
		setDescription();
	}

	public void toggleSelected() {
		if (isSelected()) {
			unselected();
		} else {
			selected();
		}
	}

	@Override
	public String toString() {
		return name;
	}

	public void unselected() {
		viewSelected.setTag(false);
		viewSelected.setImageResource(R.drawable.icon_checkbox_no);
	}

	protected String getMimeType() {
		return MimeType;
	}

	protected void setDescription() {
		String description = "";
		// A null or epoch-zero date is left out; kk prints the hour as 1 to 24.
		if (getModified() != null && getModified().getTime() > 0) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy/MM/dd kk:mm:ss");
			description += dateFormat.format(getModified());
		}
		if (getContentLength() > 0) {
			String size = humanReadableByteCount(getContentLength(), true);
			// Parts are joined with commas in date, size, version order, for example a date
			// followed by 1.5 kB. An absent part adds no separator.
			description += description.equals("") ? size : ", " + size;
		}
		if (getVersion().length() > 0) {
			description += description.equals("") ? getVersion() : ", "
					+ getVersion();
		}
		// With no parts, the description view is hidden rather than shown empty.
		if (description.length() > 0) {
			viewDescription.setText(description);
			viewDescription.setVisibility(View.VISIBLE);
		}
		else{
			viewDescription.setVisibility(View.GONE);
		}
	}

	protected void setIcon(int icon) {
		this.icon = icon;
		viewIcon.setImageResource(icon);
	}

	protected void setMimeType(String mimeType) {
		this.MimeType = mimeType;
	}

	protected void setName(String name) {
		this.name = name;
		viewName.setText(name);
	}

	protected void setView() {
		LayoutInflater inflater = (LayoutInflater) App.instance()
				.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		view = (LinearLayout) inflater.inflate(
				R.layout.item_node, this);

		viewName = (TextView) view.findViewById(R.id.name);

		viewDescription = (TextView) view.findViewById(R.id.description);
		viewSelected = (ImageView) view.findViewById(R.id.selected);
		viewIcon = (ImageView) view.findViewById(R.id.node_icon);

		// Setting the tag to false here gives isSelected a Boolean to read on a fresh node.
		unselected();
		viewName.setText(getName());
	}
}
