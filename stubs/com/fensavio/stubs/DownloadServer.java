/*
 * Stand-in for the app's download server (https://downloads.example/, UserClient.S3_URL): a small static
 * file server on 127.0.0.1 that serves one folder. The start runner and the tests start it and point the
 * system property download.url at it (see README, "Stand-ins"). The soundfonts it serves (the base
 * HumOn.sf2 and each genre's "<GENRE>-Humon.sf2", names in GenreEnum) are made on first request from
 * the JDK's built-in sounds, saved as SF2 and padded to the size of the real ones.
 */
package com.fensavio.stubs;

import com.fensavio.main.GenreEnum;
import com.sun.media.sound.EmergencySoundbank;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadServer {
    private final HttpServer server;

    /** Serves the files under root at http://127.0.0.1:port/ (port 0: any free port). */
    public DownloadServer(File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (file.getPath().startsWith(root.getCanonicalPath()) && !file.exists() && isSoundfontName(file.getName())) {
                makeSoundfont(file);
            }
            if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    // the real soundfonts are about 40 MB; the app takes a smaller base file as a broken download
    static final int SOUNDFONT_SIZE = 40400000;
    private static byte[] builtInSoundfont;

    private static boolean isSoundfontName(String name) {
        if ("HumOn.sf2".equals(name)) {
            return true;
        }
        for (GenreEnum genre : GenreEnum.getDownloadSfGenres()) {
            if (name.equals(genre.getDownloadSf2ServerFileName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes an SF2 file of the JDK's built-in instruments, padded to SOUNDFONT_SIZE bytes by a
     * "JUNK" chunk inside the RIFF, which soundfont readers skip.
     */
    public static synchronized void makeSoundfont(File file) throws IOException {
        if (builtInSoundfont == null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                EmergencySoundbank.createSoundbank().save(out);
                builtInSoundfont = out.toByteArray();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        byte[] sf2 = builtInSoundfont;
        int junk = Math.max(0, SOUNDFONT_SIZE - sf2.length - 8);
        int riffSize = sf2.length - 8 + 8 + junk;
        file.getParentFile().mkdirs();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 1 << 16)) {
            out.write(new byte[]{'R', 'I', 'F', 'F'});
            writeLe(out, riffSize);
            out.write(sf2, 8, sf2.length - 8);
            out.write(new byte[]{'J', 'U', 'N', 'K'});
            writeLe(out, junk);
            out.write(new byte[junk]);
        }
    }

    private static void writeLe(OutputStream out, int value) throws IOException {
        out.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
