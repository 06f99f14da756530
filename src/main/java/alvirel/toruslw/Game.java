/*
 * Runs one two-player match on the server. Each message from a player or spectator goes through
 * processIn, which checks it with isValid and then acts on its prefix. It updates the Board tree
 * and the request flags, then answers through the out helpers, which send to the opponent, the
 * sender, or everyone including spectators. newGame resets the board and either asks both clients
 * for colors, with setColors finishing once both answers are in, or assigns colors at once. It
 * then starts a once-per-second pulse that rebroadcasts the SGF whenever isFree holds.
 */
package alvirel.toruslw;

import alvirel.toruslw.Server.PlayerThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

class Game {

    private final PlayerThread player1;
    private final PlayerThread player2;
    private final ArrayList<PlayerThread> spectators = new ArrayList<>();
    private boolean player1Color;   //if true, player1 is black, else white
    /**
     * Normally the opposite of player1Color, but setColors can leave both false when player two
     * answers with a value outside -1..1 while player one chose 0.
     */
    private boolean player2Color;
    /**
     * Raw COLOR_ANSWER values, where -2 means no answer yet; setColors reads -1 as white, 0 as
     * random or no preference and 1 as black, then resets both to -2.
     */
    private int p1c;
    private int p2c;
    /**
     * Spectators may lock or add comments only while both of these flags are true.
     */
    private boolean player1allowSpectatorComments;
    private boolean player2allowSpectatorComments;
    /**
     * newGame replaces this timer because a cancelled java.util.Timer cannot schedule any more
     * tasks.
     */
    private Timer pulseTimer = new Timer();
    private boolean newGameRequestInProgress;
    private boolean colorsInProgress;
    private boolean jumpInProgress;
    /**
     * Grid coordinates from the pending JUMP_QUERY, applied only when the opponent sends CONFIRM.
     */
    private int jx;
    private int jy;
    /**
     * IDs of users currently writing a comment. While it is non-empty, sendBoard sends nothing and
     * moves are refused; COMMENT removes the writer's ID.
     */
    private ArrayList<Integer> commentLocks;
    /**
     * Sign of the first recorded win, where positive means black won, since it is compared with
     * player1Color. It stays set across later games in this object, so wins and losses are counted
     * once, and getSGF writes RE from it.
     */
    private int firstWin = 0;
    /**
     * Values above 1 count toward player wins and losses; newGame asks for colors only when the
     * mode is below 2.
     */
    private final int gameType;
    private boolean loadedGame;
    private Board currentBoard;
    private int size;
    private final int gameID;

    /**
     * Both players learn the opponent's name before the board exists. If newGame throws,
     * stop(true) returns both players to ONLINE and ends the game as a crash.
     */
    Game(int id, PlayerThread p1, PlayerThread p2, int gameType, String loadString, int size) {
        this.size = size;
        this.player1 = p1;
        this.player2 = p2;
        this.gameID = id;
        this.gameType = gameType;
        this.p1c = -2;
        this.p2c = -2;
        outToSelf("OPNAME " + player2.getUsername(), player1.getID());    //send usernames on creation
        outToSelf("OPNAME " + player1.getUsername(), player2.getID());
        this.currentBoard = new Board(size);
        this.commentLocks = new ArrayList<>();
        this.player1allowSpectatorComments = false;
        this.player2allowSpectatorComments = false;
        try {
            newGame(gameType, loadString);
        } catch (Exception ex) {
            Server.display(ex.getClass() + " exception caught by game.");
            ex.printStackTrace();
            stop(true);
        }
    }

    /**
     * Nothing happens until both answers have arrived. For example, player one white (-1) and
     * player two random (0) gives player one white and player two black. Both choosing black (1,
     * 1) conflict, so the colors are randomised. Player one 0 with player two -1 makes player two
     * white and player one black.
     */
    private void setColors(boolean clearBoard) {
        Server.display("Setting colors MANUALLY");
        if (p1c > -2 && p2c > -2) {
            switch (p1c) {
                case -1: //white button
                    if (p2c == 0 || p2c == 1) {
                        player1Color = false;
                        player2Color = true;
                    } else {
                        player1Color = Math.random() > 0.5;
                        player2Color = !player1Color;
                    }
                    break;
                case 0: //random, or no choice: lets player two decide colors
                    if (p2c == 0) {
                        player1Color = Math.random() > 0.5;
                        player2Color = !player1Color;
                    } else {
                        player2Color = p2c == 1;
                        player1Color = p2c == -1;
                    }
                    break;
                case 1: //black button
                    if (p2c == 0 || p2c == -1) {
                        player1Color = true;
                        player2Color = false;
                    } else {
                        player1Color = Math.random() > 0.5;
                        player2Color = !player1Color;
                    }
                    break;
                default:
                    player1Color = Math.random() > 0.5; //if p1 color is somehow garbage, randomize color
                    player2Color = !player1Color;
            }
            sendColorsOut();
            p1c = -2;
            p2c = -2;
            colorsInProgress = false;
            out("START false " + clearBoard);
        }
    }

    /**
     * Cancels the previous pulse and clears comment locks before anything is sent. An empty sgf
     * starts a fresh board.
     */
    private void newGame(int mode, String sgf) {
        pulseTimer.cancel();
        pulseTimer = new Timer();
        commentLocks.clear();
        loadedGame = (sgf.length() > 0);
        boolean forceColors = false;
        if (loadedGame) {
            currentBoard = TorusUtils.loadSgf(sgf);
            if (currentBoard != null) { //load succeeds
                Board root = currentBoard;
                // Player names live on the root node, so the loaded node is walked up to the root
                // first.
                while (root.getParent() != null) {
                    root = root.getParent();
                }
                // PW is consulted only when the root has no PB. A name matching neither player
                // leaves colors unforced.
                if (root.hasProp("PB")) {
                    if (root.getProp("PB").get(1).equals(player1.getUsername())) {
                        Server.display("Determined player1 was black");
                        forceColors = true;
                        player1Color = true;
                        player2Color = false;
                    } else if (root.getProp("PB").get(1).equals(player2.getUsername())) {
                        Server.display("Determined player2 was black");
                        forceColors = true;
                        player2Color = true;
                        player1Color = false;
                    }
                } else if (root.hasProp("PW")) {
                    if (root.getProp("PW").get(1).equals(player1.getUsername())) {
                        Server.display("Determined player1 was white");
                        forceColors = true;
                        player1Color = false;
                        player2Color = true;
                    } else if (root.getProp("PW").get(1).equals(player2.getUsername())) {
                        Server.display("Determined player2 was white");
                        forceColors = true;
                        player2Color = false;
                        player1Color = true;
                    }
                }
            } else { //load fails
                currentBoard = new Board(size);
                out("MESSAGE Load failed, starting new game.");
            }
        } else {
            currentBoard = new Board(size);
        }
        // The clients get CONFIRM and the board at force 2 before any color is settled.
        out("CONFIRM");
        sendBoard(2);
        // With mode below 2 and no colors from the file, both clients are queried and
        // colorsInProgress blocks moves until setColors completes. Otherwise colors are randomised
        // or taken from the file and the game starts at once.
        if (mode < 2 && !forceColors) {
            colorsInProgress = true;
            out("COLOR_QUERY");
        } else {
            if (!forceColors) {
                Server.display("Setting colors randomly.");
                player1Color = Math.random() > 0.5;
                player2Color = !player1Color;
            } else {
                out("MESSAGE Setting colors as determined by save file.");
            }
            sendColorsOut();
            // The second START argument is true only when the game did not come from a save
            // string.
            out("START true " + !loadedGame);
        }
        newGameRequestInProgress = false;
        // The first pulse fires after one second, then every second.
        pulseTimer.schedule(new MyPulseTask(), 1000, 1000);
    }

    /**
     * The messages are chosen only from player1Color, while each thread's own color comes from its
     * own field.
     */
    private void sendColorsOut() {
        if (player1Color) {
            outToSelf("SET_COLOR 1", player1.getID());
            outToSelf("MESSAGE You are black.", player1.getID());
            outToSelf("SET_COLOR 0", player2.getID());
            outToSelf("MESSAGE You are white.", player2.getID());
        } else {
            outToSelf("SET_COLOR 0", player1.getID());
            outToSelf("MESSAGE You are white.", player1.getID());
            outToSelf("SET_COLOR 1", player2.getID());
            outToSelf("MESSAGE You are black.", player2.getID());
        }
        player1.setColor(player1Color);
        player2.setColor(player2Color);
    }

    private boolean isRequest() {
        return newGameRequestInProgress || jumpInProgress;
    }

    /**
     * The sender must be one of the two players, or a spectator while both players allow spectator
     * comments. After that, only the message format is checked.
     */
    private boolean isValid(String s, int id) {
        boolean goodUser = id == player1.getID() || id == player2.getID();
        if (!goodUser && player2allowSpectatorComments && player1allowSpectatorComments) {
            for (PlayerThread sp : spectators) {
                if (id == sp.getID()) {
                    goodUser = true;
                    break;
                }
            }
        }
        if (!goodUser) {
            return false;
        }

        // Expects "MOVE a b" with a single digit at index 5 and a number from index 7, both in
        // 0..8. For example, "MOVE 3 7" passes, while "MOVE 10 2" fails because substring(7) is "
        // 2". While a request is pending, a MOVE matches no branch and is reported invalid.
        if (s.startsWith("MOVE") && !isRequest()) {
            try {
                int a = Integer.parseInt(s.substring(5, 6));
                if (a < 0 || a > 8) {
                    return false;
                }
            } catch (NumberFormatException ex) {
                return false;
            }
            try {
                int b = Integer.parseInt(s.substring(7));
                return b >= 0 && b <= 8;
            } catch (NumberFormatException ex) {
                return false;
            }
        } else if (s.startsWith("CONFIRM") && isRequest()) {
            return true;
        } else if (s.startsWith("DENY") && isRequest()) {
            return true;
        } else if (s.startsWith("QUIT")) {
            return true;
        } else if (s.startsWith("LOAD")) {
            return true;
        } else if (s.startsWith("READY")) {
            return true;
        } else if (s.startsWith("NEWGAME")) {
            return true;
        } else if (s.startsWith("COLOR_ANSWER")) {
            try {
                Integer.parseInt(s.substring(13));
                return true;
            } catch (Exception ex) {
                return false;
            }
        } else if (s.startsWith("DROP_JOIN")) {
            return s.split(" ").length > 1;
        } else if (s.startsWith("SETPROP")) {
            String[] split = s.split(" ");
            return split.length == 5;
        } else if (s.startsWith("ALLOW_SPECTATOR_COMMENTS")) {
            String[] split = s.split(" ");
            return split.length == 2 && (split[1].equalsIgnoreCase("true") || split[1].equalsIgnoreCase("false"));
        } else {
            return s.startsWith("EXIT_GAME") || s.startsWith("GAME_ENDED") || s.startsWith("JUMP_QUERY") || s.startsWith("COMMENT") || s.startsWith("LOCK_COMMENT") || s.startsWith("SPECTATE") || s.startsWith("REQUEST_SYNC");
        }
    }

    /**
     * Only the two players match; spectator IDs never do.
     */
    boolean hasID(int i) {
        return player1.getID() == i || player2.getID() == i;
    }

    void processIn(String in, int id) {
        if (isValid(in, id)) {
            // A move needs the sender's color to be on turn, no winner yet, and no lock or pending
            // request. The torus check uses wrapped coordinates, while addPiece receives the raw
            // ones.
            if (in.startsWith("MOVE") && currentBoard.getTurn() == Server.getPlayerColor(id) && currentBoard.getWin() == 0 && isFree()) {
                String[] split = in.split(" ");
                int x = Integer.parseInt(split[1]);
                int y = Integer.parseInt(split[2]);
                Pair<Boolean, String> checkResult = currentBoard.check(currentBoard.getTurn(), mod(x), mod(y));
                // A true key means the move is refused, and its value is the message sent back to
                // the mover.
                if (!checkResult.getKey()) {
                    // addPiece returns the board after the move, and currentBoard moves on to it.
                    currentBoard = currentBoard.addPiece(currentBoard.getTurn(), x, y, false);
                    sendBoard(1);
                    if (currentBoard.getWin() != 0) {
                        // Wins and losses are counted only for gameType above 1, and only for the
                        // first win of this Game.
                        if (gameType > 1 && firstWin == 0) {
                            if ((currentBoard.getWin() > 0) == player1Color) {
                                player1.addWin();
                                player2.addLoss();
                            } else {
                                player1.addLoss();
                                player2.addWin();
                            }
                            firstWin = currentBoard.getWin();
                        }
                        out("WIN " + (((currentBoard.getWin() > 0) == player1Color) ? player1.getUsername() : player2.getUsername()) + " " + firstWin);
                    }
                } else {
                    outToSelf("MESSAGE " + checkResult.getValue(), id);
                }
            } else if (in.startsWith("MOVE") && currentBoard.getTurn() != Server.getPlayerColor(id) && isFree()) {
                outToSelf("MESSAGE It is not your turn!", id);
            } else if (in.startsWith("MOVE")) {
                if (commentLocks.size() != 0) {
                    outToSelf("MESSAGE Other players are commenting, please wait.", id);
                } else if (newGameRequestInProgress) {
                    outToSelf("MESSAGE New game request in progress", id);
                } else if (colorsInProgress) {
                    outToSelf("MESSAGE Color choosing is in progress", id);
                } else if (jumpInProgress) {
                    outToSelf("MESSAGE There is an undo request in progress, please wait.", id);
                } else {
                    Server.display("MOVE FAILED FOR UNKNOWN REASON");
                }
            } else if (in.startsWith("QUIT")) { //terminates game and returns the other player to ONLINE
                if (id == player1.getID()) {
                    if (gameType > 1 && firstWin == 0) {
                        player1.addLoss();
                        player2.addWin();
                    }
                    player2.output("OPPONENT_QUIT");
                    Server.move(player2, PlayerStatus.ONLINE);
                } else {
                    if (gameType > 1 && firstWin == 0) {
                        player2.addLoss();
                        player1.addWin();
                    }
                    player1.output("OPPONENT_QUIT");
                    Server.move(player1, PlayerStatus.ONLINE);
                }
                Server.removePlayer(id);
                Server.endGame(this, false);
            } else if (in.startsWith("EXIT_GAME")) {
                if (id == player1.getID()) {
                    if (gameType > 1 && firstWin == 0) {
                        player1.addLoss();
                        player2.addWin();
                    }
                    player2.output("OPPONENT_QUIT");
                    outToSpectators("OPPONENT_QUIT " + player1.getColor());
                } else if (id == player2.getID()) {
                    if (gameType > 1 && firstWin == 0) {
                        player2.addLoss();
                        player1.addWin();
                    }
                    player1.output("OPPONENT_QUIT");
                    outToSpectators("OPPONENT_QUIT " + player2.getColor());
                }
                stop(false);
            } else if (in.startsWith("CONFIRM")) {
                if (newGameRequestInProgress) {
                    newGame(0, "");
                } else if (jumpInProgress) {
                    jumpInProgress = false;
                    currentBoard = TorusUtils.traverseToGCoords(currentBoard, jx, jy);
                    sendBoard(2);
                }
            } else if (in.startsWith("DENY")) {
                if (newGameRequestInProgress) {
                    newGameRequestInProgress = false;
                    out(in, id);
                } else if (jumpInProgress) {
                    jumpInProgress = false;
                    out("DENY", id);
                    out("MESSAGE Request denied.", id);
                }
            } else if (in.startsWith("NEWGAME")) {
                out(in, id);
                newGameRequestInProgress = true;
            } else if (in.startsWith("COLOR_ANSWER") && colorsInProgress) {
                if (id == player1.getID()) {
                    p1c = Integer.parseInt(in.substring(13));
                } else if (id == player2.getID()) {
                    p2c = Integer.parseInt(in.substring(13));
                }
                // Passing !loadedGame clears the board on the clients only when the game was not
                // loaded from a save.
                setColors(!loadedGame);
            } else if (in.startsWith("JUMP_QUERY")) {
                jumpInProgress = true;
                jx = Integer.parseInt(in.split(" ")[1]);
                jy = Integer.parseInt(in.split(" ")[2]);
                out(in, id);
            } else if (in.startsWith("LOCK_COMMENT")) {
                // Players may always lock, and spectators only with both permissions. An ID is
                // never added twice, so one COMMENT releases it.
                if ((id == player1.getID() || id == player2.getID() || (player1allowSpectatorComments && player2allowSpectatorComments)) && !commentLocks.contains(id)) {
                    commentLocks.add(id);
                }
            } else if (in.startsWith("ALLOW_SPECTATOR_COMMENTS")) {
                if (id == player1.getID()) {
                    player1allowSpectatorComments = Boolean.parseBoolean(in.split(" ")[1]);
                }
                if (id == player2.getID()) {
                    player2allowSpectatorComments = Boolean.parseBoolean(in.split(" ")[1]);
                }
                // When permission is revoked, spectator locks are dropped so they cannot keep
                // blocking moves and broadcasts.
                if (!player2allowSpectatorComments || !player1allowSpectatorComments) {
                    for (PlayerThread s : spectators) {
                        commentLocks.remove(Integer.valueOf(s.getID()));
                    }
                }
            } else if (in.startsWith("COMMENT")) {
                commentLocks.remove(Integer.valueOf(id));
                String username = "";
                if (id == player1.getID()) {
                    username = player1.getUsername();
                }
                if (id == player2.getID()) {
                    username = player2.getUsername();
                }
                // A spectator without both permissions is ignored silently.
                for (PlayerThread s : spectators) {
                    if (id == s.getID()) {
                        if (player2allowSpectatorComments && player1allowSpectatorComments) {
                            username = s.getUsername();
                            break;
                        } else {
                            return;
                        }
                    }
                }
                if (username.equals("")) {
                    Server.display("ERROR FINDING USERNAME WHEN COMMENTING");
                    return;
                }
                String[] preSplit = in.split(" ");
                int gx = Integer.parseInt(preSplit[1]);
                int gy = Integer.parseInt(preSplit[2]);
                // The target node is found from the current board by grid coordinates, so any node
                // in the tree can be commented.
                Board b = TorusUtils.traverseToGCoords(currentBoard, gx, gy);
                if (b == null) {
                    Server.display("ERROR FINDING BOARD BY G-COORDS WHEN COMMENTING");
                    return;
                }
                String newComment = "";
                if (preSplit.length > 3) {
                    // Takes the text after the three leading tokens and their spaces, and turns
                    // each tab into a new line prefixed with the user. For example, alice sending
                    // "COMMENT 3 4 hi\tthere" gets "hi\nalice:there", which the next step turns
                    // into "\nalice:hi\nalice:there".
                    newComment = in.substring((preSplit[0].length() + preSplit[1].length() + preSplit[2].length() + 3)).replace("\t", "\n" + username + ":");
                }
                // A comment of only whitespace deletes the user's existing block.
                boolean blankComment = newComment.strip().equals("");
                if (!newComment.startsWith("\n")) {
                    newComment = "\n" + username + ":" + newComment;
                }
                // The leading newline lets a block on the very first line match "\n" + username +
                // ":".
                String oldComment = b.hasProp("C") ? "\n" + b.getProp("C").get(1) : "";
                String finalComment;
                // The user's existing lines are dropped, and the new block goes where the old one
                // ended. For example, "bob:x\nalice:y\ncarol:z" edited by alice to "w" becomes
                // "bob:x\nalice:w\ncarol:z" after the final strip.
                if (oldComment.contains("\n" + username + ":")) {
                    String[] split = oldComment.split("\n");
                    StringBuilder builder = new StringBuilder();
                    boolean foundBlock = false;
                    for (String s : split) {
                        if (s.startsWith(username + ":")) {
                            foundBlock = true;
                        } else {
                            if (foundBlock) {
                                if (!blankComment) {
                                    builder.append(newComment);
                                }
                                foundBlock = false;
                            }
                            builder.append("\n").append(s);
                        }
                    }
                    if (foundBlock && !blankComment) {
                        builder.append(newComment);
                    }
                    finalComment = builder.toString();
                } else if (!blankComment) {
                    if (id == player1.getID()) {
                        finalComment = newComment + oldComment;
                    } else if (id == player2.getID()) {
                        String p1u = player1.getUsername();
                        if (oldComment.contains("\n" + p1u + ":")) {
                            String[] split = oldComment.split("\n");
                            StringBuilder builder = new StringBuilder();
                            boolean foundBlock = false;
                            // Unlike the loop above, player one's lines are kept, and the new
                            // block is inserted after the last of them.
                            for (String s : split) {
                                if (s.startsWith(p1u + ":")) {
                                    foundBlock = true;
                                } else {
                                    if (foundBlock) {
                                        builder.append(newComment);
                                        foundBlock = false;
                                    }
                                }
                                builder.append("\n").append(s);
                            }
                            if (foundBlock) {
                                builder.append(newComment);
                            }
                            finalComment = builder.toString();
                        } else {
                            finalComment = newComment + oldComment;
                        }
                    } else {
                        finalComment = oldComment + newComment;
                    }
                } else {
                    finalComment = oldComment;
                }
                // The comment is stored stripped, and an empty result removes the C property
                // entirely.
                if (!finalComment.strip().equals("")) {
                    b.setProp("C", finalComment.strip());
                } else {
                    b.clearProp("C");
                }
                // Sent only if no other user still holds a comment lock.
                sendBoard(0);
            } else if (in.startsWith("SETPROP")) {
                String[] split = in.split(" ");
                TorusUtils.setProp(currentBoard, split[1], split[2], split[3], split[4]);
                sendBoard(0);
            } else if (in.startsWith("SPECTATE")) {
                outToSelf("UNSPECTATE", id);
            } else if (in.startsWith("REQUEST_SYNC")) {
                // Replies with the whole tree at force 2, the same form a new spectator receives.
                outToSelf("LOAD 2 " + getSGF(), id);
            }
        } else {
            Server.display("Invalid" + id + ": " + in);
        }
    }

    /**
     * Broadcasts to both players and all spectators. Each send failure is caught separately so one
     * broken connection does not stop the rest.
     */
    private void out(String s, boolean quiet) {
        try {
            player1.output(s, quiet);
        } catch (Exception ex) {
            Server.display("Error sending to " + player1.getUsername() + ".\n");
        }
        try {
            player2.output(s, quiet);
        } catch (Exception ex) {
            Server.display("Error sending to " + player2.getUsername() + ".\n");
        }
        outToSpectators(s, quiet);
    }

    private void out(String s) {
        out(s, false);
    }

    /**
     * Sends to the opponent of from. Any ID other than player one's is treated as player two's
     * side, so the message goes to player one.
     */
    private void out(String s, int from) {
        if (from == player1.getID()) {
            try {
                player2.output(s);
            } catch (Exception ex) {
                Server.display("Error sending to player " + player2.getID() + ".\n");
            }
        } else {
            try {
                player1.output(s);
            } catch (Exception ex) {
                Server.display("Error sending to player " + player1.getID() + ".\n");
            }
        }
    }

    /**
     * Sends to player two only when from is player two's ID; any other ID reaches player one.
     */
    private void outToSelf(String s, int from) {
        if (from == player2.getID()) {
            try {
                player2.output(s);
            } catch (Exception ex) {
                Server.display("Error sending to player " + player2.getID() + ".\n");
            }
        } else {
            try {
                player1.output(s);
            } catch (Exception ex) {
                Server.display("Error sending to player " + player1.getID() + ".\n");
            }
        }
    }

    private void outToSpectators(String s, boolean quiet) {
        for (PlayerThread p : spectators) {
            try {
                p.output(s, quiet);
            } catch (Exception ex) {
                Server.display("Error sending to " + p.getUsername() + ".\n");
            }
        }
    }

    private void outToSpectators(String s) {
        outToSpectators(s, false);
    }

    /**
     * The values used are 2 after a new game or jump, 1 after a move, and 0 for comment or
     * property edits.
     */
    private void sendBoard(int force) {
        // Force is supplied to the client; nothing is sent while comments are locked.
        if (commentLocks.size() == 0) {
            out("LOAD " + force + " " + getSGF());
        }
    }

    /**
     * Rewrites the root's header on every call: format, app name and size; the date only if it is
     * missing, so the first save date is kept; the result only once a win is recorded; and the
     * players by current color. The whole tree is saved with the current node's ID, and newlines
     * become tabs so it fits on one protocol line.
     */
    private String getSGF() {
        Board b = currentBoard;
        while (b.getParent() != null) {
            b = b.getParent();
        }
        b.setProp("FF", "4");
        b.setProp("AP", "Torus" + TorusUtils.VERSION);
        b.setProp("SZ", "" + size);
        if (!b.hasProp("DT")) {
            b.setProp("DT", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        switch (firstWin) {
            case -1:
                b.setProp("RE", "W+");
                break;
            case 1:
                b.setProp("RE", "B+");
                break;
        }
        b.setProp("PB", player1Color ? player1.getUsername() : player2.getUsername());
        b.setProp("PW", player1Color ? player2.getUsername() : player1.getUsername());
        return b.saveString(currentBoard.getID()).replace('\n', '\t');
    }

    int getID() {
        return gameID;
    }

    void stop(boolean isCrash) {
        //move both players back to ONLINE before ending the game
        Server.move(player1, PlayerStatus.ONLINE);
        Server.move(player2, PlayerStatus.ONLINE);
        // Cancelling the pulse stops the timer thread from broadcasting after the game has ended.
        pulseTimer.cancel();
        Server.endGame(this, isCrash);
    }

    /**
     * Matches by username, not by ID.
     */
    public boolean hasPlayer(String n) {
        return player1.getUsername().equals(n) || player2.getUsername().equals(n);
    }

    public boolean hasSpectator(int id) {
        for (PlayerThread s : spectators) {
            if (s.getID() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The snapshot is sent before the spectator joins the list, so it arrives ahead of any later
     * broadcast.
     */
    public void addSpectator(PlayerThread s) {
        s.output("LOAD 2 " + getSGF());
        spectators.add(s);
    }

    /**
     * Removes only the first spectator with that username.
     */
    public void removeSpectator(String n) {
        PlayerThread toRemove = null;
        for (PlayerThread p : spectators) {
            if (p.getUsername().equals(n)) {
                toRemove = p;
                break;
            }
        }
        if (toRemove != null) {
            spectators.remove(toRemove);
        } else {
            Server.display("Could not find spectator " + n);
        }
    }

    private boolean isFree() {
        return commentLocks.size() == 0 && !newGameRequestInProgress && !colorsInProgress && !jumpInProgress;
    }

    /**
     * Wraps a coordinate by the board size through TorusUtils.mod for the torus check.
     */
    private int mod(int n) {
        return TorusUtils.mod(n, size);
    }

    @Override
    public String toString() {
        // Lists the black player first; each name is followed by that player's wins and losses,
        // with a trailing space.
        if (player1Color) {
            return player1.getUsername() + " " + player1.getWins() + " " + player1.getLosses() + " " + player2.getUsername() + " " + player2.getWins() + " " + player2.getLosses() + " ";
        } else {
            return player2.getUsername() + " " + player2.getWins() + " " + player2.getLosses() + " " + player1.getUsername() + " " + player1.getWins() + " " + player1.getLosses() + " ";
        }
    }

    /**
     * Every second, quietly rebroadcasts the board at force 0, skipped while comment locks or
     * pending requests exist.
     */
    class MyPulseTask extends TimerTask {

        @Override
        public void run() {
            synchronized (Server.class) { //the players' threads change the game under the same lock
                if (isFree()) {
                    out("LOAD 0 " + getSGF(), true);
                }
            }
        }
    }
}
