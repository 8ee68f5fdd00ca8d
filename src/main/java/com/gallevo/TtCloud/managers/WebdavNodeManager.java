/*
 * Talks to a storage device over WebDAV and over plain HTTP. A single lazily created instance
 * wraps one Sardine client, which lists, creates, deletes, renames, uploads and downloads entries
 * at URLs built from App.wifiHost plus an encoded node path. Device settings, disk capacity,
 * firmware and media lists come from NetUtil requests, whose XML replies are read with DOM or with
 * the nested FileListParser. App.wifiPath is shared state: list() overwrites it, and
 * getCurrentNode, isRoot, createBackNode and create all read it, so they reflect whichever folder
 * was listed last. Local downloads are confined to their target directory by resolveInside.
 */
package com.gallevo.TtCloud.managers;

import android.graphics.Bitmap;
import android.util.Xml;

import com.googlecode.sardine.DavResource;
import com.googlecode.sardine.Sardine;
import com.googlecode.sardine.SardineFactory;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.factories.NodeFactory;
import com.gallevo.TtCloud.items.AudioFileP;
import com.gallevo.TtCloud.items.DeviceStatus;
import com.gallevo.TtCloud.items.DiskInfo;
import com.gallevo.TtCloud.items.Folder;
import com.gallevo.TtCloud.items.NetInfo;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.items.TransferItem;
import com.gallevo.TtCloud.items.UnknownFile;
import com.gallevo.TtCloud.items.VideoFile;
import com.gallevo.TtCloud.utils.MediaUtil;
import com.gallevo.TtCloud.utils.NetUtil;
import com.gallevo.TtCloud.utils.ProgressInputStream;

import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebdavNodeManager extends NodeManager
{

    /**
     * Holds the one instance; instance() creates it on first use and returns the same object
     * afterwards.
     */
    private static WebdavNodeManager wifiNodeManager;
    static public WebdavNodeManager instance()
    {
        if (wifiNodeManager == null)
        {
            wifiNodeManager = new WebdavNodeManager();
        }
        return wifiNodeManager;
    }

    /**
     * Built once in the constructor, so credentials changed in App after the first instance() call
     * never reach this client.
     */
    private Sardine sardine;

    private WebdavNodeManager()
    {
        sardine = SardineFactory.begin(App.wifiAccount, App.wifiPassword);

    }

    @Override
    public void check (Node node)
    {
    }

    @Override
    public void create (Node node) throws IOException
    {
        // The encoded current path and the raw, unencoded folder name are joined with no
        // separator, so App.wifiPath needs a trailing slash for the folder to land inside it.
        sardine.createDirectory(App.wifiHost + encodePath(App.wifiPath) + node.getName());
    }

    @Override
    public Node createBackNode ()
    {
        // Finds the parent by searching for "/" from length-2, which skips a trailing slash:
        // "/webdav/a/b/" finds index 9 and keeps "/webdav/a/"; "/" finds nothing and yields "".
        String currentPath = getCurrentNode().getPath();
        return NodeFactory.createBackNode(currentPath.substring(
                0, currentPath.lastIndexOf("/", currentPath.length() - 2) + 1));
    }

    @Override
    public Node createNode (Node node, String name)
    {
        // Only the new name is encoded; the parent's path is used exactly as stored on the node.
        return NodeFactory.create(node.getPath() + encodePath(name));
    }

    @Override
    public void delete (ArrayList<Node> nodes)
    {
        // Each node is deleted on its own; delete(Node) logs and swallows its IOException, so one
        // failure does not stop the rest and the caller is never told.
        for (Node node : nodes)
        {
            delete(node);
        }
    }

    @Override
    public void delete (Node node)
    {
        App.i("WebDav Delete Path:" + App.wifiHost + encodePath(node.getPath()));
        try
        {
            sardine.delete(App.wifiHost + encodePath(node.getPath()));
        } catch (IOException e)
        {
            App.e(e.toString());
        }
    }

    @Override
    public String encodePath (String path)
    {
        String result = "";
        try
        {
            // The multi-argument URI constructor percent-quotes characters that are illegal in a
            // path while keeping "/", so "/a b" becomes "/a%20b".
            URI uri = new URI(null, null, path, null);
            App.d("encode path:" + uri.toString());
            result = uri.toString();
        } catch (URISyntaxException e)
        {
            App.printStackTrace(e);
            // Fallback when URI construction fails: only these seven characters are replaced, and
            // every other character passes through unchanged.
            result = path.replaceAll(" ", "%20").replaceAll("\\[", "%5B").replaceAll("\\]", "%5D").replaceAll("\\{", "%7B")
                    .replaceAll("\\}", "%7D").replaceAll("\\(", "%28").replaceAll("\\)", "%29");
        }
        return result;
    }

    public boolean factoryReset ()
    {
        try
        {
            // Success means only that the request and the read did not throw; the reply lines are
            // logged and never inspected.
            InputStream is = NetUtil.doRequest(App.uriLoadDefault, 1500);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null)
            {
                App.d("line:" + line);
            }
            reader.close();
            return true;
        } catch (MalformedURLException e)
        {
            App.printStackTrace(e);
        } catch (IOException e)
        {
            App.printStackTrace(e);
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return false;
    }

    @Override
    public File get (Node node) throws IOException
    {
        return get(node.getPath());
    }

    @Override
    public File get (String path) throws IOException
    {

        String relativePath = "";
        String fileName = "";
        FileOutputStream out = null;
        InputStream is = null;
        try
        {
            // Removes the host prefix so full URLs and bare paths both reduce to the same relative
            // path.
            relativePath = path.replace(App.wifiHost, "");
            App.d("Webdav get:" + App.wifiHost + relativePath);
            is = sardine.get(encodePath(App.wifiHost + relativePath));
            // The local name is the segment after the last "/"; resolveInside throws if it would
            // resolve outside the cache directory.
            File file = resolveInside(App.cacheDirectory, relativePath.substring(relativePath.lastIndexOf("/") + 1));
            out = new FileOutputStream(file);

            // Copies in 32 KiB chunks until read returns -1 at end of stream.
            byte buf[] = new byte[1024 * 32];
            do
            {
                int numread = is.read(buf);
                if (numread == -1)
                {
                    break;
                }
                out.write(buf, 0, numread);
            } while (true);
        }
        finally
        {
            // Runs on success and failure alike; the output is flushed and closed before the
            // input, and any IOException still propagates to the caller.
            if (out != null)
            {
                out.flush();
                out.close();
            }
            if (is != null)
            {
                is.close();
            }
        }
        // Rebuilds the same parent and name used for the written file, so the returned File points
        // at the downloaded copy.
        fileName = relativePath.substring(relativePath.lastIndexOf("/") + 1);
        return new File(App.cacheDirectory, fileName);
    }

    @Override
    public void get (TransferItem transferItem, PropertyChangeListener propertyChangeListener) throws IOException
    {

        String s = transferItem.getSourceNode().getPath();
        s = s.replace(App.wifiHost, "");
        // The source path is made relative to App.wifiHost, then the full URL is encoded before
        // Sardine fetches it.
        App.d("Webdav get:" + encodePath(App.wifiHost + s));
        InputStream inputStream = sardine.get(encodePath(App.wifiHost + s));
        ProgressInputStream pis = new ProgressInputStream(inputStream, 0L);
        // The listener is attached before copying starts, so it is in place for every read below.
        pis.addPropertyChangeListener(propertyChangeListener);

        FileOutputStream out = null;
        try
        {
            // The destination node's path is treated as a local directory, and the source name
            // must resolve inside it.
            File file = resolveInside(new File(transferItem.getDestinationNode().getPath()), transferItem.getSourceNode().getName());
            out = new FileOutputStream(file);
            byte buf[] = new byte[1024 * 32];
            do
            {
                int numread = pis.read(buf);
                if (numread == -1)
                {
                    break;
                }
                out.write(buf, 0, numread);
            } while (true);
            out.flush();
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
            // The progress stream is closed even when the local file could not be created or
            // written.
            pis.close();
        }
    }

    public Bitmap getCoverArt (Node node)
    {
        Bitmap bitmap = null;
        // Every "/webdav" occurrence is removed from the encoded path, so "/webdav/usb/a.mp3"
        // becomes "/usb/a.mp3" before it is appended to App.uriGetMusicImage.
        String path = encodePath(node.getPath()).replace("/webdav", "");
        String url = App.uriGetMusicImage + path;
        App.d("getCoverArt:" + url);
        try
        {
            // Each call overwrites this same cache file before decoding it.
            File f = new File(App.cacheDirectory, "coverArt.jpg");
            // Try-with-resources closes both streams before decoding, so the file is complete when
            // it is read.
            try (InputStream is = NetUtil.doRequest(url); OutputStream out = new FileOutputStream(f))
            {
                MediaUtil.CopyStream(is, out);
            }
            bitmap = MediaUtil.decodeFile(f);
        } catch (Exception e)
        {
            // Any failure, whether network, file or decode, leaves the bitmap null.
            App.printStackTrace(e);
        }
        return bitmap;
    }

    @Override
    public Node getCurrentNode ()
    {
        // Rebuilt on every call from App.wifiPath, which list() updates.
        return NodeFactory.create(App.wifiPath);
    }

    public DeviceStatus getDeviceStatus ()
    {
        // Returned even on failure, with its fields left at their defaults.
        DeviceStatus deviceStatus = new DeviceStatus();
        try
        {
            String url = App.uriGetDevStatus;
            InputStream is = NetUtil.doRequest(url, 60 * 60 * 1000);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                // Refuses DOCTYPE declarations where the parser supports the feature; entity
                // references are also left unexpanded.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e)
            {
                // Not every parser supports this feature
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            // 得到第一个<DevStatus>
            Element elmDevStatus = (Element) root.getElementsByTagName("DevStatus").item(0);
            if (elmDevStatus == null)
            {
                elmDevStatus = root;
            }
            // A missing tag or an empty element throws a NullPointerException, which the outer
            // catch logs; because the fields are assigned only at the end, no partial status is
            // kept.
            String ssid = elmDevStatus.getElementsByTagName("SSID").item(0).getFirstChild().getNodeValue();
            String firmwareVersion = elmDevStatus.getElementsByTagName("FwVersion").item(0).getFirstChild().getNodeValue();
            String connectAp = elmDevStatus.getElementsByTagName("ConnectAp").item(0).getFirstChild().getNodeValue();
            String lanIp = elmDevStatus.getElementsByTagName("LanIp").item(0).getFirstChild().getNodeValue();
            String wanIp = elmDevStatus.getElementsByTagName("WanIp").item(0).getFirstChild().getNodeValue();

            // The SSID may be split over several child nodes
            NodeList subchildNodes = elmDevStatus.getElementsByTagName("ConnectAp").item(0).getChildNodes();
            // When ConnectAp has several child nodes, their values are joined in document order;
            // with exactly one child, that child's value is used directly.
            if (subchildNodes.getLength() != 1)
            {
                String SsidName = "";
                for (int idx = 0; idx < subchildNodes.getLength(); ++idx)
                {
                    SsidName += String.valueOf(subchildNodes.item(idx).getNodeValue());
                }
                connectAp = SsidName;
            }
            else
            {
                connectAp = elmDevStatus.getElementsByTagName("ConnectAp").item(0).getFirstChild().getNodeValue();
            }
            deviceStatus.ssid = ssid;
            deviceStatus.firmwareVersion = firmwareVersion;
            deviceStatus.connectAp = connectAp;
            deviceStatus.lanIp = lanIp;
            deviceStatus.wanIp = wanIp;

        } catch (Exception e)
        {
            App.printStackTrace(e);
        }

        return deviceStatus;
    }

    @Override
    public String getFullPath (Node node)
    {
        // Audio and video paths are prefixed with App.wifiMultiMediaHost and every other node with
        // App.wifiHost; the node path is not encoded here.
        if (node instanceof AudioFileP || node instanceof VideoFile)
        {
            return App.wifiMultiMediaHost + node.getPath();
        }
        else
        {
            return App.wifiHost + node.getPath();
        }
    }

    public NetInfo getNetInfo ()
    {
        // Same pattern as getDeviceStatus: on any failure an empty NetInfo is returned.
        NetInfo netinfo = new NetInfo();
        try
        {
            String url = App.uriGetNetInfo;
            App.d("url:" + url);
            InputStream is = NetUtil.doRequest(url, 60 * 60 * 1000);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e)
            {
                // Not every parser supports this feature
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            // 得到第一个<NetInfo>
            Element elmNetInfo = (Element) root.getElementsByTagName("NetInfo").item(0);
            if (elmNetInfo == null)
            {
                elmNetInfo = root;
            }
            String ssid = elmNetInfo.getElementsByTagName("SSID").item(0).getFirstChild().getNodeValue();
            String username = elmNetInfo.getElementsByTagName("UserName").item(0).getFirstChild().getNodeValue();
            String password = elmNetInfo.getElementsByTagName("Password").item(0).getFirstChild().getNodeValue();

            // Reached only when SSID, UserName and Password were all found with text.
            netinfo.setPasswd(password);
            netinfo.setSsid(ssid);
            netinfo.setUsername(username);
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }

        return netinfo;
    }

    @Override
    public Node getRootNode ()
    {
        return NodeFactory.create(App.wifiRootPath);
    }

    public boolean hasCoverArt (Node node)
    {
        // Reports true for every node; a missing image shows up only as a null result from
        // getCoverArt.
        return true;
    }

    @Override
    public Boolean isRoot ()
    {
        // A trailing slash is added to the current path but not to App.wifiRootPath, so the two
        // match only when the root is stored ending in "/".
        return formatPath(App.wifiPath).equals(App.wifiRootPath);
    }

    @Override
    public ArrayList<Node> list (String path)
    {
        App.i("WebDav List Path:" + App.wifiHost + formatPath(encodePath(path)));
        ArrayList<Node> nodes = new ArrayList<Node>();
        try
        {
            // The path is encoded first and then given a trailing slash, so the request addresses
            // a collection.
            List<DavResource> resources = sardine.list(App.wifiHost + formatPath(encodePath(path)));

            ArrayList<Node> nodeFiles = new ArrayList<Node>();
            Node node;
            for (DavResource res : resources)
            {
                // A WebDAV listing also returns the requested collection itself; it is dropped by
                // comparing against the unencoded path with its trailing slash.
                if (res.getPath().equals(formatPath(path)))
                {
                    continue;
                }
                // Compares the raw argument, not the formatted one; at the root, entries are built
                // as partition nodes.
                if (path.equals(App.wifiRootPath))
                {
                    node = NodeFactory.createPartitionNode(res);
                }
                else
                {
                    node = NodeFactory.create(res);
                }
                if (node instanceof Folder)
                {
                    nodes.add(node);
                }
                else
                {
                    nodeFiles.add(node);
                }
            }
            // Folders and files are sorted separately with NodeComparator and then concatenated,
            // so folders always come before files.
            Collections.sort(nodes, new NodeComparator());
            Collections.sort(nodeFiles, new NodeComparator());
            for (Node n : nodeFiles)
            {
                nodes.add(n);
            }
        } catch (IOException e)
        {
            App.e(e.toString());
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        // Updated even when the listing failed, so the current node moves to this path regardless.
        App.wifiPath = path;
        return nodes;
    }

    public ArrayList<Node> listAudios ()
    {
        ArrayList<Node> audioNodes = new ArrayList<Node>();
        try
        {
            String url = App.uriGetAudioList;
            App.d("listAudios:" + url);
            InputStream is = NetUtil.doRequest(url, 60 * 60 * 1000);
            FileListParser fileListParser = new FileListParser();
            // On any failure audioNodes keeps its empty list; the parser closes the stream in both
            // cases.
            audioNodes = fileListParser.parse(is);
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return audioNodes;
    }

    public ArrayList<DiskInfo> listDiskInfo ()
    {
        ArrayList<DiskInfo> diskInfoes = new ArrayList<DiskInfo>();
        try
        {
            InputStream is = NetUtil.doRequest(
                    App.uriGetHddCapacity, 60 * 60 * 1000);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e)
            {
                // Not every parser supports this feature
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            // 得到第一个<DiskList>
            Element elmDiskList = (Element) root.getElementsByTagName("DiskList").item(0);
            if (elmDiskList == null)
            {
                elmDiskList = root;
            }
            // Each DiskInfo needs Disk, Total, Used and Available; a missing one throws out of the
            // loop, so disks parsed before it are kept and the rest are dropped.
            NodeList nodes = elmDiskList.getElementsByTagName("DiskInfo");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element elmDiskInfo = (Element) nodes.item(i);
                String label = elmDiskInfo.getElementsByTagName("Disk").item(0).getFirstChild().getNodeValue();
                String Total = elmDiskInfo.getElementsByTagName("Total").item(0).getFirstChild().getNodeValue();
                String Used = elmDiskInfo.getElementsByTagName("Used").item(0).getFirstChild().getNodeValue();
                String Available = elmDiskInfo.getElementsByTagName("Available").item(0).getFirstChild().getNodeValue();
                DiskInfo diskInfo = new DiskInfo();
                diskInfo.label = label;
                diskInfo.total = Total;
                diskInfo.used = Used;
                diskInfo.available = Available;
                diskInfo.setViewContent();
                diskInfoes.add(diskInfo);
            }

        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return diskInfoes;
    }

    public ArrayList<Node> listFirmwareUpdates ()
    {
        ArrayList<Node> firmwareNodes = new ArrayList<Node>();
        try
        {
            String url = App.uriGetFirmwareList;
            App.d("listFirmwareUpdates:" + url);
            InputStream is = NetUtil.doRequest(url, 60 * 60 * 1000);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e)
            {
                // Not every parser supports this feature
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            // 得到第一个<FileList>
            Element elmFileList = (Element) root.getElementsByTagName("FileList").item(0);
            if (elmFileList == null)
            {
                elmFileList = root;
            }
            NodeList nodes = elmFileList.getElementsByTagName("File");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                String version = "";
                String path = "";
                Element elmFile = (Element) nodes.item(i);
                // The reply path is appended to App.wifiRootPath with no separator added, and each
                // firmware entry becomes an UnknownFile carrying its version.
                path = App.wifiRootPath + elmFile.getElementsByTagName("Path").item(0).getFirstChild().getNodeValue();
                version = elmFile.getElementsByTagName("Version").item(0).getFirstChild().getNodeValue();
                UnknownFile node = new UnknownFile(path);
                node.setVersion(version);
                firmwareNodes.add(node);
            }
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return firmwareNodes;
    }

    public ArrayList<Node> listImages ()
    {
        ArrayList<Node> imageNodes = new ArrayList<Node>();
        try
        {
            String url = App.uriGetPhotoList;
            App.d("listImages:" + url);
            InputStream is = NetUtil.doRequest(url, 60 * 60 * 1000);
            FileListParser fileListParser = new FileListParser();
            // Same parser and failure behaviour as listAudios.
            imageNodes = fileListParser.parse(is);
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return imageNodes;
    }

    public ArrayList<Node> listVideos ()
    {
        ArrayList<Node> videoNodes = new ArrayList<Node>();
        try
        {
            String url = App.uriGetVideoList;
            App.d("listVideos:" + url);
            InputStream is = NetUtil.doRequest(url, 60 * 60 * 1000);
            FileListParser fileListParser = new FileListParser();
            // Same parser and failure behaviour as listAudios.
            videoNodes = fileListParser.parse(is);
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return videoNodes;
    }

    public boolean passwordSetting (String newPassword)
    {
        try
        {
            // The new password is passed through NetUtil.encodeArgument before it is appended to
            // the URL; true means only that nothing threw.
            InputStream is = NetUtil.doRequest(
                    App.uriSetAdminPasswd + NetUtil.encodeArgument(newPassword), 1500);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null)
            {
                App.d("line:" + line);
            }
            reader.close();
            return true;
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return false;
    }

    @Override
    public void put (TransferItem transferItem, PropertyChangeListener propertyChangeListener) throws IOException
    {
        // The local source file is opened outside the try, so a missing file throws before any
        // request is made.
        InputStream fis = new FileInputStream(new File(transferItem.getSourceNode().getPath()));

        ProgressInputStream pis = new ProgressInputStream(fis, 0L);
        pis.addPropertyChangeListener(propertyChangeListener);
        try
        {
            // The target is host plus destination path plus source name, encoded as one string, so
            // the destination path must end with "/".
            sardine.put(encodePath(App.wifiHost + transferItem.getDestinationNode().getPath()
                    + transferItem.getSourceNode().getName()), pis);
        }
        finally
        {
            pis.close();
        }
    }

    public boolean reboot ()
    {
        try
        {
            // Same request-and-log pattern as factoryReset; the reply content does not affect the
            // result.
            InputStream is = NetUtil.doRequest(App.uriSystemReboot, 1500);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null)
            {
                App.d("line:" + line);
            }
            reader.close();
            return true;
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return false;
    }

    @Override
    public void rename (Node node, Node newNode) throws Exception
    {
        String oldPath = node.getPath();
        String newPath = newNode.getPath();

        // Folder targets get a trailing slash so the WebDAV destination names a collection, e.g.
        // "/webdav/a/new" becomes "/webdav/a/new/".
        if (node instanceof Folder)
        {
            newPath += "/";
        }
        App.i("Rename:" + App.wifiHost + encodePath(oldPath) + " to " + App.wifiHost + encodePath(newPath));
        // Unlike delete, a failed move propagates to the caller.
        sardine.move(App.wifiHost + encodePath(oldPath), App.wifiHost + encodePath(newPath));
    }

    public boolean ssidSetting (String newSsid)
    {
        try
        {
            // The SSID is argument-encoded like the password; true means only that the request and
            // the read succeeded.
            InputStream is = NetUtil.doRequest(App.uriSetSsid + NetUtil.encodeArgument(newSsid),
                    1500);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = reader.readLine()) != null)
            {
                App.d("line:" + line);
            }
            reader.close();
            return true;
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return false;
    }

    public boolean updateFirmware (Node node)
    {
        try
        {
            // The "/webdav" segment is removed exactly as in getCoverArt before the path is
            // appended to App.uriFirmwareUpdate.
            String path = encodePath(node.getPath()).replace("/webdav", "");
            InputStream is = NetUtil.doRequest(
                    App.uriFirmwareUpdate + path, 60 * 60 * 1000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            boolean result = false;
            // The upgrade succeeded when the last line ends with "100"
            while ((line = reader.readLine()) != null)
            {
                App.d("line:" + line);
                // Only the final line counts: lines "50" then "100" give true, lines "100" then
                // "Error" give false, and an empty reply gives false.
                result = line.endsWith("100");
            }
            reader.close();
            return result;
        } catch (Exception e)
        {
            App.printStackTrace(e);
        }
        return false;
    }

    private String decodePath (String path)
    {
        // Turns only the literal "&apos;" into an apostrophe; every other text is left unchanged.
        return path.replaceAll("&apos;", "'");
    }

    private static File resolveInside (File dir, String name) throws IOException
    {
        File file = new File(dir, name);
        // Canonical paths resolve ".." and links, and the trailing separator on base keeps a
        // sibling such as "/cache2" from passing for "/cache"; a name like "../x" therefore
        // throws.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base))
        {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private String formatPath (String path)
    {
        // Normalizes to a trailing slash: "" gives "/", "a" gives "a/", and "a/" is unchanged.
        if (path.equals(""))
        {
            return "/";
        }
        else if (!path.equals("") && !path.substring(path.length() - 1).equals("/"))
        {
            return path + "/";
        }
        return path;
    }

    /**
     * Pull parser for FileList replies: parse positions on the root, readFileList collects File
     * elements, and readFile builds one Node from each.
     */
    class FileListParser
    {
        /**
         * A null namespace makes require() skip the namespace check, matching the disabled
         * namespace processing.
         */
        private final String ns = null;

        public ArrayList<Node> parse (InputStream in) throws XmlPullParserException, IOException
        {
            try
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // Moves to the root start tag; readFileList then requires it to be FileList or
                // throws.
                parser.nextTag();
                return readFileList(parser);
            } finally
            {
                // The stream is closed here on success or failure, so callers never close it.
                in.close();
            }
        }

        private String readAlbumTitle (XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.require(XmlPullParser.START_TAG, ns, "AlbumTitle");
            String title = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "AlbumTitle");
            return title;
        }

        private String readArtist (XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.require(XmlPullParser.START_TAG, ns, "Artist");
            String artist = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "Artist");
            return artist;
        }

        private String readDate (XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.require(XmlPullParser.START_TAG, ns, "Date");
            String date = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "Date");
            return date;
        }

        private Node readFile (XmlPullParser parser) throws XmlPullParserException, IOException
        {
            parser.require(XmlPullParser.START_TAG, ns, "File");
            String path = null;
            String size = null;
            String date = null;
            String albumTitle = null;
            String artist = null;
            // The loop ends at File's own end tag because each read helper consumes its element's
            // end tag and skip consumes nested elements.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("Path"))
                {
                    // The root prefix can double the slash, which is collapsed: "/webdav/" +
                    // "/usb/a.mp3" gives "/webdav/usb/a.mp3".
                    path = App.wifiRootPath + readPath(parser);
                    path = path.replace("//", "/");
                }
                else if (name.equals("Size"))
                {
                    size = readSize(parser);
                }
                else if (name.equals("AlbumTitle"))
                {
                    albumTitle = readAlbumTitle(parser);
                }
                else if (name.equals("Artist"))
                {
                    artist = readArtist(parser);
                }
                else if (name.equals("Date"))
                {
                    date = readDate(parser);
                }
                else
                {
                    skip(parser);
                }
            }
            // If the File had no Path, path is still null and decodePath throws, which aborts the
            // whole parse; the calling list methods then return an empty list.
            Node node = NodeFactory.create(decodePath(path));
            if (size != null)
            {
                // Size must be a decimal integer; otherwise NumberFormatException aborts the parse
                // the same way.
                node.setContentLength(Long.parseLong(size));
            }
            if (date != null)
            {
                try
                {
                    // Expects English day and month abbreviations and an hour from 1 to 24 (kk);
                    // an unparsable date is logged and the modified time is left unset.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "EEE MMM dd kk:mm:ss yyyy", Locale.ENGLISH);
                    Date d = sdf.parse(date);
                    node.setModified(d);
                } catch (ParseException e)
                {
                    App.printStackTrace(e);
                }
            }
            // Album and artist values are applied only to audio nodes and discarded for every
            // other kind.
            if (node instanceof AudioFileP)
            {
                if (albumTitle != null)
                {
                    ((AudioFileP) node).setAlbumTitle(albumTitle);
                }
                if (artist != null)
                {
                    ((AudioFileP) node).setArtist(artist);
                }
            }
            return node;
        }

        private ArrayList<Node> readFileList (XmlPullParser parser) throws XmlPullParserException, IOException
        {
            ArrayList<Node> entries = new ArrayList<Node>();
            parser.require(XmlPullParser.START_TAG, ns, "FileList");
            // Only File children are read; any other element is skipped with its whole subtree.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("File"))
                {
                    entries.add(readFile(parser));
                }
                else
                {
                    skip(parser);
                }
            }
            return entries;
        }

        private String readPath (XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.require(XmlPullParser.START_TAG, ns, "Path");
            String path = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "Path");
            return path;
        }

        private String readSize (XmlPullParser parser) throws IOException, XmlPullParserException
        {
            parser.require(XmlPullParser.START_TAG, ns, "Size");
            String size = readText(parser);
            parser.require(XmlPullParser.END_TAG, ns, "Size");
            return size;
        }

        private String readText (XmlPullParser parser) throws IOException, XmlPullParserException
        {
            String result = "";
            // An empty element such as <Size/> yields "" and leaves the parser on its end tag, so
            // the caller's require(END_TAG) still passes.
            if (parser.next() == XmlPullParser.TEXT)
            {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }

        private void skip (XmlPullParser parser) throws XmlPullParserException, IOException
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                throw new IllegalStateException();
            }
            // Counts depth from the current start tag: for <a><b/></a> it goes 1, 2, 1, 0 and
            // stops on </a>, which the caller's next() then moves past.
            int depth = 1;
            while (depth != 0)
            {
                switch (parser.next())
                {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }
}
