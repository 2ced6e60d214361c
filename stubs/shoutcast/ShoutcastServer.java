/*
 * Stand-in for a Shoutcast (v1) server, for the live stream of the app's expandable list
 * (http://localhost:8000/). It streams a local audio file, looped and paced at the given bitrate,
 * to every client, and serves /7.html (current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title) from its own counts. Not part of the app.
 *
 * Run from the project root:
 *   java stubs/shoutcast/ShoutcastServer.java [port] [audio file] [bitrate kbit/s] [song title]
 * Defaults: 8000, the first .mp3 in src/main/assets/audio, 128, "Stand-in Shoutcast Song".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stream and page share the listener counts under the class lock; stream raises and lowers
 * current, and page reports those counts.
 */
public class ShoutcastServer {
    private static final int MAX_LISTENERS = 32;

    private static byte[] audio;
    private static int bitrate;
    private static String title;
    private static int current, peak;
    private static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File file = args.length > 1 ? new File(args[1]) : firstMp3(new File("src/main/assets/audio"));
        bitrate = args.length > 2 ? Integer.parseInt(args[2]) : 128;
        title = args.length > 3 ? args[3] : "Stand-in Shoutcast Song";
        audio = Files.readAllBytes(file.toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/7.html", ShoutcastServer::page);
        server.createContext("/", ShoutcastServer::stream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Shoutcast stand-in on http://localhost:" + port + "/ streaming " + file);
    }

    private static File firstMp3(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("no .mp3 in " + folder + "; name an audio file");
        }
        java.util.Arrays.sort(files);
        return files[0];
    }

    private static void page(HttpExchange exchange) throws IOException {
        String body;
        synchronized (ShoutcastServer.class) {
            // Status is always 1 here, whereas a real Shoutcast v1 server reports 0 while no
            // source is connected.
            body = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + ","
                    + bitrate + "," + title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        byte[] bytes = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void stream(HttpExchange exchange) throws IOException {
        synchronized (ShoutcastServer.class) {
            if (current >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            current++;
            peak = Math.max(peak, current);
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        // Answers with a plain HTTP 200 and never inserts song metadata into the audio, whereas a
        // real Shoutcast v1 server replies ICY 200 OK and can interleave metadata.
        exchange.sendResponseHeaders(200, 0);
        // One second of audio at a time, looping over the file.
        int chunk = bitrate * 1000 / 8;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; ; offset = (offset + chunk) % audio.length) {
                out.write(audio, offset, Math.min(chunk, audio.length - offset));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (ShoutcastServer.class) {
                current--;
            }
            exchange.close();
        }
    }
}
