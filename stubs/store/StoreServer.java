/*
 * Stand-in for the store's server (StoreClient's API, not to be had here): a small HTTP server on
 * 127.0.0.1 that answers StoreClient's "get_apps" request from a data file (apps.tsv beside this
 * file). It returns the apps changed after the request's date ("d") whose type has a bit of the
 * request's type ("t", 0 = any), each with the ids of its related apps, in StoreClient's JSON.
 * "get_related" returns, filtered the same way, the related apps of the app of package "p".
 * Run with Java's source launcher: java StoreServer.java apps.tsv; it prints the URL to set as the
 * System property com.mivavan.store.api_url and serves until its input closes.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreServer {
    // Columns of the data file, tab-separated; "related" is a comma-separated list of ids.
    private static final String[] COLUMNS = {"_id", "package", "name", "app_type", "status", "last_update",
            "version_code", "version_name", "price", "rating", "install_count", "desc", "icon_url",
            "screenshot_url", "related"};
    private static final List<String> NUMBERS = List.of("_id", "app_type", "status", "version_code", "price",
            "rating", "install_count");

    public static void main(String[] args) throws Exception {
        List<String> rows = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String body;
            if ("get_apps".equals(form.get("m"))) {
                int type = Integer.parseInt(form.getOrDefault("t", "0"));
                String since = form.getOrDefault("d", "");
                StringBuilder apps = new StringBuilder();
                for (String row : rows.subList(1, rows.size())) {
                    String[] f = row.split("\t", -1);
                    if (f[5].compareTo(since) > 0 && (type == 0 || (Integer.parseInt(f[3]) & type) != 0)) {
                        apps.append(apps.length() > 0 ? "," : "").append(app(f));
                    }
                }
                body = "{\"error\":0,\"message\":\"\",\"apps\":[" + apps + "]}";
            } else if ("get_related".equals(form.get("m"))) {
                // The apps related to the app of package "p" whose type has a bit of "t" (0 = any),
                // changed after the date "d".
                int type = Integer.parseInt(form.getOrDefault("t", "0"));
                String since = form.getOrDefault("d", "");
                List<String> ids = List.of();
                for (String row : rows.subList(1, rows.size())) {
                    String[] f = row.split("\t", -1);
                    if (f[1].equals(form.get("p"))) {
                        ids = List.of(f[COLUMNS.length - 1].split(","));
                    }
                }
                StringBuilder apps = new StringBuilder();
                for (String row : rows.subList(1, rows.size())) {
                    String[] f = row.split("\t", -1);
                    if (ids.contains(f[0]) && f[5].compareTo(since) > 0
                            && (type == 0 || (Integer.parseInt(f[3]) & type) != 0)) {
                        apps.append(apps.length() > 0 ? "," : "").append(app(f));
                    }
                }
                body = "{\"error\":0,\"message\":\"\",\"apps\":[" + apps + "]}";
            } else {
                body = "{\"error\":1,\"message\":\"unknown method\",\"apps\":[]}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/storeapi.php");
        System.out.flush();
        while (System.in.read() != -1) {
        }
        server.stop(0);
    }

    /** One entry of the answer: {"app":{...},"related":[ids]}. */
    private static String app(String[] f) {
        StringBuilder sb = new StringBuilder("{\"app\":{");
        for (int i = 0; i < COLUMNS.length - 1; i++) {
            String value = NUMBERS.contains(COLUMNS[i]) ? f[i] : "\"" + f[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            sb.append(i > 0 ? "," : "").append('"').append(COLUMNS[i]).append("\":").append(value);
        }
        return sb.append("},\"related\":[").append(f[COLUMNS.length - 1]).append("]}").toString();
    }
}
