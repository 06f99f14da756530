/*
 * Drives the Swing client against a server started in this JVM, while bob, carol, dave and the
 * rest are raw socket connections that send protocol lines and wait for replies. start() clears
 * the saved client settings, starts the server and hides its windows, and registers alice from a
 * socket. It then copies standard output into console, launches the client and steers its dialogs
 * onto the local port. The tests run in @Order sequence and share the static frame and
 * connections: test 2 seats bob as alice's opponent, test 3 plays that game to alice's win, test 4
 * reviews it, test 5 quits it and spectates, and test 6 hosts again. A test run on its own lacks
 * the state the earlier ones leave behind.
 */
package alvirel.toruslw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The client online at size 9, against the server in this JVM; the other players are sockets. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientOnlineTest {
    /**
     * Receives a copy of everything printed after start(); test 4 fails if any of it contains
     * "Exception".
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static JFrame frame;
    /**
     * bob, carol and dave stay null until test 2 registers them; later tests reuse the same
     * connections.
     */
    private static Wire bob;
    private static Wire carol;
    private static Wire dave;

    @BeforeAll
    static void start() throws Exception {
        // With no saved settings file the client starts from defaults, which is what the "Using
        // default UI parameters." dialog checked below depends on.
        Files.deleteIfExists(Path.of("TorusClientData.txt"));
        // Both strings are empty here; ServerTest passes starting account lines and banned names
        // in these two places.
        Wire.startServer("", "");
        // Runs before the client is launched, so the only windows hidden here are ones that
        // already exist, such as the server's.
        Ui.onEdt(() -> { // the server's console would sit over the board
            for (Window w : Window.getWindows()) {
                w.setVisible(false);
            }
            return null;
        });
        // alice's account exists before the client starts, which is why the client's first "New
        // User" attempt in test 1 is refused.
        Wire.register("alice").send("QUIT");
        // Output still reaches the real console through the tee; autoflush is on.
        System.setOut(new PrintStream(new TeeStream(System.out, console), true));
        // The client runs on its own thread so this thread stays free to answer the dialogs it
        // raises.
        new Thread(() -> Torus.main(new String[0])).start();
        assertEquals("Do you want to play online?\nYour IP address may be logged.", Ui.answer(JOptionPane.YES_OPTION));
        assertEquals("Using default UI parameters.", Ui.dismiss());
        // The address prompt is the option pane that asks for input; its field gets the loopback
        // address and the server's port before OK is clicked on the event thread.
        JOptionPane address = Ui.await(JOptionPane.class, JOptionPane::getWantsInput);
        Ui.onEdt(() -> {
            Ui.find(address, JTextField.class, f -> true).setText("127.0.0.1:" + Wire.port);
            Ui.button(address, UIManager.getString("OptionPane.okButtonText")).doClick();
            return null;
        });
        assertEquals("Connected to server 127.0.0.1 on port " + Wire.port, Ui.dismiss());
        frame = Ui.client();
    }

    /**
     * Polls the condition on the event thread up to 100 times, 50 ms apart (about 5 s), then
     * asserts it once more so a timeout fails the test instead of passing quietly.
     */
    static void until(Callable<Boolean> test) throws Exception {
        for (int i = 0; i < 100 && !Ui.onEdt(test); i++) {
            Thread.sleep(50);
        }
        assertTrue(Ui.onEdt(test));
    }

    // The lobby's button whose text holds all the parts
    static AbstractButton lobbyEntry(String... parts) throws Exception {
        // Each part is matched as a substring of the button text, and all of them must be present.
        Predicate<AbstractButton> test = b -> Arrays.stream(parts).allMatch(b.getText()::contains);
        until(() -> Ui.find(frame, AbstractButton.class, test) != null);
        return Ui.find(frame, AbstractButton.class, test);
    }

    static void login(String button, String name, String password) throws Exception {
        JFrame login = Ui.await(JFrame.class, f -> f.getTitle().equals("Login"));
        Ui.onEdt(() -> {
            // JPasswordField extends JTextField, so it is excluded to reach the plain name field.
            Ui.find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText(name);
            Ui.find(login, JPasswordField.class, f -> true).setText(password);
            return null;
        });
        Ui.press(Ui.button(login, button));
    }

    @Test
    @Order(1)
    void registersOrLogsInAtTheFirstTry() throws Exception {
        // The three attempts run in order: the name is taken (registered in start()), the password
        // is wrong, then the login succeeds.
        login("New User", "alice", Wire.PASSWORD);
        assertEquals("User already exists. Please choose a new name.", Ui.dismiss());
        login("Login", "alice", "wrong");
        assertEquals("Incorrect password.", Ui.dismiss());
        login("Login", "alice", Wire.PASSWORD);
        assertEquals("Login successful! Welcome alice.", Ui.dismiss());
        // The lobby label with alice's name and counts appears only once the lobby has been loaded
        // after login.
        until(() -> Ui.find(frame, JLabel.class, l -> "alice (0/0)".equals(l.getText())) != null);
        assertTrue(frame.getTitle().endsWith("|  alice"));
    }

    @Test
    @Order(2)
    void hostAcceptsOneRequestAndTheOthersAreTold() throws Exception {
        // erin is kept local because she only needs to send a request and withdraw it within this
        // test.
        bob = Wire.register("bob");
        carol = Wire.register("carol");
        dave = Wire.register("dave");
        Wire erin = Wire.register("erin");
        // Mode 0 is a casual game, as in ServerTest.casual; the client's lobby must list it before
        // alice tries to join it.
        dave.send("MAKE_GAME 0 ");
        lobbyEntry("dave (0/0) (C)");
        Ui.press(Ui.button(frame, "Make New Game"));
        assertEquals("Create a ranked or casual game?", Ui.answer("Casual"));
        // lobby() splits each push into online, waiting and game entries; p[1] listing alice with
        // her counts and mode 0 means the server has registered her casual game.
        ServerTest.lobby(bob, p -> p[1].contains(" alice 0 0 0 "));
        // alice is already hosting, so trying to join dave's game is refused with a dialog.
        Ui.press(lobbyEntry("dave (0/0) (C)"));
        assertEquals("You must cancel your own game to join another!", Ui.dismiss());
        // The frame's only combo box lists the pending join requests.
        JComboBox<?> requests = Ui.find(frame, JComboBox.class, c -> true);
        for (Wire w : new Wire[] {bob, carol, erin}) {
            w.send("JOIN alice");
        }
        // Three requests arrive; erin's DROP_JOIN then removes hers, leaving bob and carol.
        until(() -> requests.getItemCount() == 3);
        erin.send("DROP_JOIN alice");
        until(() -> requests.getItemCount() == 2);
        Ui.onEdt(() -> {
            requests.setSelectedItem("bob");
            return null;
        });
        // Accepting bob makes the server deny carol and send bob COLOR_QUERY followed by
        // CONFIRM_JOIN.
        Ui.press(Ui.button(frame, "Accept"));
        carol.expect("DENY_JOIN alice");
        bob.expect("COLOR_QUERY").expect("CONFIRM_JOIN alice");
        assertEquals("What is your preferred color?", Ui.answer("Black"));
        // alice asks for black and bob answers -1, so alice is told she is black.
        bob.send("COLOR_ANSWER -1");
        assertEquals("You are black.", Ui.dismiss());
        assertEquals("Game begins!", Ui.dismiss());
    }

    @Test
    @Order(3)
    void movesOfBothSidesShowAndTheWinSavesBothNames(@TempDir Path dir) throws Exception {
        // x, y pairs in turn order: each loop step plays alice's black move at i and bob's white
        // reply at i + 2. Black takes (4,3), (4,5) and (3,4) around white's (4,4); white's other
        // moves go to the corners.
        int[] moves = {4, 3, 4, 4, 4, 5, 0, 0, 3, 4, 8, 8};
        for (int i = 0; i < moves.length; i += 4) {
            Ui.place(moves[i], moves[i + 1]);
            // bob sees alice's move as a LOAD 1 before he sends his reply.
            bob.expect("LOAD 1");
            bob.send("MOVE " + moves[i + 2] + " " + moves[i + 3]);
            // The coordinates are copied into locals because the lambda below needs effectively
            // final values.
            int x = moves[i + 2];
            int y = moves[i + 3];
            // White stones read as -1 on the board.
            until(() -> Ui.board().getState(x, y) == -1);
        }
        // (5,4) is the fourth side around white's stone at (4,4), so this seventh move wins.
        Ui.place(5, 4);
        assertEquals("alice wins!", Ui.answer("Save"));
        // The saved file gets the .sgf extension, and the record names alice as black and bob as
        // white.
        Ui.choose(new File(dir.toFile(), "won"), true);
        String saved = Files.readString(dir.resolve("won.sgf"));
        assertTrue(saved.contains("PB[alice]") && saved.contains("PW[bob]"), saved);
    }

    @Test
    @Order(4)
    void commentsMarksAndJumpsAreShared() throws Exception {
        // The typed comment reaches bob stored as name:text, with the colon escaped as \: in the
        // record.
        Ui.onEdt(() -> {
            Ui.find(frame, Torus.MyTextArea.class, a -> true).setText("good game");
            return null;
        });
        ServerTest.loadWith(bob, "C[alice\\:good game]");
        // The BB button puts GB[2] on the current move, which bob receives in his next LOAD.
        Ui.press(Ui.button(frame, "BB"));
        ServerTest.loadWith(bob, "GB[2]");
        Wire frank = Wire.register("frank");
        frank.send("SPECTATE alice");
        frank.expect("LOAD 2");
        // Spectator comments need both players' permission, so alice and bob both allow them; the
        // pause lets the server register both before frank comments.
        Ui.press(Ui.button(frame, "Allow Spectator Comments"));
        bob.send("ALLOW_SPECTATOR_COMMENTS true");
        Thread.sleep(300);
        // Node 7 0 is the seventh move on the main line, the winning (5,4).
        frank.send("COMMENT 7 0 well played");
        // The read-only text area that is not the comment box shows the comments of every node.
        JTextArea all = Ui.find(frame, JTextArea.class, a -> !(a instanceof Torus.MyTextArea) && !a.isEditable());
        until(() -> all.getText().contains("-----frank-----\nwell played"));
        // Asking to jump to move 1 reaches bob as JUMP_QUERY 1 0, and his DENY comes back as a
        // "Request denied." dialog.
        Ui.node(1, 0, 2);
        bob.expect("JUMP_QUERY 1 0");
        bob.send("DENY");
        assertEquals("Request denied.", Ui.dismiss());
        assertFalse(console.toString().contains("Exception"), console.toString());
        // Return stays enabled while the shown move is not the game's current one; pressing it
        // goes back to the move marked CM and disables the button again.
        AbstractButton back = Ui.button(frame, "Return");
        until(back::isEnabled);
        Ui.press(back);
        until(() -> Ui.board().hasProp("CM") && !back.isEnabled());
        // This time bob asks for the jump; once alice agrees, the current move is at depth 1,
        // since its parent is the root.
        bob.send("JUMP_QUERY 1 0");
        assertEquals("Opponent wants to jump to this board state, let them?", Ui.answer(JOptionPane.YES_OPTION));
        until(() -> Ui.board().hasProp("CM") && Ui.board().getParent().getParent() == null);
    }

    @Test
    @Order(5)
    void spectatesAGameFromTheLobby(@TempDir Path dir) throws Exception {
        // Quitting the game sends bob OPPONENT_QUIT.
        Ui.press(Ui.button(frame, "Quit Game"));
        bob.expect("OPPONENT_QUIT");
        Ui.node(7, 0, 1); // showing a move's comments leaves them all in the record
        // In the record both comments sit in one C value, one name:text line each, with the colon
        // no longer escaped.
        assertEquals("alice:good game\nfrank:well played", Ui.board().getProp("C").get(1));
        // Mode 1 hosts from a record: its one move B[cg] is column c and row g, that is (2,6),
        // checked as black below.
        dave.send("MAKE_GAME 1 (;SZ[9];B[cg]C[plain note])"); // a comment from a file has no names
        // dave accepts carol and asks for black (1), carol answers -1, and START means the game is
        // under way.
        carol.send("JOIN dave");
        dave.expect("JOIN_QUERY carol");
        dave.send("CONFIRM_JOIN carol");
        dave.send("COLOR_ANSWER 1");
        carol.expect("COLOR_QUERY").expect("CONFIRM_JOIN dave"); // the game is registered
        carol.send("COLOR_ANSWER -1");
        dave.expect("START");
        // The running game's lobby entry lists both players; pressing it lets alice spectate.
        Ui.press(lobbyEntry("dave (0/0)", "carol (0/0)"));
        until(() -> Ui.board().getState(2, 6) == 1);
        JTextArea all = Ui.find(frame, JTextArea.class, a -> !(a instanceof Torus.MyTextArea) && !a.isEditable());
        until(() -> all.getText().contains("plain note"));
        // carol's move as white (-1) shows on the spectated board.
        carol.send("MOVE 4 4");
        until(() -> Ui.board().getState(4, 4) == -1);
        // The saved record names the players by colour: dave black, carol white.
        Ui.press(Ui.button(frame, "Save Game"));
        Ui.choose(new File(dir.toFile(), "watched"), true);
        String saved = Files.readString(dir.resolve("watched.sgf"));
        assertTrue(saved.contains("PB[dave]") && saved.contains("PW[carol]"), saved);
    }

    @Test
    @Order(6)
    void serverMessagesAreShownAlsoWhileHosting(@TempDir Path dir) throws Exception {
        // A record with one black move that the chooser below never loads.
        Files.writeString(dir.resolve("g.sgf"), "(;SZ[9];B[ee])");
        Ui.press(Ui.button(frame, "Make New Game"));
        assertEquals("Create a ranked or casual game?", Ui.answer("From File"));
        Ui.choose(dir.resolve("g.sgf").toFile(), false); // Cancel: the game starts from an empty board
        // The server's console is the frame whose title starts with "Torus Lightweight Server"; it
        // was hidden in start() but can still be searched.
        Window server = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof JFrame && ((JFrame) w).getTitle().startsWith("Torus Lightweight Server")) {
                server = w;
            }
        }
        JTextArea log = Ui.find(server, JTextArea.class, a -> true);
        // The server logs alice's MAKE_GAME 1 with nothing after it, since no record was loaded.
        until(() -> log.getText().contains("alice: MAKE_GAME 1 \n"));
        // A console "message" command reaches alice as a dialog even while she is hosting.
        ServerTest.command(Ui.find(server, JTextField.class, f -> true), "message hello everyone");
        assertEquals("hello everyone", Ui.dismiss());
    }

    /** Copies what the client prints to the console. */
    static final class TeeStream extends java.io.OutputStream {
        /**
         * Bytes go to a first and then to b; only the single-byte write is overridden, so
         * OutputStream's array writes reach both one byte at a time.
         */
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
