/*
 * Stand-in for the Wi-Fi hard drive: a plain local server, serving a folder.
 *
 * It binds HOST:80 and HOST:2568 (HOST a loopback address of this machine) and serves, on both ports:
 * - /webdav/ : WebDAV over a fresh copy of stubs/device/sample/ (its first level are the partitions),
 *   handed to Tomcat embed's WebdavServlet, writable, without authentication;
 * - /cgi-bin/WiFiDriveCtrl.cgi?TtCloud&cmd_X[&arg...] and /cgi-bin/WiFiEnum.cgi?TtCloud&cmd_X[&arg...]:
 *   the device's commands, answered from that folder, from stubs/device/access_points.csv and from the
 *   state kept here (SSID, user name, admin password, firmware version, connected access point);
 * - /security_for_phone.html : a small page.
 * XML answers carry no white space between elements.
 *
 * Start: DeviceStandIn.start(host, folder) (once per JVM), or its main: [host [folder]], defaults from the
 * system properties ttcloud.host (127.0.0.1) and ttcloud.device.folder (a temp folder). The stand-in's own
 * files are found under the system property ttcloud.device.home (default stubs/device).
 */
package com.gallevo.TtCloud.device;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

public class DeviceStandIn {

    /** The thread that keeps the server; interrupting it stops the server. Found by name across class loaders. */
    private static final String KEEPER_NAME = "ttcloud-device-stand-in";

    private static final List<String> IMAGE = Arrays.asList("jpg", "gif", "png", "jpeg", "bmp");
    private static final List<String> AUDIO = Arrays.asList("m4a", "mp3", "mid", "xmf", "ogg", "wav");
    private static final List<String> VIDEO = Arrays.asList("3g2", "3gp", "3gp2", "3gpp", "amv", "asf", "avi",
            "divx", "drc", "dv", "f4v", "flv", "gvi", "gxf", "iso", "m1v", "m2v", "m2t", "m2ts", "m4v", "mkv", "mov",
            "mp2", "mp2v", "mp4", "mp4v", "mpe", "mpeg", "mpeg1", "mpeg2", "mpeg4", "mpg", "mpv2", "mts", "mtv", "mxf",
            "mxg", "nsv", "nuv", "ogm", "ogv", "ogx", "ps", "rec", "rm", "rmvb", "tod", "ts", "tts", "vob", "vro",
            "webm", "wm", "wmv", "wtv", "xesc");
    /** Commands of WiFiEnum.cgi; all others belong to WiFiDriveCtrl.cgi. */
    private static final List<String> ENUM_COMMANDS = Arrays.asList("get_photo_list", "get_audio_list",
            "get_video_list", "get_thumbnail", "get_music_image");
    private static final Pattern VERSION = Pattern.compile("(\\d+(?:\\.\\d+)+)");
    private static final int THUMBNAIL_SIZE = 160;
    private static final long MB = 1024 * 1024;

    // Loggers hold their level only while referenced.
    private static final Logger[] QUIET = { Logger.getLogger("org.apache"), Logger.getLogger("org.jaudiotagger") };

    private static DeviceStandIn running;

    private final Thread keeper;
    private final String host;
    private final File folder;
    private final File home;

    // The device's state; load_default restores these defaults.
    private String ssid;
    private String userName;
    private String adminPassword;
    private String firmwareVersion;
    private String connectedAp;
    private String time;

    private DeviceStandIn(Thread keeper, String host, File folder, File home) {
        this.keeper = keeper;
        this.host = host;
        this.folder = folder;
        this.home = home;
        loadDefault();
    }

    /** Starts the stand-in on host:80 and host:2568 over a fresh copy of the samples in folder; once per JVM. */
    public static synchronized DeviceStandIn start(String host, File folder) {
        if (running != null) {
            return running;
        }
        Thread other = findKeeper();
        if (other != null) {
            // Started already in this JVM by another class loader (another Robolectric sandbox).
            running = new DeviceStandIn(other, host, folder, null);
            return running;
        }
        QUIET[0].setLevel(Level.WARNING);
        QUIET[1].setLevel(Level.OFF);
        File home = new File(System.getProperty("ttcloud.device.home", "stubs/device")).getAbsoluteFile();
        try {
            File sample = new File(home, "sample").getCanonicalFile();
            File target = folder.getCanonicalFile();
            if (target.toPath().startsWith(sample.toPath()) || sample.toPath().startsWith(target.toPath())) {
                throw new IllegalArgumentException("the folder must lie apart from the samples: " + folder);
            }
            deleteTree(target);
            copyTree(sample, target);
            final Tomcat tomcat = new Tomcat();
            File base = new File(System.getProperty("java.io.tmpdir"), "ttcloud-device-" + host);
            tomcat.setBaseDir(base.getAbsolutePath());
            tomcat.setSilent(true);
            tomcat.getService().addConnector(connector(host, 80));
            tomcat.getService().addConnector(connector(host, 2568));

            StandardContext context = (StandardContext) tomcat.addContext("", target.getPath());
            // Nothing to clear at stop; these checks only warn on Java 9 and later.
            context.setClearReferencesObjectStreamClassCaches(false);
            context.setClearReferencesRmiTargets(false);
            context.setClearReferencesThreadLocals(false);
            StandardRoot resources = new StandardRoot(context);
            resources.setCachingAllowed(false);
            context.setResources(resources);
            Tomcat.addDefaultMimeTypeMappings(context);

            Wrapper webdav = Tomcat.addServlet(context, "webdav", new WebdavServlet());
            webdav.addInitParameter("readonly", "false");
            webdav.addInitParameter("listings", "true");
            webdav.setLoadOnStartup(1);
            context.addServletMappingDecoded("/webdav/*", "webdav");

            final Thread keeper = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException e) {
                        // asked to stop
                    }
                    try {
                        tomcat.stop();
                        tomcat.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, KEEPER_NAME);
            keeper.setDaemon(true);
            DeviceStandIn standIn = new DeviceStandIn(keeper, host, target, home);
            Tomcat.addServlet(context, "device", standIn.new DeviceServlet());
            context.addServletMappingDecoded("/cgi-bin/*", "device");
            context.addServletMappingDecoded("/security_for_phone.html", "device");

            tomcat.start();
            keeper.start();
            running = standIn;
            return standIn;
        } catch (Exception e) {
            throw new IllegalStateException("The device stand-in did not start on " + host + ": " + e, e);
        }
    }

    /** Stops the server (whichever class loader started it). */
    public void stop() {
        synchronized (DeviceStandIn.class) {
            keeper.interrupt();
            try {
                keeper.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (running == this) {
                running = null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : System.getProperty("ttcloud.host", "127.0.0.1");
        String folderName = args.length > 1 ? args[1] : System.getProperty("ttcloud.device.folder");
        File folder = folderName != null ? new File(folderName)
                : new File(System.getProperty("java.io.tmpdir"), "ttcloud-device-folder-" + host);
        DeviceStandIn standIn = start(host, folder);
        System.out.println("Device stand-in: http://" + host + "/webdav/ and port 2568, serving " + folder);
        standIn.keeper.join();
    }

    private static Thread findKeeper() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (KEEPER_NAME.equals(thread.getName()) && thread.isAlive()) {
                return thread;
            }
        }
        return null;
    }

    private static Connector connector(String host, int port) {
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setProperty("address", host);
        connector.setProperty("relaxedQueryChars", "[]|{}^`\"<>");
        return connector;
    }

    private synchronized void loadDefault() {
        ssid = "TtCloud";
        userName = "admin";
        adminPassword = "admin";
        firmwareVersion = "1.0.0";
        connectedAp = null;
        time = null;
    }

    /** The CGI commands and the security page. */
    class DeviceServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if ("/security_for_phone.html".equals(req.getServletPath())) {
                text(resp, "text/html", securityPage());
                return;
            }
            String script = req.getPathInfo();
            String query = req.getQueryString();
            String[] parts = query == null ? new String[0] : query.split("&", -1);
            if (parts.length < 2 || !"TtCloud".equals(parts[0]) || !parts[1].startsWith("cmd_")) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "expected ?TtCloud&cmd_X");
                return;
            }
            String command = parts[1].substring(4);
            boolean enumCommand = ENUM_COMMANDS.contains(command);
            if (!(enumCommand ? "/WiFiEnum.cgi" : "/WiFiDriveCtrl.cgi").equals(script)) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no " + command + " in " + script);
                return;
            }
            List<String> args = new ArrayList<String>();
            for (int i = 2; i < parts.length; i++) {
                args.add(decode(parts[i]));
            }
            synchronized (DeviceStandIn.this) {
                answer(command, args, resp);
            }
        }
    }

    private void answer(String command, List<String> args, HttpServletResponse resp) throws IOException {
        String arg = args.isEmpty() ? "" : args.get(0);
        if ("get_dev_status".equals(command) || "get_device_status".equals(command)) {
            String[] ap = connectedAp == null ? null : findAp(connectedAp);
            xml(resp, "<DevStatus>" + el("SSID", ssid) + el("FwVersion", firmwareVersion)
                    + el("ConnectAp", ap == null ? "None" : ap[0]) + el("LanIp", host)
                    + el("WanIp", ap == null ? "0.0.0.0" : ap[4]) + "</DevStatus>");
        } else if ("get_net_info".equals(command)) {
            xml(resp, "<NetInfo>" + el("SSID", ssid) + el("UserName", userName) + el("Password", adminPassword)
                    + "</NetInfo>");
        } else if ("get_hdd_capacity".equals(command)) {
            StringBuilder sb = new StringBuilder("<DiskList>");
            for (File partition : sorted(folder)) {
                if (partition.isDirectory()) {
                    long total = partition.getTotalSpace() / MB;
                    long used = (sizeOf(partition) + MB - 1) / MB;
                    sb.append("<DiskInfo>").append(el("Disk", partition.getName())).append(el("Total", "" + total))
                            .append(el("Used", "" + used)).append(el("Available", "" + Math.max(0, total - used)))
                            .append("</DiskInfo>");
                }
            }
            xml(resp, sb.append("</DiskList>").toString());
        } else if ("set_ssid".equals(command)) {
            if (arg.isEmpty()) {
                text(resp, "text/plain", "error: no SSID\n");
            } else {
                ssid = arg;
                text(resp, "text/plain", "SSID set to " + ssid + "\n");
            }
        } else if ("set_admin_passwd".equals(command)) {
            if (arg.isEmpty()) {
                text(resp, "text/plain", "error: no password\n");
            } else {
                adminPassword = arg;
                text(resp, "text/plain", "password of " + userName + " set\n");
            }
        } else if ("set_time".equals(command)) {
            time = arg;
            text(resp, "text/plain", "time set to " + time + "\n");
        } else if ("system_reboot".equals(command)) {
            text(resp, "text/plain", ssid + " rebooting, firmware " + firmwareVersion + "\n");
        } else if ("load_default".equals(command)) {
            loadDefault();
            text(resp, "text/plain", "defaults loaded: SSID " + ssid + "\n");
        } else if ("get_firmware_list".equals(command)) {
            StringBuilder sb = new StringBuilder("<FileList>");
            for (File file : walk(folder, new ArrayList<File>())) {
                String version = firmwareVersionOf(file);
                if (version != null) {
                    sb.append("<File>").append(el("Path", relative(file))).append(el("Version", version))
                            .append("</File>");
                }
            }
            xml(resp, sb.append("</FileList>").toString());
        } else if ("firmware_upgrade".equals(command)) {
            text(resp, "text/plain", upgrade(arg));
        } else if ("get_site_survey".equals(command)) {
            StringBuilder sb = new StringBuilder("<SiteSurvey>");
            for (String[] ap : accessPoints()) {
                sb.append("<AP>").append(el("SSIDName", ap[0])).append(el("SecurMode", ap[1]))
                        .append(el("APCLIChannel", ap[2])).append(el("APCLISignal", ap[3]))
                        .append(el("Connected", ap[0].equals(connectedAp) ? "1" : "0")).append("</AP>");
            }
            xml(resp, sb.append("</SiteSurvey>").toString());
        } else if ("connect".equals(command)) {
            text(resp, "text/plain", connect(args));
        } else if ("forget_connect".equals(command)) {
            String was = connectedAp;
            connectedAp = null;
            text(resp, "text/plain", was == null ? "not connected\n" : "forgot " + was + "\n");
        } else if ("get_ip_address".equals(command)) {
            String[] ap = connectedAp == null ? null : findAp(connectedAp);
            xml(resp, "<IpInfo>" + el("IPAddress", ap == null ? "" : ap[4]) + "</IpInfo>");
        } else if ("get_photo_list".equals(command)) {
            xml(resp, mediaList(IMAGE, false));
        } else if ("get_audio_list".equals(command)) {
            xml(resp, mediaList(AUDIO, true));
        } else if ("get_video_list".equals(command)) {
            xml(resp, mediaList(VIDEO, false));
        } else if ("get_thumbnail".equals(command)) {
            File file = resolve(arg);
            if (file == null || !IMAGE.contains(extension(file))) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                thumbnail(file, resp);
            }
        } else if ("get_music_image".equals(command)) {
            File file = resolve(arg);
            Artwork artwork = file == null ? null : artwork(file);
            if (artwork == null || artwork.getBinaryData() == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } else {
                resp.setContentType(artwork.getMimeType() != null ? artwork.getMimeType() : "image/jpeg");
                write(resp, artwork.getBinaryData());
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown command " + command);
        }
    }

    /** connect&SSID&CHANNEL&SECURITY[&KEYINDEX&KEY | &PASSWORD]: connects when the AP exists and the key matches. */
    private String connect(List<String> args) {
        if (args.size() < 3) {
            return "error: connect needs SSID, channel and security\n";
        }
        // The app sends '&' inside an SSID as "$#38".
        String name = args.get(0).replace("$#38", "&");
        String[] ap = findAp(name);
        if (ap == null) {
            return "error: no access point " + name + "\n";
        }
        String security = args.get(2);
        String key = args.size() >= 5 ? args.get(4) : args.size() == 4 ? args.get(3) : "";
        if (!ap[1].equalsIgnoreCase(security) || !ap[5].equals(key)) {
            return "error: authentication failed for " + name + "\n";
        }
        connectedAp = ap[0];
        return "connected to " + name + " on channel " + args.get(1) + "\n";
    }

    private String upgrade(String path) {
        File file = resolve(path);
        String version = file == null ? null : firmwareVersionOf(file);
        if (version == null) {
            return "checking " + path + "\nerror: no firmware file\n";
        }
        StringBuilder sb = new StringBuilder("checking " + path + ": version " + version + "\n");
        long size = file.length();
        for (long written = 0; written < size; written += Math.max(1, size / 4)) {
            sb.append(written * 100 / size).append("\n");
        }
        firmwareVersion = version;
        return sb.append("100\n").toString();
    }

    private String securityPage() {
        return "<html><head><title>Security</title></head><body><h1>Security of " + esc(ssid) + "</h1>"
                + "<p>Administrator: " + esc(userName) + "</p><p>Firmware: " + esc(firmwareVersion) + "</p>"
                + "<p>Wi-Fi bridge: " + esc(connectedAp == null ? "not connected" : connectedAp) + "</p></body></html>";
    }

    private String mediaList(List<String> extensions, boolean tags) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd kk:mm:ss yyyy", Locale.US);
        StringBuilder sb = new StringBuilder("<FileList>");
        for (File file : walk(folder, new ArrayList<File>())) {
            if (!extensions.contains(extension(file))) {
                continue;
            }
            sb.append("<File>").append(el("Path", relative(file))).append(el("Size", "" + file.length()))
                    .append(el("Date", format.format(new Date(file.lastModified()))));
            if (tags) {
                Tag tag = tag(file);
                sb.append(el("Artist", tag == null ? "" : tag.getFirst(FieldKey.ARTIST)))
                        .append(el("AlbumTitle", tag == null ? "" : tag.getFirst(FieldKey.ALBUM)));
            }
            sb.append("</File>");
        }
        return sb.append("</FileList>").toString();
    }

    private void thumbnail(File file, HttpServletResponse resp) throws IOException {
        String type = extension(file).equals("jpg") ? "jpeg" : extension(file);
        BufferedImage image = ImageIO.read(file);
        if (image == null || Math.max(image.getWidth(), image.getHeight()) <= THUMBNAIL_SIZE) {
            resp.setContentType("image/" + type);
            write(resp, Files.readAllBytes(file.toPath()));
            return;
        }
        double scale = (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight());
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpeg", out);
        resp.setContentType("image/jpeg");
        write(resp, out.toByteArray());
    }

    private static Tag tag(File file) {
        try {
            return AudioFileIO.read(file).getTag();
        } catch (Exception e) {
            return null;
        }
    }

    private static Artwork artwork(File file) {
        Tag tag = AUDIO.contains(extension(file)) ? tag(file) : null;
        return tag == null ? null : tag.getFirstArtwork();
    }

    /** The firmware version in a .bin file's name, e.g. TtCloud_fw_1.2.0.bin gives 1.2.0; null for other files. */
    private static String firmwareVersionOf(File file) {
        if (!file.isFile() || !extension(file).equals("bin")) {
            return null;
        }
        Matcher m = VERSION.matcher(file.getName());
        return m.find() ? m.group(1) : null;
    }

    /** Access points from access_points.csv: name,security,channel,signal,ip address,key. */
    private List<String[]> accessPoints() {
        List<String[]> aps = new ArrayList<String[]>();
        File data = new File(home, "access_points.csv");
        try {
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = Arrays.copyOf(line.split(",", -1), 6);
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = fields[i] == null ? "" : fields[i].trim();
                }
                aps.add(fields);
            }
        } catch (IOException e) {
            System.err.println("Device stand-in: cannot read " + data + ": " + e);
        }
        return aps;
    }

    private String[] findAp(String name) {
        for (String[] ap : accessPoints()) {
            if (ap[0].equals(name)) {
                return ap;
            }
        }
        return null;
    }

    /** A file named /PART/PATH inside the folder, or null when it is missing or outside. */
    private File resolve(String path) {
        try {
            File file = new File(folder, path).getCanonicalFile();
            String base = folder.getCanonicalPath() + File.separator;
            return file.getPath().startsWith(base) && file.isFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The path under /webdav/, e.g. sda1/Photos/beach.jpg. */
    private String relative(File file) {
        return folder.toURI().relativize(file.toURI()).getPath();
    }

    private static List<File> walk(File dir, List<File> files) {
        for (File file : sorted(dir)) {
            if (file.isDirectory()) {
                walk(file, files);
            } else {
                files.add(file);
            }
        }
        return files;
    }

    private static List<File> sorted(File dir) {
        File[] children = dir.listFiles();
        List<File> list = children == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(children));
        Collections.sort(list);
        return list;
    }

    private static long sizeOf(File dir) {
        long size = 0;
        for (File file : walk(dir, new ArrayList<File>())) {
            size += file.length();
        }
        return size;
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
    }

    /** Percent-decodes an argument as UTF-8; '+' stays '+'. */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void xml(HttpServletResponse resp, String body) throws IOException {
        text(resp, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    private static void text(HttpServletResponse resp, String type, String body) throws IOException {
        resp.setContentType(type + "; charset=UTF-8");
        write(resp, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(HttpServletResponse resp, byte[] bytes) throws IOException {
        resp.setContentLength(bytes.length);
        OutputStream out = resp.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    private static void copyTree(File from, File to) throws IOException {
        if (!from.isDirectory()) {
            throw new IOException("no sample folder " + from);
        }
        to.mkdirs();
        for (File file : sorted(from)) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                copyTree(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }
}
