/*
 * Checks how IcyStreamMeta splits a StreamTitle, with a StationServer as the HTTP proxy and a
 * temporary songs file rewritten between cases. Each case takes a new IcyStreamMeta because one
 * reads the stream only once.
 */
package com.jalvelor.jpopshoutcast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import station.StationServer;

public class IcyStreamMetaTest {

    @Test
    public void splitsTheStreamTitleIntoArtistAndTitle() throws Exception {
        Path songs = Files.createTempFile("songs", ".txt");
        // With one line in the file every station sends that line, and 3600 seconds per song keeps
        // it there.
        try (StationServer stations = new StationServer(0, songs, 3600)) {
            stations.useAsProxy();
            URL station = new URL("http://radio.example:8000/stream");

            Files.write(songs, "Band - Song - Live\n".getBytes(StandardCharsets.UTF_8));
            IcyStreamMeta meta = new IcyStreamMeta(station);
            assertEquals("Band - Song - Live", meta.getstreamTitle());
            assertEquals("Band", meta.getArtist());
            assertEquals("Song - Live", meta.getTitle());

            // With no " - " in the line, the artist is empty and the title is the whole line.
            Files.write(songs, "ジングル\n".getBytes(StandardCharsets.UTF_8));
            meta = new IcyStreamMeta(station);
            assertEquals("", meta.getArtist());
            assertEquals("ジングル", meta.getTitle());

            // a playlist carries no metadata
            assertEquals("", new IcyStreamMeta(new URL("http://radio.example/tunein.pls")).getstreamTitle());
        } finally {
            Files.delete(songs);
        }
    }
}
