/*
 * Test fixture for a pack: a git repository at <root>/owner/pack on branch master, served by
 * GiteaServer on a free local port. Tests chain write and delete to shape the working tree, then
 * commit stages every change and returns the new head sha. It also holds static helpers for the
 * screen tests that poll the Minecraft client, wait for ModpackState and find a row's y in a
 * rendered frame. close stops the server, so instances are used in try-with-resources or closed in
 * @AfterAll.
 */
package com.ralberen.updatesystem;

import com.ralberen.updatesystem.client.ModpackState;
import com.sun.net.httpserver.HttpServer;
import gitea.GiteaServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/** A test's pack: a git repo at <root>/owner/pack, served by the Gitea stand-in. */
public class PackRepo implements AutoCloseable {
    public final Path dir;
    public final String url;
    private final HttpServer server;

    public PackRepo(Path root) throws Exception {
        // The server maps /owner/repo in a URL to <root>/owner/repo, so the repo sits two levels
        // below root; other names under root give a missing repo.
        dir = Files.createDirectories(root.resolve("owner/pack"));
        // -b master fixes the branch name; the screen tests expect it shown as vmaster.
        git("init", "-q", "-b", "master");
        // Port 0 lets the system pick a free port, which the URL then reads back from the bound
        // address.
        server = GiteaServer.start(root, 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/owner/pack";
    }

    public PackRepo write(String file, String content) throws Exception {
        return write(file, content.getBytes());
    }

    public PackRepo write(String file, byte[] content) throws Exception {
        Files.write(dir.resolve(file), content);
        return this;
    }

    public PackRepo delete(String file) throws Exception {
        Files.delete(dir.resolve(file));
        return this;
    }

    /** Commits everything and gives the new head. */
    public String commit(String message) throws Exception {
        git("add", "-A");
        // The identity is given for each commit, so committing does not depend on git's user
        // settings.
        git("-c", "user.name=Test", "-c", "user.email=test@localhost", "commit", "-q", "-m", message);
        return git("rev-parse", "HEAD");
    }

    public String git(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // With stderr merged into stdout, a failure message carries git's own error; trim drops
        // the trailing newline, so rev-parse gives a bare sha.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        if (process.waitFor() != 0) throw new IllegalStateException(command + ": " + out);
        return out;
    }

    public static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black square PNG of the given size, enough for a logo to decode and report its
        // dimensions.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Lets the screen's background work run until a frame shows the text. */
    public static String await(Minecraft client, String text) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds; each round sleeps, then renders a fresh
        // frame.
        for (int i = 0; i < 200; i++) {
            String frame = client.command("wait 50");
            if (frame.contains(text)) return frame;
        }
        // On timeout the message includes the current frame for comparison.
        throw new AssertionError("No frame shows " + text + ":\n" + client.command(""));
    }

    /** Waits for ModpackState's background load to end. */
    public static void awaitStateLoad() throws InterruptedException {
        // Polls until loading is false and loaded is true, at most about 10 seconds; on timeout it
        // returns without error, so callers assert afterwards.
        for (int i = 0; i < 200 && (ModpackState.loading || !ModpackState.loaded); i++) Thread.sleep(50);
    }

    /** The y of the frame line that ends with the text. */
    public static int rowY(String frame, String text) {
        // Frame lines are "y x text" with y padded to four characters, so trimming and splitting
        // on spaces yields y first; throws NoSuchElementException when no line matches.
        return frame.lines().filter(l -> l.endsWith(text)).mapToInt(l -> Integer.parseInt(l.trim().split(" +")[0]))
                .findFirst().orElseThrow();
    }

    @Override
    public void close() {
        // Stops at once, with no delay for exchanges still in progress.
        server.stop(0);
    }
}
