/*
 * Stand-in for the outside servers that the app talks to and that can't be reached here: the station's
 * panel (nowplay.php, art.php and the JSON API candidates of MetadataFetcher), the iTunes search API, the
 * four RSS feeds, the logo URLs and the live stream. One HTTPS server on 127.0.0.1:443 answers for every
 * host name of stubs/hosts, which -Djdk.net.hosts.file points at this machine. Every answer is computed from
 * the data files beside this one: playlist.txt (what is playing, by the clock), catalogue.txt (what the
 * search API knows) and feeds/<host>.xml.
 *
 * Run alone: java stubs/StationStub.java <keystore.p12> (the build makes target/stubs/server.p12).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StationStub {
    private static Process running;

    private final Path dir;

    private StationStub(Path dir) {
        this.dir = dir;
    }

    /**
     * Starts the server in a JVM of its own (a host JVM's security providers, such as Robolectric's, can't
     * serve TLS), once: a server already listening on 127.0.0.1:443 is taken as this one.
     */
    public static synchronized void ensureStarted() throws Exception {
        if (listening()) return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String keystore = System.getProperty("stubs.keystore", "target/stubs/server.p12");
        String dir = "-Dstubs.dir=" + System.getProperty("stubs.dir", "stubs");
        running = new ProcessBuilder(java, dir, "stubs/StationStub.java", keystore).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(running::destroy));
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("the stand-in server did not start");
    }

    public static synchronized void stop() throws InterruptedException {
        if (running != null) {
            running.destroy();
            running.waitFor();
        }
        running = null;
    }

    static boolean listening() {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(System.getProperty("stubs.dir", "stubs")), args.length > 0 ? args[0] : "target/stubs/server.p12", 443);
        System.out.println("stand-in listening on 127.0.0.1:443");
    }

    static HttpsServer start(Path dir, String keystore, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-stub");
            t.setDaemon(true);
            return t;
        }));
        StationStub stub = new StationStub(dir);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (IOException e) {
                // a data file that can't be read is the server's error; after the headers, the listener went away
                if (exchange.getResponseCode() == -1) {
                    send(exchange, 500, "text/html", "<html><body><h1>500 Internal Server Error</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    // ---- what is playing: playlist.txt by the clock ----

    /**
     * The track now playing, then the ones before it, newest first (at most 6 in all), from playlist.txt: one
     * "Artist - Title" a line, each playing for the seconds of a line "seconds=N" (180 without one).
     */
    public static List<String> nowAndBefore(Path dir) throws IOException {
        List<String> tracks = new ArrayList<>();
        long seconds = 180;
        for (String line : Files.readAllLines(dir.resolve("playlist.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("seconds=")) {
                seconds = Long.parseLong(line.substring(8).trim());
            } else if (!line.isBlank() && !line.startsWith("#")) {
                tracks.add(line.trim());
            }
        }
        long slot = System.currentTimeMillis() / 1000 / seconds;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Math.min(6, tracks.size()); i++) {
            out.add(tracks.get((int) Math.floorMod(slot - i, (long) tracks.size())));
        }
        return out;
    }

    String current() throws IOException {
        return nowAndBefore(dir).stream().findFirst().orElse("");
    }

    // ---- requests ----

    void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        ex.getRequestBody().readAllBytes();

        if (host.equals("stream.radio.example") && path.startsWith("/9330/")) {
            stream(ex);
        } else if (path.endsWith("/nowplay.php")) {
            send(ex, 200, "text/html", current().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/art.php")) {
            String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(image(current(), "png"));
            send(ex, 200, "text/html", ("<div class=\"art\"><img src=\"" + data + "\" alt=\"\"></div>").getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("api.php") || path.endsWith("/single/") || path.endsWith("/stats")) {
            send(ex, 200, "application/json", panelJson(nowAndBefore(dir)).getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("itunes.apple.com") && path.equals("/search")) {
            send(ex, 200, "application/json", search(param(query, "term")).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/image/") || path.startsWith("/covers/")) {
            String name = path.substring(path.indexOf('/', 1) + 1).replaceFirst("/.*", "").replaceFirst("\\.png$", "");
            send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image(name, path.endsWith(".png") ? "png" : "jpg"));
        } else if (path.contains("/logo/")) {
            send(ex, 200, "image/png", image("logo", "png"));
        } else if (Files.exists(dir.resolve("feeds").resolve(host + ".xml"))) {
            send(ex, 200, "application/rss+xml; charset=utf-8", Files.readAllBytes(dir.resolve("feeds").resolve(host + ".xml")));
        } else {
            send(ex, 404, "text/plain", "File not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** JSON in the panel's form: the song, its parts, a cover URL and the played history. */
    String panelJson(List<String> now) {
        StringBuilder history = new StringBuilder();
        for (int i = 1; i < now.size(); i++) history.append(i > 1 ? "," : "").append(quote(now.get(i)));
        String current = now.isEmpty() ? "" : now.get(0);
        String[] parts = current.split(" - ", 2);
        return "{\"song\":" + quote(current) + ",\"artist\":" + quote(parts[0]) + ",\"title\":" + quote(parts.length > 1 ? parts[1] : "")
            + ",\"cover\":" + quote("https://radio.station.example/covers/" + slug(current) + ".png") + ",\"history\":[" + history + "]}";
    }

    /** The search API's answer: the first catalogue entry holding every word of the term, or none. */
    String search(String term) throws IOException {
        List<String> words = new ArrayList<>();
        for (String w : term.toLowerCase(Locale.ROOT).split("\\s+")) if (!w.isEmpty()) words.add(w);
        for (String line : Files.readAllLines(dir.resolve("catalogue.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String entry = line.toLowerCase(Locale.ROOT);
            if (!words.isEmpty() && words.stream().allMatch(entry::contains)) {
                String[] parts = line.split(" - ", 2);
                return "{\"resultCount\":1,\"results\":[{\"wrapperType\":\"track\",\"artistName\":" + quote(parts[0])
                    + ",\"trackName\":" + quote(parts.length > 1 ? parts[1] : "") + ",\"artworkUrl100\":"
                    + quote("https://itunes.apple.com/image/" + slug(line) + "/100x100bb.jpg") + "}]}";
            }
        }
        return "{\"resultCount\":0,\"results\":[]}";
    }

    /** An endless 8 kHz mono WAV tone: three seconds at once, then paced at the rate it plays. */
    void stream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        int rate = 8000;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(header, 0x7FFFFFFF);
        header.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(header, 16);
        writeShort(header, 1);
        writeShort(header, 1);
        writeInt(header, rate);
        writeInt(header, rate * 2);
        writeShort(header, 2);
        writeShort(header, 16);
        header.write("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(header, 0x7FFFFFF0);
        out.write(header.toByteArray());
        byte[] second = new byte[rate * 2];
        for (int i = 0; i < rate; i++) {
            short s = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 3000);
            second[2 * i] = (byte) s;
            second[2 * i + 1] = (byte) (s >> 8);
        }
        for (long n = 0; ; n++) {
            out.write(second);
            out.flush();
            if (n >= 3) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // ---- helpers ----

    /** A solid square in a colour of the name's own, as PNG or JPEG. */
    static byte[] image(String name, String format) throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65535f, 0.6f, 0.8f)));
        g.fillRect(0, 0, 200, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }
}
