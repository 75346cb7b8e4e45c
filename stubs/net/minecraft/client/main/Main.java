// Stand-in for Minecraft's entry point, the host of the mod here: it loads the mods from their
// fabric.mod.json as Fabric does, opens the default OpenAL device, runs the client and takes the
// player's input as lines on standard input:
//   key <glfw code> | type <text> | click <x> <y> [button] | press <x> <y> [button] | drag <x> <y>
//   release <x> <y> | scroll <x> <y> <amount> | wait <ticks> | menu | esc | shot <file.png> | quit
// Its main first starts the SoundCloud and YouTube API stand-ins with the example data in stubs/ (the JVM is
// pointed at them by pom.xml's exec arguments); one that can't start is logged and the host goes on.
// Usage: Main [game folder, default run]
package net.minecraft.client.main;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1074;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

import stub.soundcloud.SoundCloudServer;
import stub.youtube.YoutubeApiServer;

public final class Main {
    private static int heldButton = 0;

    private Main() {}

    public static void main(String[] args) throws Exception {
        try {
            SoundCloudServer.start(443, Path.of("stubs/soundcloud/catalog.json"), Path.of("stubs/soundcloud/standin.p12"), "belvora");
        } catch (Exception e) {
            System.err.println("SoundCloud stand-in: " + e);
        }
        try {
            YoutubeApiServer.start(8090, Path.of("stubs/youtube/playlists.json"));
        } catch (Exception e) {
            System.err.println("YouTube API stand-in: " + e);
        }
        class_310 client = boot(Path.of(args.length > 0 ? args[0] : "run"));
        Thread input = new Thread(() -> readInput(client), "Input");
        input.setDaemon(true);
        input.start();
        client.method_1514();
        System.exit(0);
    }

    /** Opens the sound device, makes the client and loads the mods: translations, main, then client entry points. */
    public static class_310 boot(Path gameDir) throws Exception {
        System.setProperty("fabric.gameDir", gameDir.toAbsolutePath().toString());
        openSoundDevice();
        class_310 client = new class_310(gameDir, 640, 360);
        ClassLoader loader = Main.class.getClassLoader();
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            mods.add(JsonParser.parseString(read(url)).getAsJsonObject());
        }
        for (JsonObject mod : mods) {
            URL lang = loader.getResource("assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
            if (lang != null) {
                class_1074.addTranslations(new Gson().fromJson(read(lang), new TypeToken<Map<String, String>>() {}.getType()));
            }
        }
        for (JsonObject mod : mods) {
            for (Object entrypoint : entrypoints(mod, "main")) ((ModInitializer) entrypoint).onInitialize();
        }
        for (JsonObject mod : mods) {
            for (Object entrypoint : entrypoints(mod, "client")) ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        client.field_1690.load();
        return client;
    }

    private static List<Object> entrypoints(JsonObject mod, String kind) throws ReflectiveOperationException {
        List<Object> result = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(kind)) return result;
        for (JsonElement name : all.getAsJsonArray(kind)) {
            result.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return result;
    }

    private static String read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new BufferedReader(reader).lines().reduce("", (a, b) -> a + b + "\n");
        }
    }

    /** As Minecraft's sound engine: the default device, its context made current. */
    private static void openSoundDevice() {
        long device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0) throw new IllegalStateException("OpenAL: no sound device");
        long context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    private static void readInput(class_310 client) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
                String command = line.strip();
                if (command.isEmpty() || command.startsWith("#")) continue;
                if (command.startsWith("wait ")) {
                    client.awaitTicks(Integer.parseInt(command.substring(5).strip()));
                    continue;
                }
                CompletableFuture<Void> done = new CompletableFuture<>();
                client.execute(() -> {
                    try {
                        exec(client, command);
                        done.complete(null);
                    } catch (Exception e) {
                        done.completeExceptionally(e);
                    }
                });
                try {
                    done.join();
                } catch (Exception e) {
                    System.err.println("Input '" + command + "': " + e.getCause());
                }
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("Input: " + e);
        }
        client.stop();
    }

    /** One input line (all but wait and quit), on the client thread. */
    public static void exec(class_310 client, String line) throws IOException {
        String[] a = line.strip().split("\\s+");
        class_437 screen = client.field_1755;
        switch (a[0]) {
            case "key" -> key(client, Integer.parseInt(a[1]));
            case "esc" -> key(client, 256);
            case "menu" -> client.method_1507(new class_433(true));
            case "type" -> {
                for (char c : line.strip().substring(4).strip().toCharArray()) {
                    if (client.field_1755 != null) client.field_1755.method_25400(c, 0);
                }
            }
            case "shot" -> ImageIO.write(client.render(), "png", Path.of(a[1]).toFile());
            default -> {
                int x = Integer.parseInt(a[1]), y = Integer.parseInt(a[2]);
                int dx = x - client.mouseX, dy = y - client.mouseY;
                client.mouseX = x;
                client.mouseY = y;
                if (screen == null) return;
                switch (a[0]) {
                    case "click", "press" -> {
                        heldButton = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                        screen.method_25402(x, y, heldButton);
                        if (a[0].equals("click") && client.field_1755 != null) client.field_1755.method_25406(x, y, heldButton);
                    }
                    case "drag" -> screen.method_25403(x, y, heldButton, dx, dy);
                    case "release" -> screen.method_25406(x, y, heldButton);
                    case "scroll" -> screen.method_25401(x, y, 0, Double.parseDouble(a[3]));
                    default -> throw new IllegalArgumentException("unknown command: " + line);
                }
            }
        }
    }

    /** A key goes to the open screen; with none, Esc opens the game menu and other keys go to the key bindings. */
    private static void key(class_310 client, int code) {
        if (client.field_1755 != null) client.field_1755.method_25404(code, 0, 0);
        else if (code == 256) client.method_1507(new class_433(true));
        else class_304.onKeyPressed(code);
    }
}
