/*
 * Runs a text-protocol game server. A single accept loop takes TCP connections and gives each one
 * a PlayerThread, which reads lines and passes each to the synchronized dispatcher processIn. That
 * dispatcher either forwards the line to the Game holding the sender or handles lobby, login and
 * join commands itself. Shared static lists track every player's group (lobby, waiting, in game,
 * offline), the active games and the bans, and pushLobby broadcasts their state after each change.
 * Accounts live one per line in a user file that is rewritten on each save, and bans live in a ban
 * file. Output goes to a Swing window or stdout, plus an optional daily log.
 */
package alvirel.toruslw;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;

public class Server {
    /**
     * Set only by shutDown(); the accept loop and every PlayerThread loop test it before each step
     * so they stop.
     */
    private static boolean shutDown;
    /**
     * Working directory, used as the base for the user, ban, log and icon files.
     */
    private static String thisPath;
    private static ArrayList<Game> games;
    /**
     * Starts at 0 and is incremented after each game is built, so game ids run 0, 1, 2 and so on.
     */
    private static int gameIDTicker;
    /**
     * Every live connection, including ones that have not logged in yet (username null); getPlayer
     * searches only this list, so a thread must be here for its messages to be handled.
     */
    private static ArrayList<PlayerThread> online;
    /**
     * Account records with no live connection, loaded from the user file or copied from a player
     * being removed; LOGIN and SALT_QUERY look up accounts here.
     */
    private static ArrayList<PlayerThread> offline;
    /**
     * Every known account; removePlayer swaps a departing thread for its offline copy so the list
     * keeps one object per account.
     */
    private static ArrayList<PlayerThread> allPlayers;
    /**
     * Shared by preloaded records and new connections, so with n stored accounts the first
     * connection gets id n+1.
     */
    private static int playerIDTicker = 1;
    private static ServerSocket listener;
    /**
     * Banned IPs are kept in InetAddress.toString() form, the same form getIP returns and the
     * accept loop compares against.
     */
    private static ArrayList<String> bannedPlayers, bannedIPs;
    /**
     * Mutually exclusive groups that move() keeps each player in at most one of; they feed the
     * PUSH_LOBBY broadcast.
     */
    private static ArrayList<PlayerThread> inLobby, waiting, inGame;
    private static JTextArea text;
    /**
     * Set true when buildGUI throws; display then prints to stdout and text stays null.
     */
    private static boolean isHeadless = false;
    private static PrintWriter log;
    private static boolean saveLogs = true;

    public static void main(String[] args) {
        // Collections are created before the GUI, because its command field can call doCommand,
        // which reads them, as soon as the window shows.
        bannedPlayers = new ArrayList<>();
        bannedIPs = new ArrayList<>();

        thisPath = System.getProperty("user.dir");

        games = new ArrayList<>();
        online = new ArrayList<>();
        inLobby = new ArrayList<>();
        waiting = new ArrayList<>();
        inGame = new ArrayList<>();
        offline = new ArrayList<>();
        allPlayers = new ArrayList<>();

        //this will build the GUI if this environment handles graphics
        try {
            // Without a display, creating the JFrame throws HeadlessException, which the catch
            // turns into console mode.
            buildGUI();
        } catch (Exception ex) {
            isHeadless = true;
        }

        int port = TorusUtils.DEFAULT_PORT;
        try {
            //if you specify a port you can play the game on any arbitrary port
            //that being said it saves time not to have to specify it
            if(args.length > 0) {
                // E.g. args "5000 f" give port 5000 with logging off, and "-1" falls back to the
                // default port. A non-number throws here, so the args are echoed, the port stays
                // default and the second argument is never checked, leaving logs on.
                port = Integer.parseInt(args[0]);
                if(port <= 0)
                    port = TorusUtils.DEFAULT_PORT;
            }

            if(args.length > 1) {
                if(args[1].equals("0") ||
                args[1].equalsIgnoreCase("false") ||
                args[1].equalsIgnoreCase("f")) {
                    saveLogs = false;
                }
            }

        } catch (Exception ex) {
            for(String s : args)
                System.out.println(s);
        }

        if(saveLogs) {
            try {
                //this is going to log everything
                //as much as possible
                log = new PrintWriter(new BufferedWriter(new FileWriter(thisPath + "/log_" + LocalDate.now(), true)));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        display("Torus Lightweight Server version " + TorusUtils.VERSION);

        BufferedReader load = null;
        try {
            File userFile = new File(thisPath, "TorusServerUserData.txt");
            if(userFile.exists()) {
                load = new BufferedReader(new FileReader(userFile));
                // Each line is "username hash salt wins losses"; a malformed line throws inside
                // the constructor before the id is used, so it is skipped without consuming an id.
                while(load.ready()) {
                    try {
                        PlayerThread n = new PlayerThread(playerIDTicker, load.readLine());
                        offline.add(n);
                        allPlayers.add(n);
                        playerIDTicker++;
                    } catch (Exception ex) {
                        display("Error preloading player.");
                        ex.printStackTrace();
                    }
                }
                // The same variable is reused for the ban file; if no ban file exists, the finally
                // closes this already-closed reader again, which BufferedReader allows.
                load.close();
            }
            else
                display("User file does not exist.");

            File banFile = new File(thisPath, "TorusServerBanData.txt");
            if(banFile.exists()) {
                load = new BufferedReader(new FileReader(banFile));
                while(load.ready()) {
                    try {
                        // Ban lines are "username" or "username ip"; the IP is added only when
                        // present.
                        String[] split = load.readLine().split(" ");
                        bannedPlayers.add(split[0]);
                        if(split.length > 1)
                            bannedIPs.add(split[1]);
                    } catch (Exception ex) {
                        display("Error loading bans.");
                        ex.printStackTrace();
                    }
                }
            }
            else
                display("Ban file does not exist.");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if(load != null)
                    load.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            // If the port cannot be bound, control jumps to the outer catch, which shuts the
            // server down.
            listener = new ServerSocket(port);
            display("Torus server is running on port " + port + ".");
            while(!shutDown) {
                PlayerThread newPlayer = null;
                try {
                    // Blocks until a client connects; once shutDown closes the listener this
                    // throws, and the catch ignores it because shutDown is already true.
                    Socket newPlayerSocket = listener.accept();

                    if(bannedIPs.contains(newPlayerSocket.getInetAddress().toString())) {
                        display("Banned IP " + newPlayerSocket.getInetAddress().toString() + " attempted to connect.");
                        PrintWriter output = new PrintWriter(newPlayerSocket.getOutputStream(), true);
                        output.println("BANNED");
                        output.close();
                        newPlayerSocket.close();
                    } else {
                        display("Found a new player! ID: " + playerIDTicker);
                        BufferedReader input = new BufferedReader(new InputStreamReader(newPlayerSocket.getInputStream()));
                        PrintWriter output = new PrintWriter(newPlayerSocket.getOutputStream(), true);
                        // The new connection has no account yet; it gets one through NEWPLAYER or
                        // by being swapped for an offline record on LOGIN.
                        newPlayer = new PlayerThread(playerIDTicker, input, output, newPlayerSocket);
                        playerIDTicker++;
                        // The thread starts reading at once, but the client only speaks after
                        // LOGIN_QUERY, which is sent after the add below, so its first message
                        // finds it in online.
                        newPlayer.start();
                        synchronized(Server.class) {
                            online.add(newPlayer);
                        }
                        newPlayer.output("LOGIN_QUERY " + TorusUtils.VERSION);
                    }
                } catch (Exception ex) {
                    if(!shutDown) {
                        display("Error adding a player.");

                        //in case the exception was thrown after the player was added
                        try {
                            synchronized(Server.class) {
                                // newPlayer is still null if the failure came before construction;
                                // ArrayList.remove(null) then just returns false.
                                online.remove(newPlayer);
                            }
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            display(ex.getClass() + " exception caught.");
            shutDown();
        }
    }

    private static void buildGUI() {
        JFrame frame = new JFrame("Torus Lightweight Server v" + TorusUtils.VERSION);
        frame.setIconImage(new ImageIcon(thisPath + "/server_icon.png").getImage());
        frame.getContentPane().setLayout(new BorderLayout());
        JTextField cmd = new JTextField();
        // Enter runs the typed console command on the Swing event thread; doCommand locks
        // Server.class, the same lock as processIn, so commands never interleave with player
        // messages.
        cmd.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {}
            public void keyPressed(KeyEvent e) {}

            @Override
            public void keyReleased(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    doCommand(cmd.getText());
                    cmd.setText("");
                }
            }
        });
        frame.getContentPane().add(cmd, BorderLayout.SOUTH);
        text = new JTextArea();
        text.setEditable(false);
        DefaultCaret caret = (DefaultCaret)text.getCaret();
        // ALWAYS_UPDATE keeps the view scrolled to the newest line even when text is appended from
        // player threads.
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JScrollPane scrollPane = new JScrollPane(text);
        frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                // shutDown ends with System.exit, so the process ends here rather than through
                // EXIT_ON_CLOSE.
                shutDown();
            }
        });
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(600, 200);
        frame.setVisible(true);
    }

    private static void caret() {
        // text is null in console mode, hence the guard.
        if(!isHeadless)
            text.setCaretPosition(text.getDocument().getLength());
    }

    private static void shutDown() {
        shutDown = true;
        display("Begin server shutdown.");
        // Iterates a copy because closing sockets makes player threads call removePlayer, which
        // edits online at the same time.
        ArrayList<PlayerThread> playersCopy = (ArrayList<PlayerThread>)online.clone();
        for(PlayerThread p : playersCopy) {
            try {
                p.output("QUIT");
                display(p.getID() + " informed of shutdown.");
            } catch (Exception ex) {
                display("Error informing " + p.getID());
            }

            try {
                // Closing the socket makes that player's blocked readLine throw, ending its thread
                // through run()'s catch.
                p.closeSocket();
                display(p.getID() + " socket closed.n");
            } catch (Exception ex) {
                display("Error closing socket on " + p.getID());
            }
        }
        try {
            listener.close();
            display("New player listener closed.");
        } catch(Exception ex) {
            display("Error closing listener.");
        }
        display("Server shut down. Please close the window.");

        if(saveLogs) {
            try {
                // log is null when the log file failed to open; that NullPointerException is
                // caught here.
                log.close();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        System.exit(0);
    }

    private static void pushLobby() {
        // Format is "PUSH_LOBBY L W G ", then L "name wins losses" groups, W "name wins losses
        // mode" groups, then each game's toString. E.g. one lobby player p1 with 3 wins and 1 loss
        // and nothing else gives "PUSH_LOBBY 1 0 0 p1 3 1 ".
        StringBuilder s = new StringBuilder("PUSH_LOBBY ");
        s.append(inLobby.size()).append(" ").append(waiting.size()).append(" ").append(games.size()).append(" ");
        for(PlayerThread p : inLobby)
            s.append(p.getUsername()).append(" ").append(p.getWins()).append(" ").append(p.getLosses()).append(" ");
        for(PlayerThread p : waiting)
            s.append(p.getUsername()).append(" ").append(p.getWins()).append(" ").append(p.getLosses()).append(" ").append(p.getMode()).append(" ");
        for(Game g : games)
            s.append(g.toString());
        // Goes to every connection in online, including ones that have not logged in.
        for(PlayerThread p : online)
            p.output(s.toString());
    }

    //this is because the server has 4 "groups" that people will be in it could be changed but the server can't
    //be running with people not contained in one of the "groups"
    static void move(PlayerThread p, PlayerStatus destination) {
        // Clearing all four groups first keeps the player in at most one. A destination not listed
        // in the switch (e.g. offline) leaves the player in none of them; online itself is not
        // touched here.
        inLobby.remove(p);
        waiting.remove(p);
        inGame.remove(p);
        offline.remove(p);

        switch(destination) {
            case ONLINE:
                inLobby.add(p);
                break;
            case WAITING:
                waiting.add(p);
                break;
            case INGAME:
                inGame.add(p);
                break;
            default:
                break;
        }

        try {
            pushLobby();
        } catch (Exception ex) {
            display("Error pushing lobby");
        }
    }

    /**
     * Puts both players in inGame with p directly before q: e.g. [x] becomes [x, q] after the add,
     * then p is inserted at q's index 1, giving [x, p, q].
     */
    private static void moveToGame(PlayerThread p, PlayerThread q) {
        inLobby.remove(p);
        waiting.remove(p);
        inGame.remove(p);
        offline.remove(p);

        inLobby.remove(q);
        waiting.remove(q);
        offline.remove(q);
        inGame.remove(q);
        inGame.add(q);
        inGame.add(inGame.indexOf(q), p);

        try {
            pushLobby();
        } catch (Exception ex) {
            display("Error pushing lobby");
        }
    }

    /**
     * Called from the accept loop, player threads and the event thread; each line is flushed to
     * the log at once, so the log is complete up to the last call.
     */
    static void display(String d) {
        if(isHeadless) {
            System.out.println(d);
        } else {
            text.append(d);
            text.append("\n");
            caret();
        }
        if(saveLogs && log != null) {
            log.print(d + "\n");
            log.flush();
        }
    }

    static void endGame(Game g, boolean isCrash) {
        display("GAME ENDED: " + g.getID());
        // The crash notice reaches only this game's players who are already in inLobby; players
        // are not moved here, and the game is just dropped and the lobby rebroadcast.
        if(isCrash)
            for(PlayerThread p : inLobby)
                if(g.hasID(p.getID()))
                    p.output("MESSAGE An error has occurred, likely a connection drop for the other player. Ending game...");
        games.remove(g);
        pushLobby();
    }

    //################### BASIC USER MANAGEMENT ######################//
    private static void saveUserData(PlayerThread p) {
        // Reads the whole user file into memory, then rewrites it with the line whose first token
        // equals the username replaced by getData(), or with that line appended if none matches.
        // E.g. lines "a ..." and "b ...", saving b, gives "a ..." then the new b line.
        PrintWriter fileOut = null;
        BufferedReader fileIn = null;

        try {
            ArrayList<String> raw = new ArrayList<>();

            if(new File(thisPath, "TorusServerUserData.txt").exists()) {
                fileIn = new BufferedReader(new FileReader(new File(thisPath, "TorusServerUserData.txt")));
                while(fileIn.ready())
                    raw.add(fileIn.readLine());
            }
            else
                display("New file created.");

            int writeLine = -1;
            String toWrite = p.getUsername();

            for(int a = 0; a < raw.size(); a++)
                if(raw.get(a).split(" ")[0].equals(toWrite)) {
                    writeLine = a;
                    break;
                }

            // FileOutputStream truncates the file, so the read above must finish first; a failure
            // while reading leaves the file unchanged because this line is never reached.
            fileOut = new PrintWriter(new FileOutputStream(new File(thisPath, "TorusServerUserData.txt")));

            if(writeLine != -1) {//found the target to modify, so write the data to that line in the file
                for(int i = 0; i < writeLine; i++)
                    fileOut.println(raw.get(i));
                fileOut.println(p.getData());
                for(int i = writeLine + 1; i < raw.size(); i++)
                    fileOut.println(raw.get(i));
            }
            else {//new player, just append to the end of the file
                for(String s : raw) {
                    fileOut.println(s);
                }
                fileOut.println(p.getData());
            }
        } catch (Exception ex) {
            display("Something went wrong writing user data.");
        } finally {
            try {
                if(fileOut != null)
                    fileOut.close();
                if(fileIn != null)
                    fileIn.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    //################### END BASIC USER MANAGEMENT ##################//

    //########### - This handles in-game message input - #############//
    private static synchronized void processIn(String in, int id) throws NullPointerException {
        // readLine returns null at end of stream; the throw reaches run()'s catch, which removes
        // the player.
        if(in == null) {
            throw new NullPointerException("Connection ended.");
        }

        boolean processed = false;
        // Only connections in online are found; assert is checked only when the JVM runs with -ea.
        PlayerThread player = getPlayer(id);
        assert player != null;

        display(player.getUsername() + ": " + in);

        // && binds tighter than ||, so a line goes to the first game that contains the sender as a
        // player, or to a game where the sender spectates if it is a COMMENT, LOCK_COMMENT or
        // SETPROP; DROP_JOIN is never routed to a game.
        if(!in.startsWith("DROP_JOIN"))
            for(Game g : games) {
                //if the game contains this player, or a spectator sends a comment or property
                if(g.hasID(id) || (in.startsWith("COMMENT") || in.startsWith("LOCK_COMMENT") || in.startsWith("SETPROP")) && g.hasSpectator(id)) {
                    //have the game handle the input and move on
                    g.processIn(in, id);
                    processed = true;
                    break;
                }
            }

        //the whole big if-else chain here
        if(!processed) {
            // "MAKE_GAME mode [load tokens...]": for mode 1 the tokens after the mode are joined
            // back with single spaces, e.g. "MAKE_GAME 1 a b" stores "a b"; any other mode clears
            // the load string.
            if(in.startsWith("MAKE_GAME")) {
                String[] inSplit = in.split(" ");
                player.setMode(Integer.parseInt(inSplit[1]));
                if(player.getMode() == 1 && inSplit.length > 2) {
                    StringBuilder sgf = new StringBuilder();
                    String prefix = "";
                    for(int i = 2; i < inSplit.length; i++) {
                        sgf.append(prefix);
                        prefix = " ";
                        sgf.append(inSplit[i]);
                    }
                    player.setLoadString(sgf.toString());
                }
                else
                    player.setLoadString("");
                move(player, PlayerStatus.WAITING);
            } else if(in.startsWith("CANCEL_GAME")) {
                // move already broadcasts the lobby, so this second push sends the same state
                // again.
                move(player, PlayerStatus.ONLINE);
                try {
                    pushLobby();
                } catch (Exception ex) {
                    display("Error pushing lobby");
                }
            } else if(in.startsWith("CONFIRM_JOIN")) {
                // The named player is sought in inLobby and then in waiting; a match in waiting
                // replaces one found in the lobby.
                PlayerThread temp = null;

                for(PlayerThread p : inLobby) {
                    if(p.getUsername().equals(in.split(" ")[1])) {
                        temp = p;
                        break;
                    }
                }

                for(PlayerThread p : waiting) {
                    if(p.getUsername().equals(in.split(" ")[1])) {
                        temp = p;
                        break;
                    }
                }

                if(temp == null) {
                    player.output("MESSAGE That player is not available.");
                    display("Join failure.");
                } else {
                    player.deSpectate();
                    temp.deSpectate();
                    // The sender is the confirming host, so the new game uses the host's mode and
                    // load string and lists the host first.
                    games.add(new Game(gameIDTicker,
                            player,
                            temp,
                            player.getMode(),
                            player.getLoadString(),
                            9));

                    moveToGame(player, temp);
                    // Incremented only after the game is stored, so the stored game keeps the
                    // pre-increment id.
                    gameIDTicker++;
                    temp.output("CONFIRM_JOIN " + player.getUsername());
                }
            } else if (in.startsWith("DROP_JOIN")) {
                PlayerThread temp = null;
                for(PlayerThread p : waiting) {
                    if(p.getUsername().equals(in.split(" ")[1])) {
                        temp = p;
                        break;
                    }
                }

                if(temp != null) {
                    temp.output("DROP_JOIN " + player.getUsername());
                } else {
                    display("DROP_JOIN couldn't find a target.");
                }
            } else if(in.startsWith("JOIN")) {
                // The joiner asks a waiting host; the host then answers with CONFIRM_JOIN, which
                // starts the game, or DENY, which is passed back as DENY_JOIN.
                PlayerThread temp = null;
                for(PlayerThread p : waiting) {
                    if(p.getUsername().equals(in.split(" ")[1])) {
                        temp = p;
                        break;
                    }
                }

                if(temp == null) {
                    player.output("MESSAGE That player is not available.");
                    player.output("DENY");
                    display("Join failure.");
                } else {
                    player.output("MESSAGE Requesting to join " + temp.getUsername() + "...");
                    temp.output("JOIN_QUERY " + player.getUsername());
                }
            } else if(in.startsWith("SPECTATE")) {
                // Leaving the previous game first keeps the player a spectator of only one game;
                // the target is found by a player's username.
                player.deSpectate();

                boolean foundGame = false;

                for(Game g : games) {
                    if(g.hasPlayer(in.split(" ")[1])) {
                        foundGame = true;
                        player.watchedGameId = g.getID();
                        g.addSpectator(player);
                        break;
                    }
                }

                if(!foundGame) {
                    player.output("MESSAGE Could not find that game!");
                }
            } else if(in.startsWith("SALT_QUERY")) {
                if(in.split(" ").length > 1) {
                    boolean found = false;
                    String us = in.split(" ")[1];

                    // removePlayer halts this thread, and returning skips the rest so nothing more
                    // is sent on the connection.
                    if(bannedPlayers.contains(us)) {
                        player.output("BANNED");
                        removePlayer(player.id);
                        return;
                    }

                    for(PlayerThread p : offline) {
                        if(p.getUsername().equals(us)) {
                            player.output("SALT_QUERY " + p.getSalt());
                            found = true;
                            break;
                        }
                    }

                    if(!found)
                        player.output("SALT_QUERY " + TorusUtils.makeSalt());
                } else {
                    player.output("SALT_QUERY " + TorusUtils.makeSalt());
                }
            } else if(in.startsWith("NEWPLAYER")) {
                boolean exists = false;
                String username = in.split(" ")[1];

                if(bannedPlayers.contains(username)) {
                    player.output("BANNED");
                    removePlayer(player.id);
                    return;
                }

                if(!username.equals("")) {
                    for(PlayerThread p : allPlayers) {
                        if(username.equals(p.getUsername())) {
                            exists = true;
                            break;
                        }
                    }
                    if(!exists) {
                        // newPlayer writes the account to the user file before the thread joins
                        // allPlayers and the lobby.
                        player.newPlayer(in);
                        player.output("MESSAGE Profile created!");
                        allPlayers.add(player);
                        move(player, PlayerStatus.ONLINE);
                    } else {
                        player.output("DENYNEW");
                    }
                } else {
                    player.output("MESSAGE Please enter both a username and a password.");
					player.output("LOGIN_QUERY");
                }
            } else if(in.startsWith("DENYNEW")) {
                player.output("DENYNEW");
            } else if(in.startsWith("LOGIN")) {
                boolean found = false;
                String us = in.split(" ")[1];
                String pa = in.split(" ")[2];
                PlayerThread temp = null;

                if(bannedPlayers.contains(us)) {
                    player.output("BANNED");
                    removePlayer(player.id);
                    return;
                }

                for(PlayerThread p : offline) {
                    if(p.getUsername().equals(us) && p.getPasswordHash().equals(pa)) {
                        player.output("CONFIRM " + p.getUsername());
                        found = true;
                        temp = p;
                        break;
                    } else if(p.getUsername().equals(us)) {
                        player.output("DENY p");
                        found = true;
                        break;
                    }
                }
                for(PlayerThread p : online) {
                    if(p.getUsername() != null && p.getUsername().equals(us)) {
                        player.output("DENY l");
                        found = true;
                        break;
                    }
                }
                if(!found)
                    player.output("DENY u");
                // On success the stored record takes over this connection's streams and socket,
                // joins the lobby and online, and starts its own read loop; the anonymous thread
                // is then removed and halted, and since it checks halt before its next readLine,
                // only the new thread reads the socket.
                if(temp != null) { // temp is a dummy PlayerThread with the relevant user data.
                    //move the information to temp
                    temp.assignIO(player.getInput(), player.getOutput(), player.socket);
                    move(temp, PlayerStatus.ONLINE);
                    online.add(temp);
                    temp.start();
                    removePlayer(player.getID());
                }
            } else if(in.startsWith("DENY")) {
                PlayerThread temp = null;
                for(PlayerThread p : online) {
                    if(in.split(" ")[1].equals(p.getUsername()))
                        temp = p;
                }
                if(temp == null)
                    display("Could not find waiting player to deny.");
                else
                    temp.output("DENY_JOIN " + player.getUsername());
            } else if(in.equals("QUIT")) {
                removePlayer(id);
            } else if (in.startsWith("EXIT_GAME")) {
				player.deSpectate();
			}
        }
    }
    //########### - server console commands - ################//
    private static synchronized void doCommand(String c) {
        // The second token is the username for the commands that take one, or "" if the command
        // has none.
        String[] split = c.split(" ");
        String cmd = split[0];
        String username = "";
        if(split.length > 1)
            username = split[1];

        switch (cmd) {
            //remove ALL player data
            case "resetAllScores":
                display("Attempting to reset game records for all players...");
                for (PlayerThread p : allPlayers) {
                    // Each clearRecord rewrites the user file once, so the file is rewritten once
                    // per account.
                    p.clearRecord();
                }
                pushLobby();
                break;

            //remove individual player data
            case "resetPlayerScore":
                display("Attempting to reset game records for " + username + "...");
                for (PlayerThread p : allPlayers) {
                    if(p.getUsername().equals(username)) {
                        p.clearRecord();
                        pushLobby();
                        return;
                    }
                }
                break;

            case "message":
                // 8 is the length of "message ", e.g. "message hi all" sends "hi all"; Math.min
                // turns a bare "message" into an empty text instead of throwing.
                String message = c.substring(Math.min(8, c.length()));
                display("Sending a message to all players...");
                for(PlayerThread p : online) {
                    p.output("MESSAGE " + message);
                }
                break;

            case "pm":
                // Skips "pm", the username and two spaces: "pm bob hi" gives 3+3+1 = 7, leaving
                // "hi".
                message = c.substring(Math.min(3 + username.length() + 1, c.length()));
                display("Sending to " + username + " the message: \"" + message + "\"");
                for(PlayerThread p : online) {
                    if(username.equals(p.getUsername())) {
                        p.output("MESSAGE " + message);
                        display("Successfully pm'd " + username);
                        return;
                    }
                }
                break;
                
            case "help":
            case "?":
            case "h":
            case "HELP":
                display("" +
                        "resetAllScores\n" +
                        "resetPlayerScore [username]\n" +
                        "message [message to all players]\n" +
                        "pm [username] [message]\n" +
                        "kick [username]\n" +
                        "ban [username]\n" +
                        "ipBan [username]\n" +
                        "unBan [username]");
                break;

            //ban falls through to kick
            case "ban":
                display("Attempting to ban " + username + "...");
                bannedPlayers.add(username);
                try {
                    BufferedWriter writer = new BufferedWriter(new FileWriter("TorusServerBanData.txt", true));
                    writer.append(username).append("\n");
                    writer.close();
                } catch (IOException e) {
                    display(e.getMessage());
                }

                display("Successfully banned " + username);

            case "kick":
                display("Attempting to kick " + username + "...");
                // The break right after removePlayer matters because that call removes p from
                // online while this loop walks it.
                for(PlayerThread p : online) {
                    if(username.equals(p.getUsername())) {
                        if(cmd.equals("kick")) {
                            p.output("MESSAGE You have been kicked.");
                            p.output("QUIT");
                        } else {
                            p.output("BANNED");
                        }
                        p.halt();
                        removePlayer(p.getID());
                        display("Successfully kicked " + username);
                        break;
                    }
                }
                break;

            // The IP is written and banned only when the user is online now; otherwise the ban
            // file line holds just the username.
            case "ipBan":
                display("Attempting to ipBan " + username + "...");
                String pIP = "";
                bannedPlayers.add(username);
                display("Successfully banned " + username);
                try {
                    BufferedWriter writer = new BufferedWriter(new FileWriter("TorusServerBanData.txt", true));
                    writer.append(username);
                    for(PlayerThread p : online) {
                        if(username.equals(p.getUsername())) {
                            pIP = p.getIP();
                            writer.append(" ").append(pIP);
                            bannedIPs.add(pIP);
                            p.output("BANNED");
                            p.halt();
                            removePlayer(p.getID());
                            display("Successfully kicked " + username);
                            break;
                        }
                    }
                    writer.append("\n");
                    writer.close();
                } catch (IOException e) {
                    display(e.getMessage());
                }

                if(!pIP.equals(""))
                    display("Successfully banned IP " + pIP);
                break;

            // Drops the name from memory, then rebuilds the ban file from every other line, also
            // removing the IP stored on the named line from bannedIPs. If the ban file was
            // missing, the write below creates it empty.
            case "unBan":
                display("Attempting to unban " + username);

                bannedPlayers.remove(username);
                ArrayList<Pair<String, String>> bans = new ArrayList<>();

                File banFile = new File(thisPath, "TorusServerBanData.txt");

                BufferedReader reader;
                try {
                    if(banFile.exists()) {
                        reader = new BufferedReader(new FileReader(banFile));
                        while(reader.ready()) {
                            try {
                                String[] rSplit = reader.readLine().split(" ");
                                if(!rSplit[0].equals(username)) {
                                    String tempIP = "";
                                    if(rSplit.length > 1)
                                        tempIP = rSplit[1];
                                    bans.add(new Pair<>(rSplit[0], tempIP));
                                } else {
                                    if(rSplit.length > 1)
                                        bannedIPs.remove(rSplit[1]);
                                }
                            } catch (Exception ex) {
                                display("Something went wrong unbanning " + username + " while reading.");
                                ex.printStackTrace();
                            }
                        }
                        reader.close();
                    }
                    else
                        display("Ban file does not exist.");
                } catch (IOException ex) {
                    display("Something went wrong unbanning " + username + " while reading.");
                    ex.printStackTrace();
                }

                BufferedWriter writer;
                try {
                    writer = new BufferedWriter(new FileWriter(banFile));
                    for(Pair<String, String> p : bans) {
                        writer.append(p.first);
                        if(!p.second.equals("")) {
                            writer.append(" ").append(p.second);
                        }
                        writer.append("\n");
                    }
                    writer.close();

                } catch (IOException ex) {
                    display("Something went wrong unbanning " + username + " while writing.");
                    ex.printStackTrace();
                }
        }
    }
    //################### END COMMANDS ###############################//

    //################## PLAYERTHREAD CODE ###########################//

    private static PlayerThread getPlayer(int id) {
        // Linear search of online only; ids known only from offline records return null.
        for(PlayerThread p : online) {
            if(p.getID() == id)
                return p;
        }
        return null;
    }

    static boolean getPlayerColor(int id) {
        // Throws NullPointerException when the id has no online connection.
        return Objects.requireNonNull(getPlayer(id)).getColor();
    }

    /**
     * Runs when a connection ends, is kicked or has been replaced at login. Accounts with a
     * username leave a fresh offline copy, which also replaces the live object in allPlayers, so a
     * later LOGIN can start a new thread for the same account.
     */
    static synchronized void removePlayer(int id) {
        PlayerThread p = getPlayer(id);
        if(p == null) {
            return;
        }

        display("Removing " + p.getUsername());

        p.deSpectate();
        
        //duplicate a lightweight version to the offline players list, if it has an account
        if(p.getUsername() != null) {
            PlayerThread copy = p.duplicate();
            offline.add(copy);
            allPlayers.replaceAll(a -> a == p ? copy : a);
        }

        // Games are gathered first so the games list is not being iterated while stop runs.
        ArrayList<Game> toStop = new ArrayList<>();
        for(Game g : games)
            if(g.hasID(id))
                toStop.add(g);
        for(Game g : toStop)
            g.stop(true);

        inLobby.remove(p);
        waiting.remove(p);
        inGame.remove(p);
        online.remove(p);

        try {
            pushLobby();
        } catch (Exception ex) {
            display("Error pushing lobby");
        }
        // Halted last; the thread leaves its loop once the line it is handling returns.
        p.halt();
    }

    /**
     * One class serves two roles: a connection's reader thread, built with streams and no account,
     * and a stored account record, built from a user-file line with no streams. At LOGIN a record
     * receives a connection's streams through assignIO and is started.
     */
    static class PlayerThread extends Thread {
        private final int id;
        private BufferedReader input;
        private PrintWriter output;
        private Socket socket;
        /**
         * Set through setColor and read by other code through Server.getPlayerColor.
         */
        private boolean color;
        private boolean halt = false;

        int getID() {
            return id;
        }

        private String username;
        private String passwordHash;
        private String salt;
        private int wins, losses;
        private int gameMode;
        private String loadString;
        /**
         * Defaults to 0, which is also the first game's id, so deSpectate on a player who never
         * spectated still calls removeSpectator on game 0 if it exists.
         */
        private int watchedGameId;

        int getWins() {
            return wins;
        }

        int getLosses() {
            return losses;
        }

        /**
         * Each win or loss rewrites the user file and rebroadcasts the lobby so other clients see
         * the new record.
         */
        void addWin() {
            wins++;
            saveUserData(this);
            display("Added win for " + username);
            pushLobby();
        }

        void addLoss() {
            losses++;
            saveUserData(this);
            display("Added loss for " + username);
            pushLobby();
        }

        /**
         * Unlike addWin this sends no lobby push; the console commands push after calling it.
         */
        void clearRecord() {
            wins = 0;
            losses = 0;
            saveUserData(this);
            display("Cleared record for " + username);
        }

        PlayerThread(int id, BufferedReader input, PrintWriter output, Socket socket) {
            this.input = input;
            this.output = output;
            this.socket = socket;
            this.id = id;
            loadString = "";
        }

        /**
         * Parses "username hash salt wins losses"; missing fields throw
         * ArrayIndexOutOfBoundsException and non-numeric counts throw NumberFormatException.
         */
        PlayerThread(int id, String data) {
            String[] split = data.split(" ");
            this.id = id;
            username = split[0];
            passwordHash = split[1];
            salt = split[2];
            wins = Integer.parseInt(split[3]);
            losses = Integer.parseInt(split[4]);
            loadString = "";
        }

        void newPlayer(String in) {
            // Reads tokens 1 to 3 of the NEWPLAYER line, starts the record at 0-0 and saves it at
            // once.
            String[] split = in.split(" ");
            username = split[1];
            passwordHash = split[2];
            salt = split[3];
            losses = 0;
            wins = 0;
            saveUserData(this);
        }

        void setColor(boolean isColor) {
            color = isColor;
        }

        boolean getColor() {
            return color;
        }

        String getUsername() { return username; }

        String getPasswordHash() { return passwordHash; }

        String getSalt() { return salt; }

        /**
         * Same field order the String constructor parses, e.g. "p1 h s 3 1 "; the trailing space
         * is harmless because split drops trailing empty tokens.
         */
        String getData() { return username + " " + passwordHash + " " + salt + " " + wins + " " + losses + " "; }

        String getLoadString() {
            return loadString;
        }

        String getIP() {
            return socket.getInetAddress().toString();
        }

        void setLoadString(String ls) {
            this.loadString = ls;
        }

        void setMode(int mode) {
            gameMode = mode;
        }

        int getMode() {
            return gameMode;
        }

        /**
         * Looks up the game by watchedGameId and removes this player by username; watchedGameId
         * itself is left unchanged.
         */
        void deSpectate() {
            //find the game then remove from the spectating list
            for(Game g : games)
                if(g.getID() == watchedGameId) {
                    g.removeSpectator(username);
                    break;
                }
        }

        void assignIO(BufferedReader newInput, PrintWriter newOutput, Socket newSocket) {
            this.input = newInput;
            this.output = newOutput;
            this.socket = newSocket;
        }

        void output(String out, boolean quiet) {
            output.println(out);
            if(!quiet)
                display("->" + (username == null ? Integer.toString(id) : username) + ": " + out);
        }

        void output(String out) {
            output(out, false);
        }

        void closeSocket() throws IOException {
            this.socket.close();
        }

        BufferedReader getInput() { return input; }

        PrintWriter getOutput() { return output; }

        void halt() {
            this.halt = true;
        }

        @Override
        public void run() {
            try {
                // Each pass reads one line and dispatches it under the Server.class lock. End of
                // stream or an I/O error reaches the catch and removes the player, while a halt
                // leaves the loop without one.
                while(!shutDown && !halt) {
                    String in = input.readLine();
                    processIn(in, id);
                }
            } catch (Exception ex) {
                removePlayer(id);
            } finally {
                //Stop all associated games
                synchronized(Server.class) {
                    // Runs on every exit path, stopping any game that still lists this id.
                    for(Game g : games) {
                        if(g.hasID(id)) {
                            g.stop(true);
                        }
                    }
                }
                display(getUsername() + " is done.");
            }
        }

        PlayerThread duplicate() {
            // A Thread can be started only once, so a departing player is copied into a new
            // unstarted object with the same id and account data, ready for the next LOGIN.
            return new PlayerThread(this.id, getData());
        }
    }
    //################ END PLAYERTHREAD CODE #########################//
}
