package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class Folder extends Node {
    public Folder(String path) {
        super(path);
        setIcon(R.drawable.icon_folder);
    }
}
