package com.jalvelor.jpopshoutcast;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The song now on air of a stream, from its ICY metadata: the StreamTitle of the first metadata
 * block. The stream is read once, on the first call of a getter.
 */
public class IcyStreamMeta {

    private final URL streamUrl;
    private String streamTitle;

    public IcyStreamMeta(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /** The whole StreamTitle, usually "artist - title"; "" when the stream sends none. */
    public String getstreamTitle() throws IOException {
        if (streamTitle == null) streamTitle = readStreamTitle();
        return streamTitle;
    }

    /** The part before the first " - ", or "" when there is none. */
    public String getArtist() throws IOException {
        String s = getstreamTitle();
        int i = s.indexOf(" - ");
        return i < 0 ? "" : s.substring(0, i);
    }

    /** The part after the first " - ", or the whole StreamTitle when there is none. */
    public String getTitle() throws IOException {
        String s = getstreamTitle();
        int i = s.indexOf(" - ");
        return i < 0 ? s : s.substring(i + 3);
    }

    // Asks for metadata, skips icy-metaint audio bytes, then reads one block: a length byte (times
    // 16) and that many bytes holding StreamTitle='...';
    private String readStreamTitle() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) streamUrl.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Icy-MetaData", "1");
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt == null) return "";
            in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            String meta = new String(block, StandardCharsets.UTF_8);
            int start = meta.indexOf("StreamTitle='");
            if (start < 0) return "";
            start += "StreamTitle='".length();
            int end = meta.indexOf("';", start);
            return meta.substring(start, end < 0 ? meta.length() : end).trim();
        } finally {
            connection.disconnect();
        }
    }
}
