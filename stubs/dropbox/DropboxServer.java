/*
 * Stand-in for Dropbox's servers (the v1 API the cloud module's SDK calls, retired and not to be
 * had here): a small HTTP server on 127.0.0.1 for one account that answers account info, metadata,
 * folder creation and file upload, and keeps the account's files in the folder it is given, as
 * <folder>/<root>/<path> (root "sandbox" for app-folder access, "dropbox" for the whole Dropbox).
 * A request that carries no access token is refused (401).
 * Run with Java's source launcher: java DropboxServer.java <folder> <uid> <display name>; it prints
 * the URL to set as the System property com.dropbox.client2.server and serves until its input
 * closes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxServer {
    private static final Pattern TOKEN = Pattern.compile("^Bearer (\\S+)$|oauth_token=\"([^\"]+)\"");
    private static File folder;

    public static void main(String[] args) throws Exception {
        folder = new File(args[0]);
        String account = "{\"uid\":" + Long.parseLong(args[1]) + ",\"display_name\":\"" + json(args[2])
                + "\",\"country\":\"\",\"referral_link\":\"\",\"quota_info\":{";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // Only the presence of a token is checked here, and any Bearer or OAuth value
                // passes, while Dropbox's servers answered 401 to a token they had not issued.
                Matcher token = TOKEN.matcher(auth == null ? "" : auth);
                if (!token.find()) {
                    answer(exchange, 401, "{\"error\":\"Unauthorized\"}");
                    return;
                }
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
                if (method.equals("POST")) {
                    params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                if (method.equals("GET") && path.equals("/1/account/info")) {
                    long used = size(folder);
                    answer(exchange, 200, account + "\"quota\":" + (used + folder.getUsableSpace())
                            + ",\"normal\":" + used + ",\"shared\":0}}");
                } else if (method.equals("GET") && path.startsWith("/1/metadata/")) {
                    String[] rootPath = split(path.substring("/1/metadata/".length()));
                    File file = file(rootPath[0], rootPath[1]);
                    if (!file.exists()) {
                        answer(exchange, 404, "{\"error\":\"Path '" + json(rootPath[1]) + "' not found\"}");
                    } else {
                        answer(exchange, 200, entry(file, rootPath[0], rootPath[1], "true".equals(params.get("list"))));
                    }
                } else if (method.equals("POST") && path.equals("/1/fileops/create_folder")) {
                    String dir = normal(params.get("path"));
                    File file = file(params.get("root"), dir);
                    if (file.exists()) {
                        answer(exchange, 403, "{\"error\":\"There is already a folder at the given destination\"}");
                    } else {
                        file.mkdirs();
                        answer(exchange, 200, entry(file, params.get("root"), dir, false));
                    }
                } else if (method.equals("PUT") && path.startsWith("/1/files_put/")) {
                    String[] rootPath = split(path.substring("/1/files_put/".length()));
                    File file = file(rootPath[0], rootPath[1]);
                    file.getParentFile().mkdirs();
                    try (InputStream in = exchange.getRequestBody()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    answer(exchange, 200, entry(file, rootPath[0], rootPath[1], false));
                } else {
                    answer(exchange, 404, "{\"error\":\"Unknown call " + json(method + " " + path) + "\"}");
                }
            } catch (Exception e) {
                answer(exchange, 500, "{\"error\":\"" + json(String.valueOf(e)) + "\"}");
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
        while (System.in.read() != -1) {
        }
        server.stop(0);
    }

    /** "sandbox/a/b" as {"sandbox", "/a/b"}. */
    private static String[] split(String rootPath) {
        int slash = rootPath.indexOf('/');
        return slash < 0 ? new String[] {rootPath, "/"} : new String[] {rootPath.substring(0, slash),
                normal(rootPath.substring(slash))};
    }

    /** A Dropbox path with one slash before each name and none at its end ("/" for the root). */
    private static String normal(String path) {
        String p = ("/" + path).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static File file(String root, String path) {
        return new File(new File(folder, root), path);
    }

    /** The metadata of a file or folder, with a folder's children when list is set. */
    private static String entry(File file, String root, String path, boolean list) {
        StringBuilder sb = new StringBuilder("{\"path\":\"").append(json(path)).append("\",\"root\":\"")
                .append(root).append("\",\"is_dir\":").append(file.isDirectory()).append(",\"bytes\":")
                .append(file.isDirectory() ? 0 : file.length()).append(",\"size\":\"")
                .append(file.isDirectory() ? 0 : file.length()).append(" bytes\",\"rev\":\"")
                .append(Long.toHexString(file.lastModified())).append("\",\"modified\":\"")
                .append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(file.lastModified())))
                .append("\",\"thumb_exists\":false,\"icon\":\"").append(file.isDirectory() ? "folder" : "page_white")
                .append("\"");
        File[] children = file.listFiles();
        if (list && children != null) {
            sb.append(",\"contents\":[");
            for (int i = 0; i < children.length; i++) {
                sb.append(i > 0 ? "," : "").append(entry(children[i], root,
                        normal(path + "/" + children[i].getName()), false));
            }
            sb.append("]");
        }
        return sb.append("}").toString();
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/javascript");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
