/*
 * Runs socket connections against a server started once in this JVM with the accounts olga and
 * villain, both with the same password, and villain banned. Each test sends protocol lines and
 * waits for replies, and most use fresh names so they do not depend on each other. Test 1 runs
 * first so olga's starting counts are still unchanged. The console test runs last because it
 * resets every score and bans and unbans players. The server's accounts and bans are checked
 * through the files it writes in the working directory.
 */
package alvirel.toruslw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {
    /**
     * The files where the server keeps accounts and bans, read to check what it saved.
     */
    private static final Path USERS = Path.of("TorusServerUserData.txt");
    private static final Path BANS = Path.of("TorusServerBanData.txt");

    @BeforeAll
    static void start() throws Exception {
        // Each account line is a name, hash, salt and two counts; the ranked test shows the first
        // rising on a win and the second on a loss.
        String salt = TorusUtils.makeSalt();
        String hash = TorusUtils.hash(Wire.PASSWORD, salt);
        Wire.startServer("olga " + hash + " " + salt + " 3 1 \nvillain " + hash + " " + salt + " 0 0 \n", "villain\n");
    }

    // Waits for a PUSH_LOBBY that passes the test, read into its online, waiting and game entries
    static String[] lobby(Wire w, Predicate<String[]> until) throws Exception {
        // Pushes that fail the test are skipped, so it waits for the first lobby that matches, not
        // just the next one.
        while (true) {
            String[] s = w.next("PUSH_LOBBY ").split(" ");
            // s[1], s[2] and s[3] count the online, waiting and game entries, which start at s[4]
            // and take 3, 4 and 6 tokens each. With 2 online, 1 waiting and 0 games: o = 4 + 6 =
            // 10, g = 10 + 4 = 14, and the game part is empty.
            int o = 4 + 3 * Integer.parseInt(s[1]);
            int g = o + 4 * Integer.parseInt(s[2]);
            String[] parts = {join(s, 4, o), join(s, o, g), join(s, g, g + 6 * Integer.parseInt(s[3]))};
            if (until.test(parts)) {
                return parts;
            }
        }
    }

    /**
     * Each token is padded with spaces so contains(" amy ") matches a whole name and not a longer
     * one.
     */
    private static String join(String[] s, int from, int to) {
        StringBuilder b = new StringBuilder(" ");
        for (int i = from; i < to; i++) {
            b.append(s[i]).append(' ');
        }
        return b.toString();
    }

    // The host makes a casual game, the guest joins and is accepted; the host takes black
    static void casual(Wire host, String hostName, Wire guest, String guestName) throws Exception {
        // The host answers 1 and the guest -1, which comes back as SET_COLOR 1 for the host and
        // SET_COLOR 0 for the guest.
        host.send("MAKE_GAME 0 ");
        lobby(guest, p -> p[1].contains(" " + hostName + " "));
        guest.send("JOIN " + hostName);
        host.expect("JOIN_QUERY " + guestName);
        host.send("CONFIRM_JOIN " + guestName);
        host.expect("COLOR_QUERY");
        guest.expect("COLOR_QUERY").expect("CONFIRM_JOIN " + hostName);
        host.send("COLOR_ANSWER 1");
        guest.send("COLOR_ANSWER -1");
        host.expect("SET_COLOR 1").expect("START false true");
        guest.expect("SET_COLOR 0").expect("START false true");
    }

    /**
     * Reads LOAD lines until one contains the text; those that don't are dropped.
     */
    static String loadWith(Wire w, String text) throws Exception {
        for (String l = w.next("LOAD"); ; l = w.next("LOAD")) {
            if (l.contains(text)) {
                return l;
            }
        }
    }

    /**
     * Returns "" when the name is absent, so endsWith checks fail instead of throwing.
     */
    static String userLine(String name) throws Exception {
        return Files.readAllLines(USERS).stream().filter(l -> l.startsWith(name + " ")).findFirst().orElse("");
    }

    @Test
    @Order(1)
    void startReadsUsersAndBansAndKeepsNoLog() throws Exception {
        Wire olga = new Wire().expect("LOGIN_QUERY");
        // olga's starting counts of 3 and 1 show in her online entry.
        assertEquals("CONFIRM olga", olga.login("olga", Wire.PASSWORD));
        lobby(olga, p -> p[0].contains(" olga 3 1 "));
        Wire villain = new Wire().expect("LOGIN_QUERY");
        villain.send("SALT_QUERY villain");
        villain.expect("BANNED");
        villain = new Wire().expect("LOGIN_QUERY");
        // Field 1 of villain's line is the stored hash, so this login skips SALT_QUERY and is
        // still banned.
        villain.send("LOGIN villain " + userLine("villain").split(" ")[1]); // without asking for the salt
        villain.expect("BANNED");
        try (var files = Files.list(Path.of("."))) {
            assertFalse(files.anyMatch(f -> f.getFileName().toString().startsWith("log_")));
        }
        olga.send("QUIT");
    }

    @Test
    void accountsRegisterAndLogIn() throws Exception {
        // A new account starts with both counts at 0.
        Wire amy = Wire.register("amy");
        assertTrue(userLine("amy").endsWith(" 0 0 "));
        Wire other = new Wire().expect("LOGIN_QUERY");
        other.send("NEWPLAYER amy h s");
        other.expect("DENYNEW");
        // A second NEWPLAYER with amy's name is denied, and logging in as amy while she is online
        // gives DENY l.
        assertEquals("DENY l", other.login("amy", Wire.PASSWORD));
        amy.send("QUIT");
        lobby(other, p -> !p[0].contains(" amy "));
        // After amy leaves, a wrong password gives DENY p and an unknown name DENY u.
        assertEquals("DENY p", other.login("amy", "wrong"));
        assertEquals("DENY u", other.login("nobody", Wire.PASSWORD));
        other.send("LOGIN null null"); // connections that left before logging in leave no account
        assertEquals("DENY u", other.next("CONFIRM", "DENY"));
        assertEquals("CONFIRM amy", other.login("amy", Wire.PASSWORD));
    }

    @Test
    void playersArrivingAtOnceAreAllKept() throws Exception {
        Wire watcher = Wire.register("crowdwatcher");
        // Twenty registrations at once; all must reach the lobby and the user file with zero
        // counts.
        ExecutorService crowd = Executors.newFixedThreadPool(20);
        List<Future<Wire>> arrivals = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            String name = "crowd" + i;
            arrivals.add(crowd.submit(() -> Wire.register(name)));
        }
        for (Future<Wire> f : arrivals) {
            f.get();
        }
        crowd.shutdown();
        lobby(watcher, p -> IntStream.range(0, 20).allMatch(i -> p[0].contains(" crowd" + i + " 0 0 ")));
        for (int i = 0; i < 20; i++) {
            assertTrue(userLine("crowd" + i).endsWith(" 0 0 "), "crowd" + i);
        }
    }

    @Test
    void lobbyListsOnlineWaitingAndGames() throws Exception {
        Wire bea = Wire.register("bea");
        Wire cai = Wire.register("cai");
        // Mode 2 is ranked, and the mode shows as the last token of the waiting entry.
        bea.send("MAKE_GAME 2");
        lobby(cai, p -> p[0].contains(" cai 0 0 ") && p[1].contains(" bea 0 0 2 "));
        cai.send("JOIN bea");
        bea.expect("JOIN_QUERY cai");
        bea.send("CONFIRM_JOIN cai");
        // Once confirmed, both players leave the online and waiting lists and form one game entry,
        // in either order.
        lobby(cai, p -> !p[0].contains(" cai ") && !p[1].contains(" bea ")
                && (p[2].contains(" bea 0 0 cai 0 0 ") || p[2].contains(" cai 0 0 bea 0 0 ")));
    }

    @Test
    void joinRequestsAreAnsweredAndColoursChosen() throws Exception {
        Wire dan = Wire.register("dan");
        Wire eve = Wire.register("eve");
        Wire fay = Wire.register("fay");
        Wire gus = Wire.register("gus");
        // Joining a player who hosts no game is refused with a message and DENY.
        eve.send("JOIN dan");
        eve.expect("MESSAGE That player is not available.").expect("DENY");
        dan.send("MAKE_GAME 0 ");
        lobby(eve, p -> p[1].contains(" dan 0 0 0 "));
        dan.send("CANCEL_GAME");
        lobby(eve, p -> !p[1].contains(" dan "));
        dan.send("MAKE_GAME 0 ");
        lobby(eve, p -> p[1].contains(" dan 0 0 0 "));
        // The three requests may reach the host in any order, so they are compared as a set.
        for (Wire w : new Wire[] {eve, fay, gus}) {
            w.send("JOIN dan");
        }
        Set<String> asked = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            asked.add(dan.next("JOIN_QUERY"));
        }
        assertEquals(Set.of("JOIN_QUERY eve", "JOIN_QUERY fay", "JOIN_QUERY gus"), asked);
        gus.send("DROP_JOIN dan");
        dan.expect("DROP_JOIN gus");
        // the client denies the others before it confirms
        dan.send("DENY fay");
        fay.expect("DENY_JOIN dan");
        dan.send("CONFIRM_JOIN eve");
        // The accepted guest receives OPNAME, CONFIRM, COLOR_QUERY and CONFIRM_JOIN in this order.
        eve.expect("OPNAME dan").expect("CONFIRM").expect("COLOR_QUERY").expect("CONFIRM_JOIN dan");
        dan.expect("COLOR_QUERY");
        // With the host answering -1 and the guest 0, the host gets SET_COLOR 0 and the guest
        // SET_COLOR 1.
        dan.send("COLOR_ANSWER -1");
        eve.send("COLOR_ANSWER 0");
        dan.expect("SET_COLOR 0").expect("START false true");
        eve.expect("SET_COLOR 1").expect("START false true");
    }

    @Test
    void gameFromFileTakesItsColours() throws Exception {
        Wire hana = Wire.register("hana");
        Wire ivan = Wire.register("ivan");
        // Newlines become tabs so the record stays on one protocol line; PB[ivan] makes ivan black
        // (SET_COLOR 1) and hana white.
        hana.send("MAKE_GAME 1 " + "(;SZ[9]PB[ivan]PW[hana];B[ee])\n".replace("\n", "\t"));
        lobby(ivan, p -> p[1].contains(" hana 0 0 1 "));
        ivan.send("JOIN hana");
        hana.expect("JOIN_QUERY ivan");
        hana.send("CONFIRM_JOIN ivan");
        assertTrue(ivan.next("LOAD 2").contains(";B[ee]"));
        ivan.expect("SET_COLOR 1").expect("START true false");
        hana.expect("SET_COLOR 0");
    }

    @Test
    void rankedMovesFollowTheRulesAndTheWinIsSaved() throws Exception {
        Wire jo = Wire.register("jo");
        Wire kim = Wire.register("kim");
        jo.send("MAKE_GAME 2");
        lobby(kim, p -> p[1].contains(" jo 0 0 2 "));
        kim.send("JOIN jo");
        jo.expect("JOIN_QUERY kim");
        jo.send("CONFIRM_JOIN kim");
        // In a ranked game the server picks colours, so each side is read from jo's SET_COLOR.
        boolean joBlack = jo.next("SET_COLOR").equals("SET_COLOR 1");
        Wire black = joBlack ? jo : kim;
        Wire white = joBlack ? kim : jo;
        // White may not move first, and later may not play on black's stone at (4,3).
        white.send("MOVE 0 0");
        white.expect("MESSAGE It is not your turn!");
        int[] moves = {4, 3, 4, 4, 4, 5, 0, 0, 3, 4, 8, 8};
        for (int i = 0; i < moves.length; i += 2) {
            (i % 4 == 0 ? black : white).send("MOVE " + moves[i] + " " + moves[i + 1]);
            black.expect("LOAD 1");
            white.expect("LOAD 1");
            if (i == 0) {
                white.send("MOVE 4 3");
                white.expect("MESSAGE Already occupied.");
            }
        }
        // (5,4) closes the fourth side around white's (4,4); the winner's first count and the
        // loser's second count each rise to 1.
        black.send("MOVE 5 4");
        assertEquals("WIN " + (joBlack ? "jo" : "kim") + " 1", white.next("WIN"));
        assertTrue(userLine(joBlack ? "jo" : "kim").endsWith(" 1 0 "));
        assertTrue(userLine(joBlack ? "kim" : "jo").endsWith(" 0 1 "));
    }

    @Test
    void concedingQuittingOrDroppingEndsTheGameForTheOpponent() throws Exception {
        Wire lea = Wire.register("lea");
        Wire max = Wire.register("max");
        casual(lea, "lea", max, "max");
        // EXIT_GAME ends the game for the opponent, and both players are back in the online list
        // with no game entry.
        lea.send("EXIT_GAME");
        max.expect("OPPONENT_QUIT");
        lobby(max, p -> p[0].contains(" lea ") && p[0].contains(" max ") && !p[2].contains(" max "));
        Wire ned = Wire.register("ned");
        casual(ned, "ned", max, "max");
        // A dropped connection ends the game with an error message and removes ned from the lobby.
        ned.drop();
        max.expect("MESSAGE An error has occurred, likely a connection drop for the other player. Ending game...");
        lobby(max, p -> !p[0].contains(" ned ") && !p[2].contains(" ned ") && p[0].contains(" max "));
        casual(max, "max", lea, "lea");
        // QUIT during a game also ends it for the opponent.
        lea.send("QUIT");
        max.expect("OPPONENT_QUIT");
    }

    @Test
    void reviewSharesCommentsMarksJumpsAndTheRecord() throws Exception {
        Wire ola = Wire.register("ola");
        Wire pat = Wire.register("pat");
        Wire quin = Wire.register("quin");
        casual(ola, "ola", pat, "pat");
        ola.send("MOVE 4 4");
        pat.expect("LOAD 1");
        // While pat's LOCK_COMMENT is in force, moves are refused; pat's COMMENT then releases it,
        // so the same move is accepted below.
        pat.send("LOCK_COMMENT");
        pat.send("MOVE 0 0");
        pat.expect("MESSAGE Other players are commenting, please wait.");
        pat.send("COMMENT 1 0 nice move");
        loadWith(ola, "C[pat\\:nice move]");
        // Sets GB 2 on node (1, 0), black's first move.
        ola.send("SETPROP GB 2 1 0");
        loadWith(pat, "GB[2]");
        pat.send("MOVE 0 0");
        loadWith(ola, "W[aa]");
        ola.send("JUMP_QUERY 1 0");
        pat.expect("JUMP_QUERY 1 0");
        pat.send("DENY");
        ola.expect("DENY").expect("MESSAGE Request denied.");
        ola.send("JUMP_QUERY 1 0");
        pat.expect("JUMP_QUERY 1 0");
        pat.send("CONFIRM");
        String jumped = ola.next("LOAD 2");
        // After the confirmed jump, CM sits on B[ee], just before W[aa].
        assertTrue(jumped.matches(".*;B\\[ee\\][^;]*CM\\[\\];W\\[aa\\].*"), jumped);
        // spectators comment only once both players allow it
        quin.send("SPECTATE ola");
        quin.expect("LOAD 2");
        // quin's comment sent before either player allows it never reaches the record.
        quin.send("COMMENT 1 0 early");
        Thread.sleep(300);
        ola.send("REQUEST_SYNC");
        assertFalse(ola.next("LOAD 2").contains("early"));
        ola.send("ALLOW_SPECTATOR_COMMENTS true");
        pat.send("ALLOW_SPECTATOR_COMMENTS true");
        for (Wire w : new Wire[] {ola, pat}) {
            w.send("REQUEST_SYNC");
            w.expect("LOAD 2");
        }
        quin.send("COMMENT 1 0 hi");
        loadWith(pat, "quin\\:hi");
        // with nothing going on, the pulse resends the record
        pat.expectNone("LOAD 9", 1200);
        pat.expect("LOAD 0");
    }

    @Test
    void spectatorsFollowTheGameUntilTheyLeave() throws Exception {
        Wire rae = Wire.register("rae");
        Wire sam = Wire.register("sam");
        Wire tom = Wire.register("tom");
        casual(rae, "rae", sam, "sam");
        // Spectating works by either player's name, here the guest's.
        tom.send("SPECTATE nobody");
        tom.expect("MESSAGE Could not find that game!");
        tom.send("SPECTATE sam");
        tom.expect("LOAD 2").expect("LOAD 0"); // the pulse: tom is among the spectators
        rae.send("MOVE 4 4");
        tom.expect("LOAD 1");
        tom.send("EXIT_GAME");
        // After EXIT_GAME, tom receives no LOAD for sam's later move.
        Thread.sleep(300);
        sam.send("MOVE 0 0");
        rae.expect("LOAD 1");
        tom.expectNone("LOAD", 1500);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void consoleCommandsActOnPlayers() throws Exception {
        // The commands are typed into the server's window, so the test needs a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the console is the server's window");
        JTextField field = Ui.await(JTextField.class, f -> true);
        JTextArea console = Ui.await(JTextArea.class, a -> true);
        // A connection left at the login screen stays open while the commands run.
        new Wire().expect("LOGIN_QUERY"); // someone still at the login screen
        Wire uma = Wire.register("uma");
        Wire vic = Wire.register("vic");
        Wire wes = Wire.register("wes");
        command(field, "help");
        assertTrue(Ui.onEdt(console::getText).contains("resetPlayerScore [username]\nmessage [message to all players]"));
        command(field, "message hello all");
        uma.expect("MESSAGE hello all");
        vic.expect("MESSAGE hello all");
        command(field, "pm vic just you");
        vic.expect("MESSAGE just you");
        // A pm reaches only the named player.
        uma.expectNone("MESSAGE just you", 300);
        command(field, "kick uma");
        uma.expect("MESSAGE You have been kicked.").expect("QUIT");
        command(field, "ban vic");
        vic.expect("BANNED");
        // A ban is written to the ban file by name, and a new connection asking for vic's salt is
        // refused.
        assertTrue(Files.readAllLines(BANS).contains("vic"));
        Wire again = new Wire().expect("LOGIN_QUERY");
        again.send("SALT_QUERY vic");
        again.expect("BANNED");
        command(field, "unBan vic");
        assertFalse(Files.readAllLines(BANS).contains("vic"));
        vic = Wire.login("vic");
        // unBan lifts the ban; login() reconnects vic and olga.
        Wire olga = Wire.login("olga"); // both logged out and in again
        command(field, "resetPlayerScore olga");
        assertTrue(userLine("olga").endsWith(" 0 0 "));
        command(field, "resetAllScores");
        // resetAllScores sets every account in the file to 0 0.
        assertTrue(Files.readAllLines(USERS).stream().allMatch(l -> l.endsWith(" 0 0 ")));
        olga.send("MAKE_GAME 2");
        lobby(vic, p -> p[1].contains(" olga 0 0 2 "));
        vic.send("JOIN olga");
        olga.expect("JOIN_QUERY vic");
        olga.send("CONFIRM_JOIN vic");
        vic.expect("START");
        // Leaving a ranked game counts as a loss for the one who leaves: olga goes from 0 0 to 0
        // 1.
        olga.send("EXIT_GAME");
        vic.expect("OPPONENT_QUIT");
        assertTrue(userLine("olga").endsWith(" 0 1 "));
        command(field, "ipBan wes");
        wes.expect("BANNED");
        // ipBan records the name with the loopback address, so every new local connection is
        // refused until unBan.
        assertTrue(Files.readAllLines(BANS).contains("wes /127.0.0.1"));
        new Wire().expect("BANNED");
        command(field, "unBan wes");
        new Wire().expect("LOGIN_QUERY");
    }

    // Types the command into the server window and presses Enter
    static void command(JTextField field, String c) throws Exception {
        // Calls the field's key listeners directly with an Enter release, so no real key press or
        // focus is needed.
        Ui.onEdt(() -> {
            field.setText(c);
            KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
            for (KeyListener l : field.getKeyListeners()) {
                l.keyReleased(enter);
            }
            return null;
        });
    }
}
