/*
 * Node for the back-to-parent entry; it shows a localized label instead of the name taken from its
 * path.
 */
package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;

public class BackNode extends Node{

	public BackNode(String path) {
        super(path);
        setName(App.instance().getString(R.string.backToParent));
        setIcon(R.drawable.icon_back_up);
	}

}
