/*
 * Station stand-in: the internet radio stations of the app's lists, which these machines can't
 * reach. It listens on 127.0.0.1 and is meant to be the JVM's http.proxyHost/http.proxyPort (and
 * https.proxyHost/https.proxyPort), so that the app's and its player's requests come to it as
 * absolute-URI requests ("GET http://host:port/path HTTP/1.1") and nothing leaves the machine.
 *
 * - A URL whose path ends in .pls or .m3u gets a playlist naming a stream on the same host.
 * - Any other URL is a station: silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz), paced at
 *   their bit rate after a short burst, with a "StreamTitle='Artist - Title';" metadata block every
 *   METAINT audio bytes when the request has "Icy-MetaData: 1". The song comes from the songs file
 *   (one "Artist - Title" a line, read anew each time), picked by the station's URL, and moves on
 *   to the next line every given number of seconds.
 * - CONNECT (an https:// station) is refused, so those stations fail as unreachable ones do.
 *
 * Run: java stubs/station/StationServer.java PORT SONGS_FILE [SECONDS_PER_SONG]
 */
package station;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class StationServer implements Closeable {

    static final int METAINT = 8192;
    private static final int BURST_FRAMES = 100;
    private static final long FRAME_NANOS = 1152L * 1_000_000_000L / 44100;

    private final ServerSocket server;
    private final Path songs;
    private final long songMillis;
    private final long startMillis = System.currentTimeMillis();

    public StationServer(int port, Path songs, long secondsPerSong) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.songs = songs;
        this.songMillis = secondsPerSong * 1000;
        Thread accept = new Thread(this::accept, "station-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        StationServer server = new StationServer(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 ? Long.parseLong(args[2]) : 60);
        System.out.println("station stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Sets the JVM's four proxy properties to this server. */
    public void useAsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(getPort()));
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "station-stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = s.getOutputStream();
            if (request.length < 2 || !request[0].equals("GET")) {
                out.write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            URI url = URI.create(request[1]);
            String path = String.valueOf(url.getPath());
            if (path.endsWith(".pls") || path.endsWith(".m3u")) {
                String stream = "http://" + url.getRawAuthority() + "/stream";
                String body = path.endsWith(".pls")
                        ? "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\n" : stream + "\n";
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-scpls\r\nContent-Length: "
                        + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + url.getRawAuthority()
                    + "\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            stream(out, request[1], icy);
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            // the client went away, or sent what no station answers
        }
    }

    private void stream(OutputStream out, String url, boolean icy) throws IOException, InterruptedException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        long start = System.nanoTime();
        int untilMeta = METAINT;
        for (long n = 0; ; n++) {
            long wait = start + (n - BURST_FRAMES) * FRAME_NANOS - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            for (int off = 0; off < frame.length; ) {
                int len = Math.min(frame.length - off, untilMeta);
                out.write(frame, off, len);
                off += len;
                untilMeta -= len;
                if (untilMeta == 0) {
                    if (icy) out.write(metadata(url));
                    untilMeta = METAINT;
                }
            }
            out.flush();
        }
    }

    private byte[] metadata(String url) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(songs, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        long round = (System.currentTimeMillis() - startMillis) / Math.max(songMillis, 1);
        String song = lines.isEmpty() ? "" : lines.get((int) Math.floorMod(url.hashCode() + round, (long) lines.size()));
        byte[] text = ("StreamTitle='" + song + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min((text.length + 15) / 16, 255);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }
}
