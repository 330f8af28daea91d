// STAND-IN for the app's update server, which can't be had. It serves the version manifest in the
// shape UpdateChecker.parseManifest reads (release fields at the root, channels.beta, channels.demo
// with groom/bride) and the package file it names, with sizeBytes and sha256 computed from that file.
// The package answers "Range: bytes=N-" with 206, so a dropped download can resume.
//
//   java [-Ddrop=once] stubs/UpdateServer.java <port> <apk-file> [versionCode] [versionName]
//
// Port 0 takes a free one. The first line printed is "listening on <manifest url>"; start the app
// with -Djiarenxia.updateManifestUrl=<manifest url>. -Ddrop=once cuts the first whole-file download
// off halfway. A query "?sha256=<value>" on the manifest URL advertises that value instead of the
// file's own (to see a bad checksum refused).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java [-Ddrop=once] stubs/UpdateServer.java <port> <apk-file> [versionCode] [versionName]");
            System.exit(2);
        }
        byte[] apk = Files.readAllBytes(Path.of(args[1]));
        int code = args.length > 2 ? Integer.parseInt(args[2]) : 64;
        String name = args.length > 3 ? args[3] : "2.4.6";
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        String sha = hex.toString();
        AtomicBoolean dropPending = new AtomicBoolean("once".equals(System.getProperty("drop")));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/app-version.json", ex -> {
            String query = ex.getRequestURI().getQuery();
            String advertised = query != null && query.startsWith("sha256=") ? query.substring(7) : sha;
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/app.apk";
            String pkg = "\"sizeBytes\":" + apk.length + ",\"sha256\":\"" + advertised + "\",\"url\":\"" + url + "\"";
            String entry = "\"versionCode\":" + code + ",\"versionName\":\"" + name + "\",\"notes\":\"修复若干问题\"";
            String json = "{" + entry + "," + pkg + ",\"channels\":{\"beta\":{" + entry + "," + pkg + "},"
                + "\"demo\":{" + entry + ",\"groom\":{" + pkg + "},\"bride\":{" + pkg + "}}}}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.createContext("/app.apk", ex -> servePackage(ex, apk, dropPending));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/app-version.json");
        System.out.flush();
    }

    private static void servePackage(HttpExchange ex, byte[] apk, AtomicBoolean dropPending) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        if (from >= apk.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
            ex.sendResponseHeaders(416, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
            ex.sendResponseHeaders(206, apk.length - from);
        } else {
            ex.sendResponseHeaders(200, apk.length);
        }
        System.out.println("GET /app.apk from byte " + from);
        OutputStream out = ex.getResponseBody();
        if (from == 0 && dropPending.getAndSet(false)) {
            out.write(apk, 0, apk.length / 2);
            out.flush();
            System.out.println("dropped the connection after " + apk.length / 2 + " bytes");
            ex.close(); // fewer bytes than announced: the server closes the connection
            return;
        }
        out.write(apk, from, apk.length - from);
        out.close();
    }
}
