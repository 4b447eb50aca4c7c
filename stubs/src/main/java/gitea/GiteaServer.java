// Stand-in for a Gitea server (none can be had here): serves each git repository at
// <folder>/<owner>/<repo> through the git command, answering only the API and raw-file requests
// that the mod makes. Usage: GiteaServer <folder> <port> (port 0 picks a free one)
package gitea;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GiteaServer {
    private static final Gson GSON = new Gson();
    /**
     * A path after contents/ gives 404 here, whereas Gitea would list that folder.
     */
    private static final Pattern API = Pattern.compile("/api/v1/repos/([^/]+)/([^/]+)/(contents/|commits|git/commits/(\\w+))");
    private static final Pattern RAW = Pattern.compile("/([^/]+)/([^/]+)/raw/branch/([^/]+)/(.+)");

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                byte[] body = answer(folder, exchange);
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** The response body, or null for a missing repo, ref or file. */
    private static byte[] answer(Path folder, HttpExchange exchange) throws IOException {
        // getPath decodes the URL, so %20 and %2B arrive as a space and a plus
        String path = exchange.getRequestURI().getPath();
        Matcher raw = RAW.matcher(path);
        // Any ref works after raw/branch/ here, even a commit sha, while Gitea expects a branch
        // name there.
        if (raw.matches()) return git(folder, raw.group(1), raw.group(2), "cat-file", "blob", raw.group(3) + ":" + raw.group(4));
        Matcher api = API.matcher(path);
        if (!api.matches()) return null;
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String owner = api.group(1), repo = api.group(2);
        JsonArray array = new JsonArray();
        if (api.group(3).equals("contents/")) {
            // Entries at the root of the ref: "<mode> <type> <sha>\t<name>", NUL-separated
            String tree = text(git(folder, owner, repo, "ls-tree", "-z", query.get("ref")));
            if (tree == null) return null;
            for (String entry : split(tree)) {
                // Each entry has only name and sha; Gitea also sends type, path, size and
                // download_url.
                JsonObject obj = new JsonObject();
                obj.addProperty("name", entry.substring(entry.indexOf('\t') + 1));
                obj.addProperty("sha", entry.split("[ \t]")[2]);
                array.add(obj);
            }
        } else if (api.group(3).equals("commits")) {
            // limit goes straight to git log -n; Gitea caps it at its page size.
            String log = text(git(folder, owner, repo, "log", "-z", "--format=%H%n%B", "-n", query.get("limit"), query.get("sha")));
            if (log == null) return null;
            for (String entry : split(log)) {
                JsonObject commit = new JsonObject();
                commit.addProperty("message", entry.substring(entry.indexOf('\n') + 1));
                JsonObject obj = new JsonObject();
                obj.addProperty("sha", entry.substring(0, entry.indexOf('\n')));
                obj.add("commit", commit);
                array.add(obj);
            }
        } else {
            // The commit's own diff; --root lists a root commit's files as added
            String diff = text(git(folder, owner, repo, "diff-tree", "--root", "-r", "-z", "--no-commit-id", "--name-status", api.group(4)));
            if (diff == null) return null;
            List<String> fields = split(diff);
            for (int i = 0; i + 1 < fields.size(); i += 2) {
                JsonObject file = new JsonObject();
                file.addProperty("filename", fields.get(i + 1));
                file.addProperty("status", switch (fields.get(i)) {
                    case "A" -> "added";
                    case "D" -> "removed";
                    default -> "modified";
                });
                array.add(file);
            }
            JsonObject obj = new JsonObject();
            // Only sha and files are sent; Gitea also includes the commit's message, author and
            // parents.
            obj.addProperty("sha", api.group(4));
            obj.add("files", array);
            return GSON.toJson(obj).getBytes(StandardCharsets.UTF_8);
        }
        return GSON.toJson(array).getBytes(StandardCharsets.UTF_8);
    }

    /** What git prints, or null when the repo is missing or git fails. */
    private static byte[] git(Path folder, String owner, String repo, String... args) throws IOException {
        Path dir = folder.resolve(owner).resolve(repo);
        if (!Files.isDirectory(dir)) return null;
        List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = process.getInputStream().readAllBytes();
        try {
            return process.waitFor() == 0 ? out : null;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static List<String> split(String nulSeparated) {
        List<String> parts = new ArrayList<>();
        for (String part : nulSeparated.split("\0")) if (!part.isEmpty()) parts.add(part);
        return parts;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Gitea stand-in serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
