/*
 * Backs a list widget with a list of Node objects, and each Node is itself the row view that
 * getView returns. Selection and edit mode are read from and pushed to the nodes directly. Image
 * rows request a thumbnail through an ImageLoaderManager, using a URL built from the node's
 * encoded path.
 */
package com.gallevo.TtCloud.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.ImageFile;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.ImageLoaderManager;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import java.util.ArrayList;

public class NodeAdapter extends BaseAdapter {
    /**
     * The caller's list reference is kept, so clearItem and any outside changes act on the same
     * list.
     */
    private ArrayList<Node> nodes;
    private ImageLoaderManager imageLoader;
    private WebdavNodeManager manager;

    public NodeAdapter(ArrayList<Node> nodes) {
        super();
        this.nodes = nodes;
        imageLoader = new ImageLoaderManager(App.instance()
                .getApplicationContext());
        manager = (WebdavNodeManager) NodeManagerFactory.create(App.WEBDAV);
    }

    public void clearItem() {
        nodes.clear();
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Node getItem(int position) {
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when it moves in the list.
        return position;
    }

    /**
     * Scans every node: with three nodes of which two are selected, it returns 2, and
     * getSelectedItem returns those two in list order.
     */
    public int getSelectedCount() {
        int selectedCount = 0;
        for (Node node : nodes) {
            selectedCount += (node.isSelected()) ? 1 : 0;
        }
        return selectedCount;
    }

    public ArrayList<Node> getSelectedItem() {
        ArrayList<Node> selectedItems = new ArrayList<Node>();
        for (Node node : nodes) {
            if (node.isSelected()) {
                selectedItems.add(node);
            }
        }
        return selectedItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not used; the node at the position is returned as the row itself.
        Node node = nodes.get(position);
        // Only image files get a thumbnail request, and only when App.currentMount is WEBDAV.
        if (node instanceof ImageFile && App.currentMount == App.WEBDAV) {
            String path = manager.encodePath(node.getPath());
            // replaceFirst removes the leading "/webdav" only. If encodePath gives "/webdav/a.jpg",
            // the request ends in "cmd_get_thumbnail&/a.jpg".
            path = path.replaceFirst("/webdav", "");
            String previewUrl = App.uriGetThumbnail + path;
            App.d("getThumbnail:" + previewUrl);
            imageLoader.DisplayImage(previewUrl, node.getIconView());
        }
        return node;
    }

    /**
     * Only node state changes here; nothing in this method tells the list to redraw.
     */
    public void setEditMode(boolean isEditMode) {
        for (Node node : nodes) {
            node.setEditMode(isEditMode);
        }
    }

}
