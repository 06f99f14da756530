package alvirel.toruslw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One connection to the server started by the test, speaking the client's protocol. */
final class Wire {
    /**
     * Password of every account made by register and used by login(String).
     */
    static final String PASSWORD = "secret";
    /**
     * Queued by the reader after the last line, so that next stops waiting once the connection has
     * ended.
     */
    private static final String CLOSED = "\0closed";
    static int port;

    private final Socket socket;
    private final PrintWriter out;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Wire() throws IOException, InterruptedException {
        // Connecting waits too, as every send does.
        pause();
        socket = new Socket("127.0.0.1", port);
        out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String l = in.readLine(); l != null; l = in.readLine()) {
                    lines.add(l);
                }
            } catch (IOException ex) {
                // the socket was closed
            }
            lines.add(CLOSED);
        });
        // A daemon, so a reader blocked on an open socket does not keep the test run alive.
        reader.setDaemon(true);
        reader.start();
    }

    // Starts Server.main on a free port in the working directory, with logging off
    static void startServer(String userData, String banData) throws Exception {
        // Both files in the working directory are overwritten before the server reads them.
        Files.writeString(Path.of("TorusServerUserData.txt"), userData);
        Files.writeString(Path.of("TorusServerBanData.txt"), banData);
        // Port 0 lets the system pick a free port; the socket is closed again so the server can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Thread server = new Thread(() -> Server.main(new String[] {"" + port, "false"}));
        server.setDaemon(true);
        server.start();
        // A refused connection throws IOException and is retried for about 20 seconds (100 tries
        // of 100 ms sleep plus 100 ms pause); a wrong greeting fails at once.
        for (int i = 0; i < 100; i++) {
            try {
                new Wire().expect("LOGIN_QUERY 2.3.0").socket.close();
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("server did not start");
    }

    static Wire register(String name) throws Exception {
        Wire w = new Wire().expect("LOGIN_QUERY");
        String salt = TorusUtils.makeSalt();
        w.send("NEWPLAYER " + name + " " + TorusUtils.hash(PASSWORD, salt) + " " + salt);
        // Lines before each expected one are skipped and lost.
        return w.expect("MESSAGE Profile created!").expect("PUSH_LOBBY");
    }

    // Logs in as the client does and returns the server's answer
    String login(String name, String password) throws Exception {
        send("SALT_QUERY " + name);
        // The salt is the second word of the answer.
        String salt = next("SALT_QUERY").split(" ")[1];
        send("LOGIN " + name + " " + TorusUtils.hash(password, salt));
        // Returns whichever of CONFIRM or DENY comes first.
        return next("CONFIRM", "DENY");
    }

    static Wire login(String name) throws Exception {
        Wire w = new Wire().expect("LOGIN_QUERY");
        String answer = w.login(name, PASSWORD);
        if (!answer.equals("CONFIRM " + name)) {
            throw new AssertionError(answer);
        }
        // done once the lobby was pushed twice: on entering it, and on dropping the first thread
        return w.expect("PUSH_LOBBY").expect("PUSH_LOBBY");
    }

    void send(String line) throws InterruptedException {
        pause();
        out.println(line);
    }

    // Lines go out at a person's pace: the server handles each connection in its own thread, so lines
    // sent at once on two connections may be handled in either order
    private static void pause() throws InterruptedException {
        Thread.sleep(100);
    }

    Wire expect(String prefix) throws Exception {
        next(prefix);
        return this;
    }

    // Skips lines until one starts with one of the prefixes, within five seconds
    String next(String... prefixes) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Ends on timeout or when the connection closed; the closed marker is taken only once, so
        // a later call on the same wire waits the full five seconds.
        for (String l = poll(end); l != null && !l.equals(CLOSED); l = poll(end)) {
            for (String p : prefixes) {
                if (l.startsWith(p)) {
                    return l;
                }
            }
        }
        throw new AssertionError("no " + String.join("/", prefixes) + " line came");
    }

    // Fails if a line starting with the prefix comes within the time
    void expectNone(String prefix, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Reads every line until the time is up, so lines that came meanwhile are gone afterwards.
        for (String l = poll(end); l != null; l = poll(end)) {
            if (l.startsWith(prefix)) {
                throw new AssertionError("unexpected " + l);
            }
        }
    }

    // Ends the connection without a word, as a killed client does
    void drop() throws IOException {
        socket.close();
    }

    private String poll(long end) throws InterruptedException {
        // A passed deadline gives zero, which still returns a line already queued but waits for
        // none.
        return lines.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }
}
