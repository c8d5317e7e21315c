/*
 * Runs the Python news server script as a child process on a port the OS picks. The constructor
 * reads that port from the script's first stdout line, then collects request paths by scanning the
 * script's stderr log on a background thread. get and underMaintenance each create one shared
 * instance on first use, the second started with --maintenance. Each instance lives until the JVM
 * exits, when a shutdown hook destroys its process. Tests point Api.baseUrl at baseUrl() and use
 * requestCount to see how many calls a path prefix received.
 */
package com.uk.alarab;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The news server stand-in from stubs/server, run on a free port for the tests and the start. */
public final class NewsServer {
    /**
     * Captures the path of a logged request line. For example, "GET /api/menu?a=1 HTTP/1.1" yields
     * /api/menu?a=1.
     */
    private static final Pattern REQUEST = Pattern.compile("\"GET (\\S+) HTTP");
    private static NewsServer normal;
    private static NewsServer maintenance;

    private final Process process;
    private final int port;
    private final List<String> requests = new ArrayList<>();

    private NewsServer(boolean underMaintenance) throws IOException {
        List<String> command = new ArrayList<>();
        command.add("python3");
        command.add("stubs/server/news_server.py");
        command.add("--port");
        // Port 0 lets the script bind any free port, so parallel runs do not clash.
        command.add("0");
        if (underMaintenance) command.add("--maintenance");
        process = new ProcessBuilder(command).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the script prints its first line. A null line means the process closed
        // stdout without printing anything.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) throw new IOException("The news server did not start");
        // Every non-digit is removed, so a line such as "Listening on 8123" becomes 8123. Any
        // other digits in that line would be merged into the number.
        port = Integer.parseInt(line.replaceAll("\\D", ""));
        // Reads the log for as long as the process writes to stderr, keeping only lines that match
        // a request.
        Thread log = new Thread(() -> {
            try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = err.readLine()) != null; ) {
                    Matcher m = REQUEST.matcher(l);
                    // Locks the same list that requestCount reads from another thread.
                    if (m.find()) synchronized (requests) { requests.add(m.group(1)); }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        log.setDaemon(true);
        log.start();
    }

    /**
     * Synchronized, so concurrent first calls start only one process.
     */
    public static synchronized NewsServer get() throws IOException {
        if (normal == null) normal = new NewsServer(false);
        return normal;
    }

    public static synchronized NewsServer underMaintenance() throws IOException {
        if (maintenance == null) maintenance = new NewsServer(true);
        return maintenance;
    }

    /** The base URL for Api.baseUrl. */
    public String baseUrl() {
        return "http://localhost:" + port + "/";
    }

    /** How many requests so far had a path starting with the given one. */
    public int requestCount(String pathStart) {
        // Counts only the lines the log thread has read so far, so a request that was just sent
        // may not be counted yet. Callers therefore poll this value.
        synchronized (requests) {
            int n = 0;
            for (String r : requests) if (r.startsWith(pathStart)) n++;
            return n;
        }
    }
}
