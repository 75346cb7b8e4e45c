/*
 * Boots the client once per JVM in a temporary game directory and serves test audio and cover art
 * from a loopback HTTP server. With it, tests can build playable tracks, drive ticks and input,
 * and read pixels and private fields. The server generates each WAV or PNG on request, counts
 * requests per path, fails paths listed in BROKEN and answers byte-range requests with an optional
 * delay. After boot, a search source is put first in MusicManager's player manager and answers
 * scsearch: queries through the answers function. The static fields are shared by every test class
 * in the JVM, so tests reset whatever they change.
 */
package net.belvora;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.BasicAudioPlaylist;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;

import net.belvora.audio.MusicManager;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The stand-in host started in this JVM (surefire gives each test class its own), with a local http
 * server for WAV tones (/name.wav?ms=&hz=[&hz2=, the second half's][&seekms=, a ranged answer's delay]) and a PNG (/cover.png), and a test-only source that answers
 * scsearch: queries from local tracks ahead of SoundCloud.
 */
public final class TestHost {
    /**
     * A fresh temporary folder per JVM, used as the game directory, so config files start out
     * absent unless a test writes them.
     */
    public static final Path GAME_DIR = tempDir();
    /**
     * Request count per URL path, incremented before the BROKEN check, so failed requests are
     * counted too.
     */
    public static final Map<String, AtomicInteger> REQUESTS = new ConcurrentHashMap<>();
    /** Paths the server answers with 500, as if the track had gone. */
    public static final Set<String> BROKEN = ConcurrentHashMap.newKeySet();
    /** scsearch: queries answered by the test source, in order. */
    public static final List<String> QUERIES = new CopyOnWriteArrayList<>();
    public static class_310 client;
    public static String base;
    private static final HttpAudioSourceManager HTTP = new HttpAudioSourceManager();
    /**
     * volatile because it is replaced by tests and read on whichever thread performs a search; the
     * default null answer passes every query on.
     */
    private static volatile Function<String, List<AudioTrack>> answers = query -> null;

    private TestHost() {}

    private static Path tempDir() {
        try {
            return Files.createTempDirectory("belvora-test");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the host as Minecraft would, once per JVM. */
    public static synchronized class_310 boot() throws Exception {
        // Repeated calls, from any test class, return the same client.
        if (client != null) return client;
        // Port 0 lets the system pick a free port, which is read back into base after start.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            REQUESTS.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            if (BROKEN.contains(path)) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            Map<String, String> q = new ConcurrentHashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            // Values are taken as given, without URL decoding; "ms=800&hz=691" gives ms→800 and
            // hz→691.
            if (raw != null) for (String kv : raw.split("&")) q.put(kv.split("=")[0], kv.split("=")[1]);
            // Paths ending in .png get the cover image. Anything else gets a WAV built from ms, hz
            // and hz2, which default to 1000 ms, 440 Hz and hz2 equal to hz.
            byte[] body = path.endsWith(".png") ? png()
                    : wav(Integer.parseInt(q.getOrDefault("ms", "1000")), Integer.parseInt(q.getOrDefault("hz", "440")),
                            Integer.parseInt(q.getOrDefault("hz2", q.getOrDefault("hz", "440"))));
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the start offset of a "bytes=N-..." header is used: "bytes=1000-" gives from =
            // 1000, and the body is sent from there to its end.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                // Only ranged requests wait, by seekms milliseconds, so a seek can be made slow
                // while the first download stays fast.
                LockSupport.parkNanos(Long.parseLong(q.getOrDefault("seekms", "0")) * 1_000_000);
                // For a 176444-byte body with from = 1000, the header reads "bytes
                // 1000-176443/176444".
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        client = Main.boot(GAME_DIR);
        installSearchAnswers();
        return client;
    }

    /** Lets queries answer from local tracks; a null answer passes the query on to SoundCloud. */
    public static void answer(Function<String, List<AudioTrack>> function) {
        answers = function;
    }

    public static String url(String name, int ms) {
        return base + "/" + name + ".wav?ms=" + ms;
    }

    /** A playable local track with its own title, author and link. */
    public static AudioTrack track(String title, String author, int ms, String artworkUrl) {
        // Spaces become underscores in the path: "my song" with 3000 ms gives base +
        // "/my_song.wav?ms=3000".
        String url = url(title.replace(' ', '_'), ms);
        // Loading the URL sends one request to the server to probe its container. The track is
        // then rebuilt with the given title, author, length and artwork, using the URL as both
        // identifier and URI and keeping the probed container factory.
        HttpAudioTrack probed = (HttpAudioTrack) HTTP.loadItem(null, new AudioReference(url, null));
        return new HttpAudioTrack(new AudioTrackInfo(title, author, ms, url, false, url, artworkUrl, null),
                probed.getContainerTrackFactory(), HTTP);
    }

    public static AudioTrack track(String title, int ms) {
        // The author is "Artist " plus the title, e.g. "a" gives "Artist a"; there is no artwork.
        return track(title, "Artist " + title, ms, null);
    }

    /** Runs host input lines; "wait n" ticks the client n times in real time. */
    public static void exec(String... lines) throws Exception {
        for (String line : lines) {
            // Lines other than "wait n" are passed to Main.exec with this client.
            if (line.startsWith("wait ")) ticks(Integer.parseInt(line.substring(5)));
            else Main.exec(client, line);
        }
    }

    public static void ticks(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // 50 ms per tick matches 20 ticks a second, so audio plays in real time between ticks.
            Thread.sleep(50);
            client.tick();
        }
    }

    /** Ticks until the condition holds, failing after maxTicks. */
    public static void until(String what, int maxTicks, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each tick and once more after the last, so up to
        // maxTicks ticks pass before the test fails.
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) return;
            ticks(1);
        }
        if (!condition.getAsBoolean()) fail("timed out waiting for " + what);
    }

    /** Reads a private field, for what the screens show only as drawn text. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // Walks up from the runtime class, because getDeclaredField only sees fields declared on
        // that exact class.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                // Unchecked cast: a wrong T only fails where the caller uses the value.
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** The pixel of a fresh frame, as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        // Alpha is masked off, so results compare directly with plain 0xRRGGBB colours.
        return client.render().getRGB(x, y) & 0xFFFFFF;
    }

    private static void installSearchAnswers() {
        AudioSourceManager source = new AudioSourceManager() {
            public String getSourceName() { return "test-search"; }
            public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
                // Identifiers that are not scsearch: queries return null, leaving them to the
                // other sources, such as the local WAV URLs.
                if (!reference.identifier.startsWith("scsearch:")) return null;
                String query = reference.identifier.substring("scsearch:".length());
                List<AudioTrack> tracks = answers.apply(query);
                // A null answer also returns null and passes the query on, and such a query is not
                // recorded in QUERIES.
                if (tracks == null) return null;
                QUERIES.add(query);
                // Each search returns clones, so the same answer list can be served more than
                // once.
                return new BasicAudioPlaylist("search", tracks.stream().map(AudioTrack::makeClone).toList(), null, true);
            }
            public boolean isTrackEncodable(AudioTrack track) { return false; }
            public void encodeTrack(AudioTrack track, DataOutput output) {}
            public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) { return null; }
            public void shutdown() {}
        };
        // Read by reflection; inserting at index 0 makes this source the first one asked.
        Object manager = field(MusicManager.getInstance(), "playerManager");
        List<AudioSourceManager> sources = field(manager, "sourceManagers");
        sources.add(0, source);
    }

    private static byte[] wav(int ms, int hz, int hz2) {
        // 44.1 kHz, stereo, 16-bit: 4 bytes per frame after a 44-byte header. For 1000 ms that is
        // 44100 frames, 176400 data bytes and 176444 bytes in all.
        int frames = 44100 * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM WAV header: RIFF size (36 plus data), a 16-byte fmt chunk with format 1, 2
        // channels, 44100 Hz, 176400 bytes a second, block align 4 and 16 bits, then the data
        // chunk size.
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            // Amplitude 12000, with the same sample on both channels. The first half uses hz and
            // the rest uses hz2, so with ms = 16000 the switch comes at 8 s.
            short v = (short) (12000 * Math.sin(2 * Math.PI * (i < frames / 2 ? hz : hz2) * i / 44100.0));
            b.putShort(v).putShort(v);
        }
        return b.array();
    }

    private static byte[] png() {
        try {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            // 8×8, every pixel red.
            for (int i = 0; i < 64; i++) image.setRGB(i % 8, i / 8, 0xFF0000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
