/*
 * Runs a Go client whose board wraps around at its edges and is drawn as a grid of tiled copies,
 * either as a local game for two people at one screen or against a server through a line-based
 * text protocol. main reads the board size and builds the Swing window with buildGUI. When online,
 * main then loops over server lines and dispatches on each line's prefix, and every handler
 * updates shared static state such as currentBoard, gameMode, responseWait and the lobby boxes
 * before repainting. currentBoard is one node of a game tree: the board panel draws that node, the
 * record panel draws the whole tree around it, and the comment boxes mirror its C or GC property.
 * User actions reach the server as lines sent from the listener classes, while responseWait and
 * waitingFor decide which replies main accepts. Window layout and options are read from
 * TorusClientData.txt at start and written back by shutDown.
 */
package alvirel.toruslw;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * The main Go client
 * Also contains a bit of GUI utilities
 */
public class Torus {

    /**
     * Point size of the bold font used for the locked-placement warning on the board panel and for
     * the column numbers on the record panel.
     */
    private static final int    FONTSIZE            = 14;

    //UI Stuff
    private static JFrame       frame;                          //The main frame that everything is drawn on
    private static JPanel       controlPanel;                   //The control panel on the left
    private static JPanel       lobbyPanel;                     //The lobby panel (only shown if playing online)
    private static JFrame       loginFrame;                     //The window to enter a user name and password in when the client opens
    private static JSplitPane   commentSplitPane;               //Split pane separating the comments (online only)
    private static JSplitPane   recordInternalSplitPane;        //Split pane for the comment panels and the recordDraw
    private static JSplitPane   gcAndLobby;                     //Split pane separating the drawing and lobby panels (online only)
    private static JSplitPane   gclAndRecord;                   //Split pane separating the GC and lobby from the record (online only)
    private static JSplitPane   gcAndRecord;                    //Split pane separating the drawing and recordPanel (only if offline)
    /**
     * buildGUI fills this from the second line of TorusClientData.txt or from screen-based
     * defaults, and shutDown reads it again, writing indices 6 and 8 back unchanged when offline
     * because those panes don't exist then.
     */
    private static int[]        parsedPreferences;              //List of preference integers:

    //   ------------VALUES------------
    //   maximize                      0
    //   window x position             1
    //   window y position             2
    //   width of window               3
    //   height of window              4
    //   record panel height           5
    //   lobby panel width             6
    //   comment divider pos.          7
    //      (if offline, this is the comment and record divider pos.)
    //   comment and record divider pos. (online only)        8
    //   viewMode                      9
    //   Show move popup?              10


    private static MyDrawPanel drawing;                         //The panel that the Go board will be displayed on

    /**
     * Its cellSize sets the starting record pan in buildGUI, and its resetPan is called after most
     * board changes so the current node stays in view.
     */
    private static MyRecordDrawPanel recordDraw;                //The panel that the Sgf board / game record will be displayed on

    private static MyTextArea   commentArea;                    //The editable comment text area for this user's comment
    private static Timer        commentTimer;                   //Used to send the comment to the server only after a second of inactivity, to avoid spamming server
    /**
     * Set when LOCK_COMMENT goes out on the first edit of a burst and cleared by commentTimer once
     * the burst's text is sent, so the lock line goes out once per burst rather than once per
     * keystroke.
     */
    private static boolean      sentLock                = false;//A boolean used alongside commentTimer for the same purpose
    /**
     * Compared with the comment box text when commentTimer fires, and equal text means nothing is
     * sent; updateCommentBoxes resets it after loading so a freshly loaded comment isn't echoed
     * back to the server.
     */
    private static String       oldComment              = "";   //The last version of the comment that was sent or loaded
    private static JTextArea    displayCommentArea;             //Non-editable display of the comments

    private static JButton      newGameButton;                  //Button to make a new game (offline only)
    private static JButton      saveButton;                     //Button to save the game in a SGF file
    private static JCheckBox    showPopupCheckbox;              //Checkbox to toggle whether or not a message is shown when it is your turn
    private static JCheckBox    allowSpectatorCommentsCheckbox; //Checkbox to toggle whether or not spectators can comment (online only)
    private static JButton      exitGameButton;                 //Button to show when ingame to exit the current game back to the lobby
    private static JButton      syncButton;                     //Button to synchronize with the current active game (only shown online, aka if object communicates to server)
    private static Box          onlinePanel;                    //Shows the currently online players
    private static Box          waitingPanel;                   //Displays the waiting players and provides a button to start making a game
    private static Box          gamePanel;                      //Displays the ongoing games the server is hosting

    private static JButton      makeGameButton;                 //Used for creating new games
    private static JButton      cancelGameButton;               //Button used to cancel a game (see makeGameButton as well, this one is hidden if makeGameButton is shown)
    private static JTextField   userNameField;                  //Username field to type username
    private static JPasswordField passwordField;                //Password field to type password
    private static JComboBox<String> joinRequestComboBox;       //Combo box to show all users requesting to join this client's game

    //Game stuff
    static int                  size                    = 9;    //Size of go board
    /**
     * Redrawing, saving and comment editing all act on this node, and the tree's root is found by
     * following getParent; main replaces it once the size argument is known.
     */
    private static Board        currentBoard            = new Board(size);  //The [Board] that can be displayed

    /**
     * Set by SET_COLOR and the NEWGAME handlers, and while spectating each LOAD copies the side to
     * move into it; the ghost colour and the turn popup compare against it.
     */
    private static boolean      myColor;                        //Boolean value representing the color of pieces this user is playing. [true] is black, [false] is white
    private static boolean      lock                    = true; //Boolean that represents whether clicking on the viewing board does nothing
    /**
     * Besides 0, it takes 1 or -1 from a win and 2 after the opponent concedes; getSaveString
     * turns these into the RE values B+, W+ and a forfeit win for myColor's side.
     */
    private static int          firstWin                = 0;    //Represents the winner of the game, 0 denotes no winner

    //Animation Stuff
    private static int          ghostX;                         //The last x mouse position over the board panel
    private static int          ghostY;                         //The last y mouse position over the board panel
    private static double       lineSpacing;                    //The spacing between the lines on the board panel
    /**
     * mouseDragged keeps it in 0..size-1 with mod, and painting subtracts it, so grid column e
     * shows board column mod(e - scrollX).
     */
    private static int          scrollX;                        //Coordinates of the first x index (starting with 0).
    //In other words, it is the amount of x tiles the screen is offset by
    private static int          scrollY;                        //Coordinates of the first y index (starting with 0).
    //In other words, it is the amount of y tiles the screen is offset by

    private static int          xBorder;                        //Distance that the first x line is from the edge of the "screen"
    //(i.e., the piece placement area, but not actually a real screen)
    private static int          yBorder;                        //Distance that the first y line is from the edge of the "screen"
    //(i.e., the piece placement area, but not actually a real screen)

    private static int          recordPanX; //The x pan of the record panel
    private static int          recordPanY; //The y pan of the record panel

    //Running animations of pieces that changed with the last move
    private static CopyOnWriteArrayList<PieceAnimation> pieceAnimations = new CopyOnWriteArrayList<PieceAnimation>();

    private static int          startDragX;                      //The x position where the drag started.
    private static int          startDragY;                      //The y position where the drag started.
    private static int          recordPrevDragX;                 //The previous x location of the record drawing panel (for dragging pan)
    private static int          recordPrevDragY;

    /**
     * Releasing Ctrl on the board panel toggles this. While it is false, clicks are ignored and a
     * red warning is drawn. It is separate from lock, which follows the game state.
     */
    private static boolean      canClick                = true; //Whether piece placement on the board is allowed
    /**
     * Sets how many tile copies per side are drawn; it is restored from preference index 9 and
     * saved back by shutDown.
     */
    private static ViewMode     viewMode                = ViewMode.TWO_BY_TWO;

    //File saving and loading
    private static File         lastFile;                       //The file that was saved to or loaded from
    private static String       thisPath;                       //The working directory of the client
    //Stuff for connecting to the server
    private static BufferedReader input;                        //Input from server
    private static PrintWriter  output;                         //Output to server
    /**
     * While true, main handles only CONFIRM, DROP_JOIN, DENY and SALT_QUERY; the other group of
     * commands, such as SET_COLOR and START, is skipped.
     */
    private static boolean      responseWait;                   //Lock to wait for a [Waitingfor] object before doing something else
    /**
     * Tells the CONFIRM and DENY handlers which request they answer: NEWGAME after starting a
     * game, and SALT and then LOGIN during sign-in.
     */
    private static WaitingFor   waitingFor; //What type of object (enum) to be received from server

    private static boolean      online;                         //Boolean as to whether or not the user is online (is communicating with server)
    /**
     * Holds what the user typed, optionally with ':port'. It is preloaded from the fourth saved
     * line as the dialog default and saved again on shutdown.
     */
    private static String       ip;
    /**
     * shutDown sets this before closing the streams, so the read loop's catch stops printing the
     * exceptions that the closing causes.
     */
    private static boolean      shuttingDown            = false;
    /**
     * Names of the games this client asked to JOIN. When the server sends CONFIRM_JOIN, the other
     * requests are withdrawn with DROP_JOIN and the list is cleared.
     */
    private static ArrayList<String>    joinRequests;

    /**
     * One of LOBBY, INGAME or SPECTATE. It decides the ghost colour, whether games can be made or
     * spectated, and whether getSaveString writes player names.
     */
    private static ClientStates     gameMode            = ClientStates.LOBBY; //Current state of the client
    /**
     * The last sgf text received with LOAD. An identical resend skips doOnlineMove, so it causes
     * no redraw, no comment refresh and no turn popup.
     */
    private static String       lastSgf                 = "";
    private static String       username;
    private static String       opponentName; //The name of the opponent, written to the record on save

    /**
     * Starts the client.
     * 
     * @param args optional board size
     * 
     */
    public static void main(String[] args) {
        // Initialize size and thisPath
        if (args.length > 0) {
            // A non-numeric first argument falls back to 9; a numeric value is taken as given and
            // then checked just below.
            try {
                size                                = Integer.parseInt(args[0]);
            } catch (NumberFormatException ex) {
                System.out.println("Illegal size: " + args[0]);
                ex.printStackTrace();
                System.out.println("Continuing with default.");
                size                                = 9; // Default game size
            }
        }
        // Sizes above 9 are refused, which fits intToChar, whose column letters only run from a to
        // i.
        if (size > 9) {
            showMessage("ILLEGAL SIZE: " + size);
            System.exit(1);
        }

        // Directory for the client's saved settings
        thisPath                                    = System.getProperty("user.dir");

        // Initialize joinRequests
        joinRequests                                = new ArrayList<String>();

        // Initialize currentBoard
        currentBoard                                = new Board(size);

        // Online play is offered only on the 9x9 board. Declining, or using another size, starts a
        // local game with the board unlocked in INGAME, while going online starts in the LOBBY
        // with lock still set.
        if (size == 9                               && JOptionPane.showConfirmDialog(frame, "Do you want to play online?\nYour IP address may be logged.", "", JOptionPane.YES_NO_OPTION) == 0) {
            // Connect to server
            online                                  = true;
            buildGUI();
            gameMode                                = ClientStates.LOBBY;
        } else {
            // Play local
            online                                  = false;
            buildGUI();
            gameMode                                = ClientStates.INGAME;
            lock                                    = false;
        }

        if (online) {
            try {
                // Get the ip address from the user
                ip                                  = JOptionPane.showInputDialog(frame, "Please enter IPv4 address.", ip);
                if (ip == null) {
                    System.exit(0);
                }
                // An entry such as 'host:5000' splits into the host and port 5000; without a
                // colon, TorusUtils.DEFAULT_PORT is used.
                int                 port            = TorusUtils.DEFAULT_PORT;
                String[]            parts           = ip.split(":");
                if (parts.length > 1) {
                    port                            = Integer.parseInt(parts[1]);
                }

                // Connect to the server
                Socket              socket          = new Socket(parts[0], port);
                input                               = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Autoflush is on, so each println reaches the server at once; every command this
                // client sends is a single line.
                output                              = new PrintWriter(socket.getOutputStream(), true);
                showMessage("Connected to server " + parts[0] + " on port " + port);
            } catch (IOException ex) {
                showMessage("There was a problem setting up the connection.");
                System.exit(0);
            }
        }

        // Reads one server line per pass and tests it against each prefix in turn. online is never
        // cleared, so the loop ends only through System.exit in shutDown, in BANNED or when the
        // connection fails.
        while (online) {
            try {
                String              in              = input.readLine();
                // A null line means the server closed the stream; shutDown exits the program, so
                // the checks below never see null.
                if (in == null) {
                    shutDown(true); //the server went away
                }

                if (in.length() > 0) {
                    System.out.println(in);
                }

                // The line reads 'PUSH_LOBBY o w g', then o triples for online users, w quadruples
                // for waiting games and g sextuples for running games, all separated by spaces.
                // With o=2, w=1 and g=1, the online triples sit at indexes 4..9, the waiting game
                // at 10..13 with its mode at 13, and the running game at 14..19.
                if (in.startsWith("PUSH_LOBBY")) {
                    try {
                        // Parse all data
                        onlinePanel.removeAll();
                        waitingPanel.removeAll();
                        gamePanel.removeAll();
                        String[] split          = in.split(" ");
                        int o                   = Integer.parseInt(split[1]);
                        int w                   = Integer.parseInt(split[2]);
                        int g                   = Integer.parseInt(split[3]);

                        // Each online entry is shown as a name with its two numbers in
                        // parentheses; for example, the tokens 'u1 3 2' become 'u1 (3/2)'.
                        for (int e = 0; e < o; e++) {
                            onlinePanel.add(new JLabel(split[4 + 3 * e] + " (" + split[4 + 3 * e + 1] + "/" + split[4 + 3 * e + 2] + ")"));
                        }
                        for(int e = 0; e< w; e++){
                            String s;
                            // The fourth token of a waiting game is a mode code: 0, 1 and 2 become
                            // (C), (L) and (R), the same codes MyMakeGameButtonListener sends for
                            // Casual, From File and Ranked, and any other value adds nothing.
                            switch (Integer.parseInt(split[4 + 3 *o + 4 * e + 3])) {
                                case 0:
                                    s               = " (C)";
                                    break;
                                case 1:
                                    s               = " (L)";
                                    break;
                                case 2:
                                    s               = " (R)";
                                    break;
                                default:
                                    s               = "";
                            }
                            // The name has to stay first in the button text, because
                            // MyJoinGameListener joins using the text up to the first space.
                            JButton             temp= new JButton(split[4 + 3 * o + 4 * e] + " (" + split[4 + 3 * o + 4 * e + 1] + "/" + split[4 + 3 * o + 4 * e + 2] + ")" + s);
                            temp.setBorderPainted(false);
                            temp.setContentAreaFilled(false);
                            temp.addActionListener(new MyJoinGameListener());
                            waitingPanel.add(temp);
                        }

                        // Set bottom of window and add previously generated window bottom
                        waitingPanel.add(Box.createVerticalGlue());
                        // removeAll also dropped the make and cancel buttons, so they are added
                        // back under the glue, keeping the visibility that cancelGame or the make
                        // listener last gave them.
                        waitingPanel.add(makeGameButton);
                        waitingPanel.add(cancelGameButton);

                        // A running game shows two players, each with two numbers, for example 'u1
                        // (3/2) u2 (1/4)'; MySpectateGameListener takes the first name from this
                        // text.
                        for (int e = 0; e < g; e++) {
                            JButton temp        = new JButton(split[4 + 3 * o + 4 * w + 6 * e] + " (" + split[4 + 3 * o + 4 * w + 6 * e + 1] + "/" + split[4 + 3 * o + 4 * w + 6 * e + 2] + ") " + split[4
                                    + 3 * o + 4 * w + 6 * e + 3]
                                    + " (" + split[4 + 3 * o + 4 * w + 6 * e + 4] + "/" + split[4 + 3 * o + 4 * w + 6 * e + 5] + ")");
                            temp.setBorderPainted(false);
                            temp.setContentAreaFilled(false);
                            temp.addActionListener(new MySpectateGameListener());
                            gamePanel.add(temp);
                        }
                        onlinePanel
                                .revalidate(); // Formatting
                        waitingPanel.revalidate();
                        gamePanel.revalidate();
                        frame.revalidate();
                        frame.getContentPane().repaint();
                    } catch (Exception ex) {
                        showMessage("Something went wrong receiving the lobby.");
                    }
                }

                if (in.startsWith("LOAD")) {
                    responseWait            = false;
                    commentArea.setEnabled(true);
                    // The load mode is the single character after 'LOAD ', and the sgf starts at
                    // index 7 with tabs where the record had newlines, as in 'LOAD 1 (;...)'. Any
                    // pending wait ends here.
                    loadBoardOnline(Integer.parseInt(in.substring(5, 6)), in.substring(7).replace("\t", "\n"));//first argument is the load mode, the rest is sgf data
                    // A spectator follows the side to move, so the ghost colour and the turn popup
                    // track whoever plays next.
                    if (gameMode == ClientStates.SPECTATE) {
                        myColor             = currentBoard.getTurn();
                    }
                }

                // The line reads 'WIN name code', and the code goes into firstWin so that a save
                // from this dialog writes the matching RE result. Quit leaves the game, and in
                // every case the exit button then reads Quit Game.
                if (in.startsWith("WIN")) {
                    String              winner= in.split(" ")[1];
                    firstWin                = Integer.parseInt(in.split(" ")[2]);
                    int o                   = JOptionPane.showOptionDialog(frame, winner + " wins!", "", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Save", "Continue", "Quit" }, null);
                    if (o == 0) {
                        saveButton.doClick();
                    } else if (o == 2) {
                        output.println("EXIT_GAME");
                        gameMode            = ClientStates.LOBBY;
                    }
                    exitGameButton.setText("Quit Game");
                }
                if (in.startsWith("OPNAME")) {
                    opponentName            = in.split(" ")[1];
                    //TODO: update title with username vs opponent
                }

                // Applies another client's good-for change. The four tokens go straight to
                // TorusUtils.setProp, in the same layout that the BB, B, clear, W and WW buttons
                // send.
                if (in.startsWith("SETPROP")) {
                    String[] split          = in.split(" ");
                    TorusUtils.setProp(currentBoard, split[1], split[2], split[3], split[4]);
                    recordDraw.repaint();
                }

                if (in.startsWith("REQUEST_RECORD")) {
                    // The server asks for this client's record, and newlines become tabs so the
                    // whole sgf fits on one protocol line. 'temp' has four characters, so
                    // getSaveString writes an empty GN.
                    output.println("REQUEST_RECORD " + getSaveString("temp").replace("\n", ("\t")));
                }

                // Turns a spectator into a player by setting INGAME and unlocking the board;
                // myColor is left as it was.
                if (in.startsWith("UNSPECTATE")) {
                    //TODO: team play spectator companions
                    gameMode                = ClientStates.INGAME;

                    //TODO: Put gameside on leftmost display
                    lock                    = false;
                }

                //Show a request to join on the joinRequestComboBox that they can accept/deny
                if (in.startsWith("JOIN_QUERY")) {
                    // The placeholder item gives way to the first real request, and a name already
                    // listed isn't added a second time.
                    if (joinRequestComboBox.getItemAt(0).equals("No Requests")) {
                        joinRequestComboBox.removeItem("No Requests");
                    }

                    boolean             doAdd   = true;
                    for (int i = 0; i < joinRequestComboBox.getItemCount(); i++) {
                        if (joinRequestComboBox.getItemAt(i).equals(in.split(" ")[1])) {
                            doAdd           = false;
                        }
                    }
                    if (doAdd) {
                        joinRequestComboBox.addItem(in.split(" ")[1]);
                    }
                }
                //You are banned
                if (in.startsWith("BANNED")) {
                    Toolkit.getDefaultToolkit().beep();
                    JOptionPane.showMessageDialog(loginFrame, "You have been banned from this server.");
                    System.exit(0);
                }

                //Quit the game
                if (in.startsWith("QUIT")) {
                    shutDown(true);
                }

                //a message from the server
                if (in.startsWith("MESSAGE")) {
                    // Strips the 8-character 'MESSAGE ' prefix. READY is sent only after the modal
                    // dialog is closed.
                    showMessage(in.substring(8));
                    output.println("READY");
                }

                // These commands are skipped while a reply is awaited; the else branch below
                // handles the replies themselves.
                if (!responseWait) {
                    //Get your preferred color
                    if (in.startsWith("SET_COLOR")) {
                        // 'SET_COLOR ' is 10 characters long, so the rest is the number: 1 means
                        // black and 0 means white.
                        int             c       = Integer.parseInt(in.substring(10));
                        if (c == 1) {
                            myColor     = true;
                        } else if (c == 0) {
                            myColor     = false;
                        } else {
                            showMessage("Unknown color received");
                        }
                    }

                    //Play a new game (which hasn't been specified yet)
                    else if (in.startsWith("NEWGAME")) {
                        // The opponent proposes a new game. Accepting answers CONFIRM and takes
                        // white for now. In either case waitingFor stays at NEWGAME.
                        waitingFor              = WaitingFor.NEWGAME;
                        int                     o = JOptionPane.showConfirmDialog(frame, "Other player wishes to start a new game. Do you want to?", "", JOptionPane.YES_NO_OPTION);
                        //accept
                        if (o == 0) {
                            output.println("CONFIRM");
                            myColor             = false; //until otherwise specified, the other one makes the new game
                        }
                        //reject
                        else {
                            output.println("DENY");
                        }
                    }

                    //Ask for input of the color.
                    else if (in.startsWith("COLOR_QUERY")) {
                        // colorQuery maps the choice to -1 for white, 0 for random or a closed
                        // dialog, and 1 for black.
                        output.println("COLOR_ANSWER " + colorQuery());
                    }


                    //Server initiates the new game
                    else if (in.startsWith("START")) {
                        // The first flag is inverted and passed to setActive, which only affects
                        // the offline New Game button. The second flag asks for a fresh empty
                        // board; otherwise the loaded board is kept.
                        setActive(!Boolean.parseBoolean(in.split(" ")[1]));

                        gameMode                = ClientStates.INGAME;
                        if (Boolean.parseBoolean(in.split(" ")[2])) {
                            setBoard(new Board(size));
                        }
                        firstWin                = 0;
                        commentArea.setEnabled(true);
                        // cancelGame sends CANCEL_GAME, brings back the Make New Game button and
                        // clears the join requests listed for this client's own game.
                        cancelGame();
                        allowSpectatorCommentsCheckbox.setSelected(false);
                        lock                    = false;
                        showMessage("Game begins!");
                    }

                    //Confirm the user's wishes to join a specific request @[joinRequests]
                    else if (in.startsWith("CONFIRM_JOIN")) {
                        //Drop all other join requests
                        for (String s : joinRequests) {
                            // Every other game this client asked to join is withdrawn, because
                            // only one of them can be joined.
                            output.println("DROP_JOIN " + s);
                        }
                        joinRequests.clear();
                    }

                    else if (in.startsWith("DENY_JOIN")) {
                        showMessage("Request to join " + in.split(" ")[1] + "'s game denied.");
                    }

                    //The opponent conceded the game
                    else if (in.startsWith("OPPONENT_QUIT")) {
                        // Without a colour token the message names no side; with one, 'true' means
                        // Black conceded. Saving sets firstWin to 2 first so the record gets a
                        // forfeit result, and firstWin is reset to 0 afterwards for the next game.
                        if (in.split(" ").length < 2) {
                            if (JOptionPane.showOptionDialog(frame, "Your opponent conceded the game.", "", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Save", "Quit" }, null) == 0) {
                                //Save game
                                firstWin            = 2;
                                saveButton.doClick();
                            }
                        } else {
                            String          temp;
                            if (in.split(" ")[1].equals("true")) {
                                temp            = "Black";
                            } else {
                                temp            = "White";
                            }
                            if (JOptionPane.showOptionDialog(frame, temp + " conceded the game.", "", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Save", "Quit" }, null) == 0) {
                                //Save game
                                firstWin            = 2;
                                saveButton.doClick();
                            }
                        }
                        gameMode                = ClientStates.LOBBY;

                        firstWin                = 0;
                    } else if (in.startsWith("DENYNEW")) {
                        //Show message and go to login window
                        showMessage("User already exists. Please choose a new name.");
                        userNameField.setText("");
                        passwordField.setText("");
                        // Undoes the title and the fields set by MyNewPlayerListener and reopens
                        // the login window so another name can be chosen.
                        frame.setTitle("Torus Lightweight Client v" + TorusUtils.VERSION);
                        setLoginFrame(true);
                    } else if (in.startsWith("LOGIN_QUERY")) {
                        //Show login frame if the server runs the same version, otherwise quit
                        if (in.split(" ")[1].equals(TorusUtils.VERSION)) {
                            // Login is offered only when the server reports exactly this client's
                            // VERSION string; any other version ends the program through shutDown.
                            setLoginFrame(true);
                        } else {
                            showMessage("Server running a different version! \nServer version: " + in.split(" ")[1] + " \nYour version: " + TorusUtils.VERSION + " \nPlease use the same version as this server.");
                            shutDown(false);
                        }
                    } else if (in.startsWith("JUMP_QUERY")) {
                        //show the user the requested board position
                        Board           oldBoard= currentBoard;
                        // Shows the proposed node while the dialog is open, and keeps the old node
                        // so a refusal can put it back.
                        currentBoard            = TorusUtils.traverseToGCoords(currentBoard, Integer.parseInt(in.split(" ")[1]), Integer.parseInt(in.split(" ")[2]));
                        recordDraw.resetPan();
                        redraw();
                        updateCommentBoxes();
                        //Let them know and ask them to confirm
                        if (JOptionPane.showConfirmDialog(frame, "Opponent wants to jump to this board state, let them?", "", JOptionPane.YES_NO_OPTION) == 0) {
                            output.println("CONFIRM");          //jump to that board
                        } else {
                            output.println("DENY");

                            //stay where they are
                            currentBoard            = oldBoard;
                            recordDraw.resetPan();
                            redraw();
                            updateCommentBoxes();
                        }
                    }
                } else {
                    // Any reply starting with CONFIRM lands here. A NEWGAME confirmation means the
                    // opponent chose first, so this client plays white; a LOGIN confirmation takes
                    // the user name from the reply's second token.
                    if (in.startsWith("CONFIRM")) {
                        responseWait            = false;
                        //New game created
                        if (waitingFor          == WaitingFor.NEWGAME) {
                            myColor             = false;   //The opponent's color had already been chosen
                        } else if (waitingFor   == WaitingFor.LOGIN) {
                            String[] split      = in.split(" ");
                            username            = split[1];
                            waitingFor          = null;
                            showMessage("Login successful! Welcome " + username + ".");
                            frame.setTitle("Torus Lightweight Client v" + TorusUtils.VERSION + "  |  " + username);
                        }
                    } else if (in.startsWith("DROP_JOIN")) {
                        // A withdrawn join request is removed from the list, and the placeholder
                        // comes back once the list is empty. This is handled only while a reply is
                        // awaited, as it is after making a game.
                        joinRequestComboBox.removeItem(in.split(" ")[1]);
                        if (joinRequestComboBox.getItemCount() == 0) {
                            joinRequestComboBox.addItem("No Requests");
                        }
                    } else if (in.startsWith("DENY")) {
                        responseWait            = false;
                        if (waitingFor          == WaitingFor.LOGIN) {
                            // The second token gives the reason: u for an unknown user, p for a
                            // wrong password and l for a user already logged on. The login window
                            // reopens in every case.
                            if (in.split(" ")[1].equals("u")) {
                                showMessage("Username not found.");
                            }
                            if (in.split(" ")[1].equals("p")) {
                                showMessage("Incorrect password.");
                            }
                            if (in.split(" ")[1].equals("l")) {
                                showMessage("User already logged on!");
                            }
                            setLoginFrame(true);
                        }
                    } else if (in.startsWith("SALT_QUERY")) {
                        // Second step of login: the server sends the salt for the name, the
                        // password is hashed with it here, and only the hash goes out in LOGIN.
                        // responseWait is set again because a CONFIRM or DENY has to follow.
                        responseWait            = false;
                        try {
                            username            = userNameField.getText();
                            String          hash= TorusUtils.hash(String.valueOf(passwordField.getPassword()), in.split(" ")[1]);
                            output.println("LOGIN " + userNameField.getText().trim() + " " + hash);
                            setLoginFrame(false);
                            responseWait        = true;
                            waitingFor          = WaitingFor.LOGIN;
                        } catch (NoSuchAlgorithmException ex) {
                            showMessage("Hashing problem.");
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception ex) {
                //This will throw exceptions by default after the user quits the program, so only print the trace if this hasn't happened.
                if (!shuttingDown) {
                    // A failing line, such as one with a missing token, is printed and the loop
                    // goes on to the next line; once shutdown has started, the exceptions caused
                    // by the closed streams are not printed.
                    ex.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * sets currentBoard to the passed board and updates the comment
     * @param board
     */
    private static void setBoard(Board board) {
        // A null board, as loadSgf can return, leaves currentBoard unchanged. Otherwise the node's
        // C comment, or else its GC game comment, goes through setComment, which writes it back
        // onto the same node, choosing C or GC by whether the node has a parent, and fills both
        // boxes.
        if (board == null) {
            showMessage("ERROR: Tried to set a null board, likely due to server error. Please restart.");
        } else {
            currentBoard            = board;
            if (board.hasProp("C")) {
                setComment(board.getProp("C").get(1));
            } else if (board.hasProp("GC")) {
                setComment(board.getProp("GC").get(1));
            } else {
                setComment("");
            }
        }
    }

    /**
     * Util function to generate the board that the server sends over
     * @param force
     * @param sgf
     */
    private static void loadBoardOnline(int force, String sgf) {
        try {
            // The old node is kept for three uses: undoing a failed parse, finding the same
            // position by ID in the new tree, and comparing stones for animations.
            Board               ocb             = currentBoard; //old current board
            currentBoard                        = TorusUtils.loadSgf(sgf);
            //check if loading succeeded
            if (currentBoard == null) {
                showMessage("Invalid file, skipping load. If the problem persists, restart the game.");
                currentBoard                    = ocb;
            }

            boolean             doAnim          = true;

            if (currentBoard != null && ocb != null) {
                //0 = stay on the old board's position in the new tree
                //1 = stay on the old board's position unless the new board directly follows it
                //2 = use the new board
                switch (force) {
                    case 0:
                        doAnim                  = false;
                        currentBoard            = TorusUtils.traverseToID(currentBoard, ocb.getID());
                        break;
                    case 1:
                        // Mode 1 follows the new board when it is the root or when its parent
                        // equals the old node, that is, a move played on from where the user
                        // stood; otherwise the user's place is kept. Mode 2 has no case here, so
                        // it keeps the new board with animation on.
                        if (currentBoard.getParent() == null || currentBoard.getParent().equals(ocb)) {
                            doAnim              = true;
                        } else {
                            doAnim              = false;
                            currentBoard        = TorusUtils.traverseToID(currentBoard, ocb.getID());
                        }
                        break;
                }

                // traverseToID may find no node with the old ID, and then the old node is shown.
                if (currentBoard == null) {
                    currentBoard                = ocb;
                }
                if (doAnim) {
                    for (int ix = 0; ix < size; ix++) {
                        for (int iy = 0; iy < size; iy++) {
                            // Each intersection whose stone changed, apart from the one just
                            // played, is animated at every tile copy in the colour of the side to
                            // move. With size 9 and a viewMode.toSize() of 2, cell (3,4) is
                            // animated at (3,4), (3,13), (12,4) and (12,13).
                            if ((ix != currentBoard.getLastPlayedX() || iy != currentBoard.getLastPlayedY())
                                    && currentBoard
                                    .getState(ix, iy) != ocb.getState(ix, iy)) {
                                for (int sx = 0; sx < viewMode.toSize(); sx++) {
                                    for (int sy = 0; sy < viewMode.toSize(); sy++) {
                                        pieceAnimations.add(new PieceAnimation(sx * size + ix, sy * size + iy, currentBoard.getTurn()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A repeated, identical sgf skips the redraw, the comment refresh and the turn popup;
            // only the sync button state is refreshed.
            if (!sgf.equals(lastSgf)) {
                doOnlineMove();
            }

            // Mode 2 repaints again here; when the sgf was new, doOnlineMove has already
            // repainted.
            if (force               == 2) {
                redraw();
            }
            lastSgf                 = sgf;
            checkSyncState();
        } catch (Exception ex) {
            showMessage("Something went wrong with receiving the board.\n" + ex.getMessage());
        }
    }

    //Updates the textboxes of displaycomment and commentarea. Must be run
    //every time a board is loaded.
    private static void updateCommentBoxes() {
        // Offline there is one plain comment per node, so setBoard fills both boxes from C or GC.
        if (!online) {
            setBoard(currentBoard); //offline, the box holds the whole comment
            return;
        }
        // Marks the setText calls below as programmatic, so MyCommentListener neither writes them
        // back onto the board nor starts the send timer; the flag is cleared again before
        // oldComment is taken.
        commentArea.setProgrammaticChange(true);

        //set comment box to this user's text, and display comment box to everyone's.
        if (currentBoard.hasProp("C")) {
            //get the raw string of all comments
            String        []    split     = currentBoard.getProp("C").get(1).split("\n");

            //find individual blocks
            ArrayList<Pair<String, String>> blocks = new ArrayList<Pair<String, String>>();
            // Online, C holds lines of the form 'name:text', and consecutive lines with the same
            // name make one block. For example, 'u1:hi\nu1:there\nu2:yo' gives the blocks (u1,
            // 'hi\nthere') and (u2, 'yo').
            String                      currentUser= null;
            StringBuilder               currentBlock= new StringBuilder();
            for (String s : split) {
                // The limit of 2 keeps later colons in the text, so 'u1:a:b' gives the name u1 and
                // the text 'a:b'; this is why MyLoginListener refuses ':' in names.
                String []               s2        = s.contains(":") ? s.split(":", 2) : new String[] { "", s }; //a line without a name is no one's, as on the server
                if (!s2[0].equals(currentUser)) {
                    if (currentUser != null) {
                        blocks.add(new Pair<String, String>(currentUser, currentBlock.toString()));
                    }
                    currentUser         = s2[0];
                    currentBlock        = new StringBuilder(s2[1]);
                } else {
                    currentBlock.append("\n").append(s2[1]);
                }
            }
            if (currentUser != null) {
                blocks.add(new Pair<String, String>(currentUser, currentBlock.toString()));
            }

            //filter out the comments
            StringBuilder         displayBuilder = new StringBuilder();
            boolean               foundSelf   = false;
            // The block matching this user goes into the editable box with the caret at its end,
            // and if the name has several separate blocks, the last one wins. Every block, this
            // user's included, is listed in the read-only box under a '-----name-----' line and
            // followed by a blank line.
            for (Pair<String, String> b : blocks) {
                if (b.first.equals(username)) {
                    commentArea.setText(b.second);
                    commentArea.setCaretPosition(commentArea.getDocument().getLength());
                    foundSelf   = true;
                }

                displayBuilder.append("-----").append(b.first).append("-----\n").append(b.second).append("\n\n");
            }
            if(!foundSelf) {
                commentArea.setText("");
            }
            displayCommentArea.setText(displayBuilder.toString());
        } else {
            commentArea.setText("");
            displayCommentArea.setText("");
        }
        commentArea.setProgrammaticChange(false);

        // Recording the text on show means commentTimer sends nothing until the user actually
        // changes it.
        oldComment              = commentArea.getText();
    }

    /**
     * moves & updates graphics when a move is successfully updated
     */
    private static void doOnlineMove() {
        redraw();
        updateCommentBoxes();
        recordDraw.resetPan();
        // The popup appears only when Move Notifications is ticked and the new board has this
        // client's colour to move.
        if (showPopupCheckbox.isSelected() && currentBoard.getTurn() == myColor) {
            showMessage("Your turn!");
        }
    }

    /**
     * Generates GUI stuff for this go client
     */
    private static void buildGUI() {
        boolean             useDefault          = false;
        // Eleven slots, as listed beside the field. Indexes 0 and 10 are booleans in the file and
        // stay 0 here; their values go to maximize and checkMoveNotifications instead.
        parsedPreferences   = new int[11];
        boolean             checkMoveNotifications= false;
        boolean             maximize            = false;
        String              preloadedUsername   = "";
        String              saveVersion         = TorusUtils.VERSION;
        //get save data            
        try {
            // The file has four lines: the client version that wrote it, the preference line
            // separated by spaces, the last user name and the last server address, in the order
            // shutDown writes them. A missing file or any parse error sets useDefault.
            BufferedReader      load            = new BufferedReader(new FileReader(new File(thisPath, "TorusClientData.txt")));
            String []           raw             = new String[4];
            try {
                raw[0]  = load.readLine();
            } catch (IOException ex) {
                showMessage("IO Error in buildGUI()");
            }
            try {
                raw[1]  = load.readLine();
            } catch (IOException ex) {
                raw[1]  = "";
            }
            try {
                raw[2]  = load.readLine();
            } catch (IOException ex) {
                raw[2]  = "";
            }
            try {
                raw[3]  = load.readLine();
            } catch (IOException ex) {
                raw[3]  = "";
            }
            load.close();
            saveVersion   = raw[0];
            String[]            split = raw[1].split(" ");

            //kind of a magic number, but oh well
            for (int e = 1; e < 10; e++) {
                // Tokens 1 to 9 are integers; tokens 0 and 10 are 'true' or 'false' and are parsed
                // as booleans below.
                parsedPreferences[e]                        = Integer.parseInt(split[e]);
            }

            // An unknown stored value falls back to the 2x2 view, without switching the rest of
            // the preferences to defaults.
            if (parsedPreferences[9]        == ViewMode.ONE_BY_ONE.getValue()) {
                viewMode    = ViewMode.ONE_BY_ONE;
            } else if (parsedPreferences[9] == ViewMode.TWO_BY_TWO.getValue()) {
                viewMode    = ViewMode.TWO_BY_TWO;
            } else if (parsedPreferences[9] == ViewMode.THREE_BY_THREE.getValue()) {
                viewMode    = ViewMode.THREE_BY_THREE;
            } else {
                System.out.println("Problem loading viewMode, setting to default");
                viewMode    = ViewMode.TWO_BY_TWO;
            }            
            checkMoveNotifications                      = Boolean.parseBoolean(split[10]);
            maximize        = Boolean.parseBoolean(split[0]);

            preloadedUsername                           = raw[2];
            // shutDown writes username with println, so a session that never logged in leaves the
            // text 'null', which is read back here as no name.
            if (preloadedUsername.equals("null")) {
                preloadedUsername   = "";
            }

            // Offline, the stored name is used as the player name in saved records; online it only
            // fills the login field.
            if (!online) {
                username                                = preloadedUsername;
            }
            
            ip                                          = raw[3];
        } catch (Exception ex) {
            useDefault                                  = true;
        }

        try {
            // Files written before 2.2.1, or with a version line that can't be parsed, are
            // replaced by defaults. This check also runs when reading failed, in which case
            // saveVersion still holds the current VERSION.
            if (TorusUtils.versionCompare(saveVersion, "2.2.1") < 0) {
                useDefault                              = true;
            }
        } catch (NumberFormatException ex) {
            useDefault                                  = true;
        }

        // Get screen dimensions
        Dimension           screenSize                  = Toolkit.getDefaultToolkit().getScreenSize();
        int                 width                       = (int) screenSize.getWidth();
        int                 height                      = (int) screenSize.getHeight();
        //set default values 
        if (useDefault) {
            // Defaults come from the screen. On 1920x1080 the window sits at 0,0, is 1920x1080 and
            // maximized, the record panel is 360 high and the lobby 640 wide, and the dividers sit
            // at 384 and 768 with view value 1. viewMode itself isn't reset here.
            maximize                                    = true;
            parsedPreferences                           = new int[] {   0, 0, 0, //Coordinates
                    width, height, height / 3,   //Window size info
                    width / 3, width / 5, 2 * width / 5, //Divider locations
                    1, 0 };
        }
        //The size of the panel containing all of the main board control stuff
        int                 controlSize                 = Math.max(width / 8, 150);

        //REGION: Initialize the GUI
        frame               = new JFrame("Torus Lightweight Client v" + TorusUtils.VERSION);
        
        // The window icon is read from icon.png in the working directory.
        frame.setIconImage(new ImageIcon(thisPath + "/icon.png").getImage());
        drawing             = new MyDrawPanel();
        drawing.addMouseListener(new MyMouseListener());
        drawing.addMouseMotionListener(new MyMouseMotionListener());
        drawing.addKeyListener(new MyKeyListener());
        frame.addWindowListener(new MyCloser());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setLocation(parsedPreferences[1], parsedPreferences[2]);
        frame.setSize(parsedPreferences[3], parsedPreferences[4]);
        
        controlPanel        = new JPanel();
        controlPanel.setLayout(new GridBagLayout());
        GridBagConstraints  c                       = new GridBagConstraints();
        c.fill              = GridBagConstraints.HORIZONTAL;
        JPanel              viewContainer           = new JPanel();
        viewContainer.setBorder(BorderFactory.createTitledBorder("View Mode"));
        viewContainer.setLayout(new GridLayout(0, 1));
        viewContainer.setPreferredSize(new Dimension(200, 100));
        ButtonGroup         boardTypeGroup          = new ButtonGroup();
        JRadioButton        standardView            = new JRadioButton("1x1 View");
        standardView.addActionListener(new MyStandardViewListener());
        JRadioButton        twoByTwoView            = new JRadioButton("2x2 View");
        twoByTwoView.addActionListener(new MyFourViewListener());
        JRadioButton        threeByThreeView        = new JRadioButton("3x3 View");
        threeByThreeView.addActionListener(new MyNineViewListener());
        boardTypeGroup.add(standardView);
        boardTypeGroup.add(twoByTwoView);
        boardTypeGroup.add(threeByThreeView);
        viewContainer.add(standardView);
        viewContainer.add(twoByTwoView);
        viewContainer.add(threeByThreeView);
        c.gridx             = 0;
        c.gridy             = 0;
        c.weighty           = 0.5;
        // Selects the radio button that matches the restored viewMode; the button listeners fire
        // only on user clicks.
        switch (viewMode) {
            case ONE_BY_ONE:
                standardView.setSelected(true);
                break;
            case TWO_BY_TWO:
                twoByTwoView.setSelected(true);
                break;
            case THREE_BY_THREE:
                threeByThreeView.setSelected(true);
                break;
        }
        controlPanel.add(viewContainer, c);
        
        JPanel              otherContainer          = new JPanel();
        otherContainer.setLayout(new GridLayout(0, 1));
        otherContainer.setBorder(BorderFactory.createTitledBorder("Other Options"));
        showPopupCheckbox   = new JCheckBox("Move Notifications", checkMoveNotifications);
        allowSpectatorCommentsCheckbox= new JCheckBox("Allow Spectator Comments", false);
        // Each toggle goes straight to the server, and START unticks the box for every new game.
        allowSpectatorCommentsCheckbox.addActionListener(ev -> output.println("ALLOW_SPECTATOR_COMMENTS " + allowSpectatorCommentsCheckbox.isSelected()));
        syncButton          = new JButton("Return");
        syncButton.setEnabled(false);

        if (online) {
            // Return asks the server to resync and waits; responseWait stays set until a reply
            // such as LOAD clears it in main.
            syncButton.addActionListener(ev -> {
                responseWait                = true;
                output.println("REQUEST_SYNC");
            });
        }
        saveButton          = new JButton("Save Game");
        saveButton.addActionListener(new MySaveListener());
        // Offline the panel shows Save, Load and New Game; online it shows Move Notifications,
        // Allow Spectator Comments, Return, Save and Concede Game instead.
        if (!online) {
            newGameButton   = new JButton("New Game");
            newGameButton.addActionListener(new MyNewGameListener());
        }
        if (online) {
            otherContainer.add(showPopupCheckbox);
            otherContainer.add(allowSpectatorCommentsCheckbox);
            otherContainer.add(syncButton);
        }
        otherContainer.add(saveButton);
        if (!online) {
            JButton         loadButton          = new JButton("Load Game");
            loadButton.addActionListener(new MyLoadListener());
            otherContainer.add(loadButton);
        }
        if (!online) {
            otherContainer.add(newGameButton);
        }
        if (online) {
            exitGameButton  = new JButton("Concede Game");
            exitGameButton.addActionListener(new MyExitButtonListener());
            otherContainer.add(exitGameButton);
        }
        c.gridx             = 0;
        c.gridy             = 2;
        c.weighty           = 1;
        controlPanel.add(otherContainer, c);
        
        JPanel              joinPanel               = new JPanel();
        Box                 joinBox                 = new Box(BoxLayout.Y_AXIS);
        // Starts with the 'No Requests' placeholder, which main and the Accept button recognise by
        // its text.
        joinRequestComboBox                         = new JComboBox<String>(new String[] { "No Requests" });
        joinBox.add(joinRequestComboBox);
        JButton             joinAcceptButton         = new JButton("Accept");
        joinAcceptButton.addActionListener(ev -> {
            // Accepting one name first removes it, then sends DENY for every other listed name,
            // then sends CONFIRM_JOIN for the chosen one. Nothing is sent while only the
            // placeholder is shown.
            if (online && !Objects.equals(joinRequestComboBox.getSelectedItem(), "No Requests")) {
                Object      accepted                = joinRequestComboBox.getSelectedItem();
                joinRequestComboBox.removeItem(accepted);
                for (int i = 0; i < joinRequestComboBox.getItemCount(); i++) {
                    output.println("DENY " + joinRequestComboBox.getItemAt(i));
                }
                output.println("CONFIRM_JOIN " + accepted);
            }
        });
        joinBox.add(joinAcceptButton);
        joinPanel.setPreferredSize(new Dimension(controlSize, 90));
        joinPanel.add(joinBox);
        c.gridx             = 0;
        c.gridy             = 3;
        c.weighty           = 1;
        if (online) {
            controlPanel.add(joinPanel, c);
        }
        
        // The control panel is controlSize wide, the larger of an eighth of the screen width and
        // 150 px (240 on a 1920 px screen), and as tall as the space above the record panel.
        controlPanel.setPreferredSize(new Dimension(controlSize, parsedPreferences[4] - parsedPreferences[5]));
        
        lobbyPanel          = new JPanel();
        lobbyPanel.setLayout(new BorderLayout());
        // These are starting sizes only; once the lobby is laid out, the resize listener below
        // sets its three boxes to a quarter, a quarter and a half of its width.
        int                 panelWidth              = (parsedPreferences[3] - parsedPreferences[6]) / 4;
        int                 panelHeight             = parsedPreferences[5];
        onlinePanel         = new Box(BoxLayout.Y_AXIS);
        onlinePanel.setBorder(BorderFactory.createTitledBorder("Online"));
        onlinePanel.setPreferredSize(new Dimension(panelWidth, panelHeight));
        waitingPanel        = new Box(BoxLayout.Y_AXIS);
        waitingPanel.setBorder(BorderFactory.createTitledBorder("Waiting for Players"));
        waitingPanel.setPreferredSize(new Dimension(panelWidth, panelHeight));
        makeGameButton      = new JButton("Make New Game");
        makeGameButton.addActionListener(new MyMakeGameButtonListener());

        waitingPanel.add(Box.createVerticalGlue());
        waitingPanel.add(makeGameButton);

        cancelGameButton    = new JButton("Cancel Game");
        cancelGameButton.addActionListener(new MyCancelGameButtonListener());
        cancelGameButton.setVisible(false);

        waitingPanel.add(cancelGameButton);
        gamePanel           = new Box(BoxLayout.Y_AXIS);
        gamePanel.setBorder(BorderFactory.createTitledBorder("In Game"));
        gamePanel.setPreferredSize(new Dimension(2 * panelWidth, panelHeight));
        lobbyPanel.add(onlinePanel, BorderLayout.WEST);
        lobbyPanel.add(waitingPanel, BorderLayout.CENTER);
        lobbyPanel.add(gamePanel, BorderLayout.EAST);
        lobbyPanel.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent evt) {
                onlinePanel.setPreferredSize(new Dimension(lobbyPanel.getWidth() / 4, lobbyPanel.getHeight()));
                waitingPanel.setPreferredSize(new Dimension(lobbyPanel.getWidth() / 4, lobbyPanel.getHeight()));
                gamePanel.setPreferredSize(new Dimension(lobbyPanel.getWidth() / 2, lobbyPanel.getHeight()));
                lobbyPanel.revalidate();
                lobbyPanel.repaint();
            }

        });
        // The lobby starts as wide as the stored lobby width and as tall as the window.
        lobbyPanel.setPreferredSize(new Dimension(parsedPreferences[3] - parsedPreferences[6], parsedPreferences[4]));

        loginFrame          = new JFrame("Login");
        loginFrame.setIconImage(new ImageIcon(thisPath + "/icon.png").getImage());
        Box                 loginBox                = new Box(BoxLayout.Y_AXIS);
        userNameField       = new JTextField(preloadedUsername);
        passwordField       = new JPasswordField();
        Box                 loginButtonsBox         = new Box(BoxLayout.X_AXIS);
        JButton             loginButton             = new JButton("Login");
        loginButton.addActionListener(new MyLoginListener());
        JButton             newPlayerButton         = new JButton("New User");
        newPlayerButton.addActionListener(new MyNewPlayerListener());
        JButton             cancelLoginButton       = new JButton("Cancel");
        cancelLoginButton.addActionListener(new MyCancelLoginListener());
        loginButtonsBox.add(loginButton);
        loginButtonsBox.add(newPlayerButton);
        loginButtonsBox.add(cancelLoginButton);
        loginBox.add(userNameField);
        loginBox.add(passwordField);
        loginBox.add(loginButtonsBox);
        loginFrame.getRootPane().setDefaultButton(loginButton);
        loginFrame.getContentPane().add(loginBox);
        loginFrame.setSize(250, 112);
        loginFrame.setLocationRelativeTo(frame);
        loginFrame.addWindowListener(new MyCloser());
        loginFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // With a remembered name, focus starts in the password field; setLoginFrame does the same
        // each time the window is shown.
        if (!preloadedUsername.equals("")) {
            passwordField.grabFocus();
        }
        JPanel              recordPanel             = new JPanel();
        recordPanel.setLayout(new BorderLayout());
        Dimension           minimumSize             = new Dimension(0, 0);
        Insets              noInsets                = new Insets(0, 0, 0, 0);
        recordDraw          = new MyRecordDrawPanel();
        JPanel              recordControlPanel      = new JPanel();
        recordControlPanel.setLayout(new BorderLayout());
        commentArea         = new MyTextArea();
        commentArea.setLineWrap(true);
        commentArea.setWrapStyleWord(true);
        // Edits in the own-comment box go to MyCommentListener, which writes them onto
        // currentBoard and, when online, schedules the send.
        commentArea.getDocument().addDocumentListener(new MyCommentListener());
        commentArea.setMinimumSize(minimumSize);
        JScrollPane         commentScrollPane       = new JScrollPane(commentArea);
        commentScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        commentScrollPane.setMinimumSize(minimumSize);
        recordControlPanel.add(commentScrollPane, BorderLayout.CENTER);
        JPanel              goodForPanel            = new JPanel();
        goodForPanel.setLayout(new GridLayout(0, 5));
        JButton             bBB                     = new JButton("BB");
        // The five good-for buttons keep GB and GW exclusive, since setting one clears the other.
        // Online, each change is sent as 'SETPROP key value x y' with the node's record column and
        // row, for example 'SETPROP GB 2 3 0' for column 3, row 0; clear sends the key GBWC with
        // the value x.
        bBB.addActionListener(ev -> {
            currentBoard.clearProp("GW");
            currentBoard.setProp("GB", "2");
            if (online) {
                Dimension gc                        = TorusUtils.getGCoords(currentBoard);
                output.println("SETPROP GB 2 " + gc.width + " " + gc.height);
            }
            recordDraw.repaint();
        });
        bBB.setMargin(noInsets);
        bBB.setMinimumSize(minimumSize);
        goodForPanel.add(bBB);
        JButton             bB                      = new JButton("B");
        bB.addActionListener(ev -> {
            currentBoard.clearProp("GW");
            currentBoard.setProp("GB", "1");
            if (online) {
                Dimension gc                        = TorusUtils.getGCoords(currentBoard);
                output.println("SETPROP GB 1 " + gc.width + " " + gc.height);
            }
            recordDraw.repaint();
        });
        bB.setMargin(noInsets);
        bB.setMinimumSize(minimumSize);
        goodForPanel.add(bB);
        JButton             bC                      = new JButton("clear");
        bC.addActionListener(ev -> {
            currentBoard.clearProp("GW");
            currentBoard.clearProp("GB");
            if (online) {
                Dimension gc                        = TorusUtils.getGCoords(currentBoard);
                output.println("SETPROP GBWC x " + gc.width + " " + gc.height);
            }
            recordDraw.repaint();
        });
        bC.setMargin(noInsets);
        bC.setMinimumSize(minimumSize);
        goodForPanel.add(bC);
        JButton             bW                      = new JButton("W");
        bW.addActionListener(ev -> {
            currentBoard.clearProp("GB");
            currentBoard.setProp("GW", "1");
            if (online) {
                Dimension gc                        = TorusUtils.getGCoords(currentBoard);
                output.println("SETPROP GW 1 " + gc.width + " " + gc.height);
            }
            recordDraw.repaint();
        });
        bW.setMargin(noInsets);
        bW.setMinimumSize(minimumSize);
        goodForPanel.add(bW);
        JButton             bWW                     = new JButton("WW");
        bWW.addActionListener(ev -> {
            currentBoard.clearProp("GB");
            currentBoard.setProp("GW", "2");
            if (online) {
                Dimension gc                        = TorusUtils.getGCoords(currentBoard);
                output.println("SETPROP GW 2 " + gc.width + " " + gc.height);
            }
            recordDraw.repaint();
        });
        bWW.setMargin(noInsets);
        bWW.setMinimumSize(minimumSize);
        goodForPanel.add(bWW);
        // The button row is a fifth of the stored record panel height.
        goodForPanel.setPreferredSize(new Dimension(0, parsedPreferences[5] / 5));
        recordControlPanel.add(goodForPanel, BorderLayout.SOUTH);
        displayCommentArea  = new JTextArea();
        displayCommentArea.setLineWrap(true);
        displayCommentArea.setWrapStyleWord(true);
        displayCommentArea.setMinimumSize(minimumSize);
        displayCommentArea.setEditable(false);
        JScrollPane         displayCommentScrollPane= new JScrollPane(displayCommentArea);
        displayCommentScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        displayCommentScrollPane.setMinimumSize(minimumSize);
        if (online) {
            // Online, the own box and the shared box sit side by side with the tree to their
            // right; offline, only the own box stands next to the tree.
            commentSplitPane                        = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, recordControlPanel, displayCommentScrollPane);
            commentSplitPane.setDividerLocation(parsedPreferences[7]);
            // Moving the mouse over either comment box also restarts the send timer, so a comment
            // is held back while the user is still working around the boxes, not only while
            // typing.
            commentArea.addMouseMotionListener(new MouseMotionAdapter() {

                @Override
                public void mouseMoved(MouseEvent e) {
                    commentTimer.restart();
                    super.mouseMoved(e);
                }

            });
            displayCommentArea.addMouseMotionListener(new MouseMotionAdapter() {

                @Override
                public void mouseMoved(MouseEvent e) {
                    commentTimer.restart();
                    super.mouseMoved(e);
                }

            });
            recordInternalSplitPane                 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, commentSplitPane, recordDraw);
        } else {
            recordInternalSplitPane                 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, recordControlPanel, recordDraw);
        }
        if (online) {
            recordInternalSplitPane.setDividerLocation(parsedPreferences[8]);
        } else {
            recordInternalSplitPane.setDividerLocation(parsedPreferences[7]);
        }
        recordPanel.add(recordInternalSplitPane, BorderLayout.CENTER);
        recordDraw.addMouseListener(new MyRecordMouseListener());
        recordDraw.addMouseMotionListener(new MyRecordMouseMotionListener());
        // Each resize re-centres the record view on the current node through resetPan.
        recordPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent evt) {
                recordDraw.resetPan();
                recordDraw.repaint();
            }
        });
        JPanel              gameAndControl          = new JPanel();
        gameAndControl.setLayout(new BorderLayout());
        gameAndControl.add(controlPanel, BorderLayout.WEST);
        gameAndControl.add(drawing, BorderLayout.CENTER);
        if (online) {
            gcAndLobby                              = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, gameAndControl, lobbyPanel);
            // The lobby gets the stored lobby width at the right and the record panel the stored
            // height at the bottom; for example, a 1600 px frame with a lobby width of 500 puts
            // this divider at 1100.
            gcAndLobby.setDividerLocation(parsedPreferences[3] - parsedPreferences[6]);
            gclAndRecord                            = new JSplitPane(JSplitPane.VERTICAL_SPLIT, gcAndLobby, recordPanel);
            gclAndRecord.setDividerLocation(parsedPreferences[4] - parsedPreferences[5]);
            frame.getContentPane().add(gclAndRecord);
            //timer that sends the comment string to the server after a second of inactivity
            commentTimer                            = new Timer(1000,
                    (ActionEvent actionEvent) -> {
                        // Runs once, 1000 ms after the last restart. It sends 'COMMENT x y text'
                        // for the current node with newlines as tabs, but only when the text
                        // differs from oldComment, and it clears sentLock in every case so the
                        // next edit sends LOCK_COMMENT again.
                        Dimension gc                = TorusUtils.getGCoords(currentBoard);
                        if (!commentArea.getText().equals(oldComment)) {
                            output.println("COMMENT " + gc.width + " " + gc.height + " " + commentArea.getText().replace('\n', '\t')); //TODO: limit size
                            oldComment      = commentArea.getText();
                        }
                        sentLock            = false;
                    });
            // Non-repeating and stopped, so it runs only after a listener restarts it.
            commentTimer.setRepeats(false);
            commentTimer.stop();
        } else {
            gcAndRecord                             = new JSplitPane(JSplitPane.VERTICAL_SPLIT, gameAndControl, recordPanel);
            gcAndRecord.setDividerLocation(parsedPreferences[4] - parsedPreferences[5]);
            frame.getContentPane().add(gcAndRecord);
        }
        frame.setVisible(true);
        if (maximize) {
            frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
        }
        
        
        if (useDefault) {
            showMessage("Using default UI parameters.");
        }
        //end gui init
        
        recordPanX          = 5 * recordDraw.cellSize / 8;
        // With a cellSize of 40, the record starts panned 25 px right and 25 px down.
        recordPanY          = 5 * recordDraw.cellSize / 8;
    }

    /**
    Shows a beep and message box.
    @param m The message to show.
     */
    static void showMessage(String m) {
        // The dialog is modal, so callers such as the read loop in main wait until the user closes
        // it.
        Toolkit.getDefaultToolkit().beep();
        JOptionPane.showMessageDialog(frame, m);
    }

    /**
     * For translating between ints and the letters used in Go.
     * @param index The integer to be translated.
     * @return The character that the integer corresponds to.
     */
    static char intToChar(int index) {
        // Maps 0 to 'a' through 8 to 'i', the largest size main allows, and gives a space for any
        // other index; the board panel uses it for column labels.
        return switch (index) {
            case 0 -> 'a';
            case 1 -> 'b';
            case 2 -> 'c';
            case 3 -> 'd';
            case 4 -> 'e';
            case 5 -> 'f';
            case 6 -> 'g';
            case 7 -> 'h';
            case 8 -> 'i';
            default -> ' ';
        };
    }

    /**
     * For translating between letters and ints.
     * @param text The character to be translated.
     * @return The integer that the character corresponds to.
     */
    static int charToInt(String text) {
        // Only the first character is read, so an empty string throws. Several letters share a
        // value: 'a', 'k' and 't' all give 0, 'i', 'j' and 's' give 8, and any letter not listed
        // gives -1.
        if (text.charAt(0) == 'a' || text.charAt(0) == 't' || text.charAt(0) == 'k') {
            return 0;
        } else if (text.charAt(0) == 'b' || text.charAt(0) == 'l') {
            return 1;
        } else if (text.charAt(0) == 'c' || text.charAt(0) == 'm') {
            return 2;
        } else if (text.charAt(0) == 'd' || text.charAt(0) == 'n') {
            return 3;
        } else if (text.charAt(0) == 'e' || text.charAt(0) == 'o') {
            return 4;
        } else if (text.charAt(0) == 'f' || text.charAt(0) == 'p') {
            return 5;
        } else if (text.charAt(0) == 'g' || text.charAt(0) == 'q') {
            return 6;
        } else if (text.charAt(0) == 'h' || text.charAt(0) == 'r') {
            return 7;
        } else if (text.charAt(0) == 'j' || text.charAt(0) == 's' || text.charAt(0) == 'i') {
            return 8;
        } else {
            return -1;
        }
    }

    /**
     * Sets the comment of currentBoard as well as the boxes with the same comment value.
     * @param comment
     */
    private static void setComment(String comment) {
        // Writes the comment onto currentBoard, as C on a move node or GC on the root, removes the
        // property when the text is empty, and shows the text in both boxes. The programmatic flag
        // stops MyCommentListener from writing it again or sending LOCK_COMMENT.
        commentArea.setProgrammaticChange(true);

        if (currentBoard.getParent() != null) {
            if (comment.length() > 0) {
                currentBoard.setProp("C", comment);
            } else {
                currentBoard.clearProp("C");
            }
        } else {
            if (comment.length() > 0) {
                currentBoard.setProp("GC", comment);
            } else {
                currentBoard.clearProp("GC");
            }
        }
        commentArea.setText(comment);
        displayCommentArea.setText(comment);
        commentArea.setCaretPosition(commentArea.getDocument().getLength());

        commentArea.setProgrammaticChange(false);
    }

    /**
     * Prompts the user for their preferred color
     * @return -1 - white, 0 - random or no choice, 1 - black
     */
    private static int colorQuery() {
        int o                   = JOptionPane.showOptionDialog(frame, "What is your preferred color?", "Select color", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                new String[] { "White", "Random", "Black" }, null);
        // A closed dialog returns -1 and counts as Random; otherwise the option index 0, 1 or 2 is
        // shifted to -1, 0 or 1.
        if (o                   == -1) {
            return 0;
        }
        return o                - 1;
    }

    /**
     * Enables or disables the new game button.
     * @param active Whether or not to set it active.
     */
    private static void setActive(boolean active) {
        // newGameButton exists only offline, so online this only lays out and repaints the control
        // panel again.
        if (newGameButton != null) {
            newGameButton.setEnabled(active);
        }
        controlPanel.revalidate();
        controlPanel.repaint();
    }

    /**
     * Cleans up everything and saves user defaults - call before exiting program. In case it was closed out the game before
     * formally quitting, pushes quit message, and then closes the connection
     * @param forceDown whether the server shut down.
     */
    private static void shutDown(boolean forceDown) {
        // QUIT is sent only when this client chose to leave, not when the server went away.
        // Closing the streams makes the blocked readLine in main throw, and shuttingDown, set
        // first, keeps that exception quiet.
        if (online) {
            try {
                shuttingDown    = true; //for suppressing exceptions while reading console output
                if (!forceDown) {
                    output.println("QUIT");
                }
                output.close();
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        if (forceDown) {
            showMessage("Server has shut down, exiting...");
        }

        //save the user defaults
        try {
            PrintWriter         out             = null;

            try {
                // Rewrites the settings file in the layout buildGUI reads: the version line, then
                // a line such as 'false 10 20 1280 720 240 400 300 600 1 true ', then username and
                // ip. The record height and lobby width are stored as distances from the window's
                // bottom and right edges.
                out                             = new PrintWriter(new FileOutputStream(new File(thisPath, "TorusClientData.txt")));
                out.println(TorusUtils.VERSION);
                // True only when the window state is exactly MAXIMIZED_BOTH.
                out.print((frame.getExtendedState() == JFrame.MAXIMIZED_BOTH) + " ");
                out.print(frame.getX() + " " + frame.getY() + " " + frame.getWidth() + " " + frame.getHeight() + " ");
                if (online) {
                    out.print(frame.getHeight() - gclAndRecord.getDividerLocation() + " "); //Record panel height
                    out.print(frame.getWidth() - gcAndLobby.getDividerLocation() + " "); //Lobby panel width
                } else {
                    out.print(frame.getHeight() - gcAndRecord.getDividerLocation() + " "); //Record panel height
                    // Offline there is no lobby and no separate comment pane, so indexes 6 and 8
                    // are written back as loaded, which keeps the online layout for the next
                    // online session.
                    out.print(parsedPreferences[6] + " "); //Lobby panel width is kept unchanged
                }
                if (online) {
                    out.print(commentSplitPane.getDividerLocation() + " ");
                    out.print(recordInternalSplitPane.getDividerLocation() + " ");
                } else {
                    out.print(recordInternalSplitPane.getDividerLocation() + " ");
                    out.print(parsedPreferences[8] + " ");
                }
                out.print(viewMode.getValue() + " ");
                out.print(showPopupCheckbox.isSelected() + " ");
                out.print("\n");
                out.println(username);
                out.println(ip);
            } catch (IOException ex) {
                ex.printStackTrace();
                showMessage("Something went wrong saving user defaults.\n");
            } finally {
                try {
                    Objects.requireNonNull(out).close();
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            System.out.println("Something went wrong saving user defaults.");
        }

        // Every call ends the program, whether or not the settings were saved.
        System.exit(0);
    }

    /**
     * sets the visibility of the loginframe
     * @param visible
     */
    private static void setLoginFrame(boolean visible) {
        if (visible) {
            loginFrame.setVisible(true);
            if (!userNameField.getText().equals("")) {
                passwordField.grabFocus();
            } else {
                userNameField.grabFocus();
            }
        } else {
            loginFrame.setVisible(false);
        }
    }

    /**
     * Finds the x index that the mouse position corresponds to
     * @return x index
     */
    private static int getGhostX() {
        // Rounds the mouse x to the nearest grid line by adding half a spacing before truncating,
        // removes the scroll and wraps the result onto the board. With xBorder 34, lineSpacing 40
        // and ghostX 99: (99-34+20)/40 = 2, and with scrollX 3 the column is mod(2-3) = 8.
        return mod((int) ((ghostX - xBorder + lineSpacing / 2) / lineSpacing) - scrollX);
    }

    /**
     * Finds the y index that the mouse position corresponds to
     * @return y index
     */
    private static int getGhostY() {
        // Uses the same rounding on the y axis, against yBorder and scrollY.
        return mod((int) ((ghostY - yBorder + lineSpacing / 2) / lineSpacing) - scrollY);
    }

    //REGION: Graphics classes
    
    static class MyDrawPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        //region Graphical functions for converting board coordinates into real coordinates

        protected static int gToRX(       int g,
                                        int pieceSize) {
            // Gives the left or top pixel of a piece of pieceSize centred on line g. Both helpers
            // use the xBorder, yBorder and lineSpacing from the latest paint, so they only give
            // sensible results after one paint.
            return xBorder + (int) Math.floor(g        * lineSpacing) - pieceSize/2;
        }

        protected static int gToRY(       int g,
                                        int pieceSize) {
            return yBorder + (int) Math.floor(g        * lineSpacing) - pieceSize/2;
        }

        /**
         * Paints the board.
         */
        @Override
        public void paintComponent(
                Graphics      graphics) {
            Graphics2D        g               = (Graphics2D) graphics;
            RenderingHints    rh              = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHints(rh);
            g.setColor(new Color(255,
                    230,
                    140));
            // Fills an area the size of the frame in the board colour, which covers the panel at
            // any size it can take inside the frame.
            g.fillRect(0,
                    0,
                    frame.getWidth(),
                    frame.getHeight());
            int       numLines        = 0;
            // lineSpacing and the borders are recomputed on every paint from the panel size, and
            // the mouse handlers use the values from the latest paint.
            lineSpacing               = 0;
            //Arbitrary numbers for the border locations
            xBorder = 18;
            yBorder = 29;
            int height = drawing.getHeight();
            int width = drawing.getWidth();
            // Lines per side are size times 1, 2 or 3 tiles, for example 18 for a 9x9 board in the
            // 2x2 view.
            if (viewMode == ViewMode.ONE_BY_ONE) {
                numLines              = size;
            } else if(viewMode == ViewMode.TWO_BY_TWO) {
                numLines              = 2       * size;
            } else if(viewMode == ViewMode.THREE_BY_THREE) {
                numLines              = 3       * size;
            }

            // The smaller of the usable width and height sets the spacing. For an 800x900 panel
            // with 18 lines, 800-36=764 is below 900-58=842, so the spacing is 764/17.75 ≈ 43.0,
            // pieces are 33 px and each border grows by 16.
            if (width - xBorder* 2 < height - (yBorder + 5 + 12 + 12)) {
                //Width is the limiting dimension
                lineSpacing           = (width - xBorder* 2) / (numLines - 0.25);
            } else {
                lineSpacing           = (height - yBorder* 2) / (numLines - 0.25);
            }
            int pieceSize             = (int)(lineSpacing/1.3);
            // The borders move in by half a piece so the outermost stones aren't cut off at the
            // panel edge.
            xBorder                   += pieceSize/2;
            yBorder                   += pieceSize/2;

            //Initialize colors and draw the current turn
            g.setColor(Color.black);
            g.drawString("Turn: ",
                    3,
                    12);
            // The turn marker is a black disc when black is to move and a white disc otherwise.
            if (!currentBoard.getTurn()) {
                g.setColor(Color.white);
            }
            g.fillOval(33,
                    2,
                    11,
                    11);
            g.setColor(Color.black);

            //Draw the go board grid and coordinates
            for (int e          = 0; e < numLines; e++) {
                // Column letters and row numbers follow the scroll; after scrolling by 3, the
                // first column is labelled mod(0-3) = 8, shown as 'I'.
                g.drawString(Character.toString(intToChar(mod(e - scrollX))).toUpperCase(), xBorder + (int)Math.floor(e * lineSpacing) - 4, 24);
                g.drawLine (xBorder + (int)Math.floor(e * lineSpacing),
                        yBorder,
                        xBorder + (int)Math.floor(e * lineSpacing),
                        yBorder + (int)Math.floor((numLines - 1) * lineSpacing));
                g.drawString(Integer.toString(mod(e - scrollY) + 1), 3, yBorder + (int)Math.floor(e * lineSpacing) + 3);
                g.drawLine (xBorder,
                        yBorder + (int)Math.floor(e * lineSpacing),
                        xBorder + (int)Math.floor((numLines - 1) * lineSpacing),
                        yBorder + (int)Math.floor(e * lineSpacing));
            }

            // Each tile cell asks the board for the state at (x - scrollX, y - scrollY): 1 draws
            // black, -1 draws white and 0 draws nothing.
            for (int x          = 0; x < numLines; x++) {
                for (int y          = 0; y < numLines; y++) {
                    int         s           = currentBoard
                            .getState(x - scrollX,
                                    y - scrollY);

                    //Draw the piece
                    if (s != 0) {
                        if (s   == 1) {
                            g.setColor(Color.black);
                        }
                        if (s   == -1) {
                            g.setColor(Color.white);
                        }

                        g.fillOval(gToRX(x, pieceSize), gToRY(y, pieceSize), pieceSize, pieceSize);
                    }

                    // A small red dot marks the last move in every tile copy that shows it.
                    if (s != 0
                            && mod(x - scrollX)
                            == currentBoard.getLastPlayedX()
                            && mod(y - scrollY)
                            == currentBoard.getLastPlayedY()) {
                        g.setColor(Color.red);
                        g.fillOval(gToRX(x, pieceSize) + pieceSize / 2 - Math.max(pieceSize / 10, 1),
                                yBorder + (int) Math.floor(y * lineSpacing) - Math.max(pieceSize / 10, 1),
                                Math.max(pieceSize / 5, 2),
                                Math.max(pieceSize / 5, 2));
                    }
                }
            }

            // draw reports that an animation has finished through its return value, and finished
            // ones are removed after the loop. The copy-on-write list lets the read loop and the
            // click handler add animations during painting.
            ArrayList<PieceAnimation>   toRemove= new ArrayList<PieceAnimation>();
            for (PieceAnimation p : pieceAnimations) {
                if (p.draw(g, pieceSize)) {
                    toRemove.add(p);
                }
            }
            for (PieceAnimation p : toRemove) {
                pieceAnimations.remove(p);
            }

            //draw the ghost piece that appears when hovering over a coordinates
            if (gameMode == ClientStates.SPECTATE || gameMode == ClientStates.LOBBY) {
                // Ghost colour is grey in the lobby and while spectating, black offline when black
                // is to move or online when playing black, and white otherwise.
                g.setColor(new Color(100, 100, 100, 128));
            } else if ((!online && currentBoard
                    .getTurn())
                    || myColor) {
                g.setColor(new Color(0, 0, 0, 128)); //black ghost when black is to place
            } else {
                g.setColor(new Color(255, 255, 255, 128)); //otherwise draw a white ghost
            }

            for (int x          = 0; x < numLines; x++) {
                for (int y          = 0; y < numLines; y++) {
                    // The ghost is drawn only on an empty cell, at every tile copy of the hovered
                    // cell. check returns a pair whose key is true for an illegal move (the click
                    // handler sends a move only when the key is false), and in that case a red X
                    // is drawn instead of a stone.
                    if ((currentBoard.getState(getGhostX(), getGhostY()) == 0 && getGhostX() == mod(x - scrollX)
                            && getGhostY() == mod(y - scrollY))) {
                        //If the move would be illegal, draw an X instead.
                        if ((online
                                && currentBoard.check(myColor, (x
                                - scrollX)
                                % size, (y
                                - scrollY)
                                % size)
                                .getKey()) || (!online
                                && currentBoard.check(currentBoard.getTurn(), (x
                                - scrollX)
                                % size, (y
                                - scrollY)
                                % size)
                                .getKey())) {
                            g.setColor(Color.RED);
                            g.drawLine (gToRX(x, pieceSize), gToRY(y, pieceSize), gToRX(x, pieceSize) + pieceSize, gToRY(y, pieceSize) + pieceSize);
                            g.drawLine (gToRX(x, pieceSize) + pieceSize, gToRY(y, pieceSize), gToRX(x, pieceSize), gToRY(y, pieceSize) + pieceSize);
                        } else {
                            g.fillOval(gToRX(x, pieceSize),
                                    gToRY(y, pieceSize),
                                    pieceSize,
                                    pieceSize);
                        }
                    }
                }
            }

            //If piece placement is locked, display warning text
            if (!canClick) {
                g.setColor(Color.RED);
                g.setFont(new Font("default",
                        Font.BOLD,
                        FONTSIZE));
                // The text is placed by subtracting a fixed 150 px from the panel's middle.
                g.drawString("PLACING PIECES LOCKED, PRESS CTRL TO TOGGLE",
                        drawing.getWidth() / 2 - 150,
                        16);
            }
        }
    }

    /**
     * Draws the whole game tree as rows of thumbnail boards joined by lines, with the current node
     * ringed in red, and converts between tree column/row and pixels for the record mouse
     * handlers.
     */
    static class MyRecordDrawPanel extends JPanel {
        private static final long serialVersionUID = 2L;
        /**
         * Thumbnail size in pixels; each tree column and row takes cellSize + 10 = 50 px, gap
         * included.
         */
        private final int cellSize = 40;

        @Override
        public void paintComponent(
                Graphics      graphics) {
            Graphics2D        g               = (Graphics2D) graphics;
            RenderingHints    rh              = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHints(rh);
            g.setColor(new Color(80,
                    80,
                    100));
            // A fixed 7000x7000 area is filled instead of the panel size, which covers the visible
            // area for any panel up to that size.
            g.fillRect(0,
                    0,
                    7000,
                    7000);
            Stroke            stroke          = new BasicStroke(2f);
            g.setStroke(stroke);
            // gx and gy are the column and row of the node being drawn, py is the row of its
            // parent, and maxGX is the furthest column reached, used for the column markers.
            int               gx          = 0,
            gy          = 0,
            py          = 0,
            maxGX       = 0;
            Board             cn              = currentBoard;
            // The three stacks move together: each pending side branch keeps its first node, the
            // column it starts in and the row of its parent.
            Stack<Board>      toBranch        = new Stack<Board>();
            Stack<Integer>    toBranchX       = new Stack<Integer>(),
                    toBranchY       = new Stack<Integer>();

            //trace back up the tree to the original board
            while (cn.getParent()           != null) {
                // Drawing always starts from the root, whichever node is current.
                cn                          = cn.getParent();
            }

            boolean           done            = false;

            while (!done) {
                //keep track of the furthest column for the move markers
                if (gx                      > maxGX) {
                    maxGX                   = gx;
                }

                //draw the lines out to the children
                if (cn.hasChildren()) {
                    g.setColor(Color.black);
                    // Children after the first are pushed from last to second, so the second child
                    // is popped first and lands on the next row down; the first child continues
                    // the current row.
                    for (int i                  = cn.getChildrenNum() - 1; i > 0; i--) {
                        toBranch.push(cn.getChild(i));
                        toBranchX.push(gx+         1);
                        toBranchY.push(gy);
                    }
                    // A short horizontal stub to the right of any node that has children.
                    g.drawLine(gToRx(gx) + cellSize + 5, gToRy(gy) + cellSize / 2 + 5, gToRx(gx) + cellSize + 5 + cellSize / 4 + 1, gToRy(gy) + cellSize / 2 + 5);
                }

                //add a vertical line segment to this piece
                if ((cn.getParent() != null) && (py != gy)) {
                    // A node that starts a new row gets a vertical line up to its parent's row and
                    // a stub into its cell. For a root with children A and B, A is drawn at (1,0);
                    // B, pushed as (1,0), is popped with gy 1, so a line joins rows 0 and 1 just
                    // left of column 1.
                    g.drawLine(gToRx(gx - 1) + cellSize + cellSize / 4 + 3, gToRy(gy) + cellSize / 2 + 5, gToRx(gx - 1) + cellSize + cellSize / 4 + 3, gToRy(py) + cellSize / 2 + 5);
                    g.drawLine(gToRx(gx - 1) + cellSize + cellSize / 4 + 3, gToRy(gy) + cellSize / 2 + 5, gToRx(gx - 1) + cellSize + 5 + cellSize / 4 + 1 + 3, gToRy(gy) + cellSize / 2 + 5);
                }

                //draw an outline if it's the current spot
                if (cn.getID()              == currentBoard.getID()) {
                    g.setColor(Color.red);
                    // The ring is 46 px, 3 px larger than the 40 px thumbnail on each side.
                    g.drawOval(gToRx(gx) + 5 - 3,gToRy(gy) + 5 - 3, 46, 46);
                    g.setColor(Color.black);
                }

                //draw the board (with text and everything!)
                g.drawImage(cn.draw(cellSize, 18), gToRx(gx) + 5,gToRy(gy) + 5, null);

                //prepare for next iteration
                if (cn.hasChildren()) {     //continue on the first fork
                    // The walk is depth first: it follows the first child along the row, and at a
                    // leaf it pops the latest branch, which moves down one row. gy only grows, so
                    // each branch gets its own row.
                    cn                      = cn.getChild(0);
                    gx++;
                    py                      = gy;
                } else if (toBranch.size()  > 0) { //fork to any others
                    cn                      = toBranch.pop();
                    gx                      = toBranchX.pop();
                    py                      = toBranchY.pop();
                    gy++;
                } else {
                    done                    = true;
                }
            }
            g.setColor(new Color(12, 12, 155));
            g.setFont(new Font("default", Font.BOLD, FONTSIZE));
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 9 }, 0));
            // Dashed column markers every 5 columns up to the furthest column drawn; their labels
            // sit at a fixed y of 24 rather than following the pan.
            for (int i = 5; i <= maxGX; i += 5) {
                g.drawLine(gToRx(i) - 2, (recordPanY % 18), gToRx(i) - 2, 7000);
                g.drawString(Integer.toString(i), gToRx(i) + 3 - 2, 24);
            }
        }

        /**
         * Tree coordinates become pixels as a 5 px margin plus 50 px per step plus the pan. rToGx
         * and rToGy invert this: with a pan of 25, a click at x 140 gives (140-5-25)/50 = 2.
         */
        private int gToRx(int x) {
            return 5 + x * (cellSize + 10) + recordPanX;
        }

        private int gToRy(int y) {
            return 5 + y * (cellSize + 10) + recordPanY;
        }

        private int rToGx(int x) {
            return (x - 5 - recordPanX) / (cellSize + 10);
        }

        private int rToGy(int y) {
            return (y - 5 - recordPanY) / (cellSize + 10);
        }

        /**
         * Shifts the pan just enough to keep the current node's cell between 10 px from the left
         * and top edges and 50 px short of the right and bottom edges, leaving the pan alone if it
         * already fits. In a 400 px wide panel, a cell at x 600 gets a target of 350, cutting
         * recordPanX by 250.
         */
        void resetPan() {
            Dimension           currentGC       = TorusUtils.getGCoords(currentBoard);
            int                 cbx             = gToRx(currentGC.width);
            int                 cby             = gToRy(currentGC.height);
            int                 targetX         = cbx,
                    targetY         = cby;
            if (cbx                             < 10) {
                targetX                         = 10;
            }
            if (cbx                             > this.getSize().width - 50) {
                targetX                         = this.getSize().width - 50;
            }
            if (cby                             < 10) {
                targetY                         = 10;
            }
            if (cby                             > this.getSize().height - 50) {
                targetY                         = this.getSize().height - 50;
            }
            recordPanX                          = targetX - (gToRx(currentGC.width) - recordPanX);
            recordPanY                          = targetY - (gToRy(currentGC.height) - recordPanY);
        }

        void resetMousePan(int mouseX, int mouseY) {
            Dimension           currentGC       = TorusUtils.getGCoords(currentBoard);
            // Pans so the current node's cell is centred on the given point, with its left edge 25
            // px, half a step, left of mouseX.
            recordPanX          = mouseX - (cellSize + 10) / 2 - (gToRx(currentGC.width) - recordPanX);
            recordPanY          = mouseY - (cellSize + 10) / 2 - (gToRy(currentGC.height) - recordPanY);
        }
    }

    /**
     * Redraws board and record panel
     */
    protected static void redraw() {
        drawing.repaint();
        recordDraw.repaint();
    }

    /**
     * syncButton is enabled only when the current board doesn't carry the CM property
     */
    private static void checkSyncState() {
        // MyMouseListener also checks CM before it accepts an online move, so Return is offered
        // while the viewed node lacks CM.
        syncButton.setEnabled(!currentBoard.hasProp("CM"));
    }

    /**
     * Because in Java the remainder from a negative number is negative.<br>
     * This version of modulus makes sure the return value is between 0 and size - 1
     * @param n What is the number being taken modulus of
     * @return The proper modulo of [n]
     */
    private static int mod(int n) {
        return TorusUtils.mod(n, size);
    }

    //REGION: Listener classes

    //Listen to the torus item
    static class MyMouseListener implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Clicks do nothing while lock is set, as in the lobby or while spectating, or while
            // Ctrl has turned placement off; only the left button places a stone.
            if (!lock && canClick) {
                if (e.getButton() == MouseEvent.BUTTON1) { //LMB = place a piece
                    //Activate the piece at the last ghost location, relative to the scroll
                    int x                           = getGhostX();
                    int y                           = getGhostY();
                    // Offline, both sides play on this client: the colour is the board's side to
                    // move, and addPiece applies the move locally and returns null for an illegal
                    // one.
                    if (!online) {
                        //if the current board hasn't declared a winner yet
                        if (currentBoard.getWin()   == 0) {
                            Board   newBoard        = currentBoard.addPiece(currentBoard.getTurn(), x, y, true);
                            if (newBoard != null) {
                                //add falling piece visualizations
                                for (int ix = 0; ix < size; ix++) {
                                    for (int iy = 0; iy < size; iy++) {
                                        // Stones that changed, other than the one placed, are
                                        // animated in every tile copy with the colour of the side
                                        // to move next, as loadBoardOnline does for online moves.
                                        if ((ix != x || iy != y)
                                                && newBoard
                                                .getState(ix, iy) != currentBoard.getState(ix, iy)) {
                                            for (int sx = 0; sx < viewMode.toSize(); sx++) {
                                                for (int sy = 0; sy < viewMode.toSize(); sy++) {
                                                    pieceAnimations.add(new PieceAnimation(sx * size + ix, sy * size + iy, !currentBoard
                                                            .getTurn()));
                                                }
                                            }
                                        }
                                    }
                                }

                                // setBoard also loads the new node's comment into the boxes, so
                                // after a move with no comment the boxes are empty.
                                setBoard(newBoard); //update current board

                                recordDraw.resetPan();
                                redraw();

                                //check whether the move produced a winner
                                if (newBoard.getWin() != 0) {
                                    String          winner;
                                    if (newBoard.getWin() == 1) {
                                        winner="Black";
                                    } else {
                                        winner="White";
                                    }
                                    // Only the first win reached is kept, so a later win in
                                    // another branch doesn't change the result that gets saved.
                                    if (firstWin == 0) {
                                        firstWin= newBoard.getWin();
                                    }
                                    showMessage(winner + " wins!");
                                }
                            }
                        }
                    } else if (!currentBoard
                            .hasProp("CM") && (currentBoard.getParent() != null || currentBoard.hasChildren())) {
                        // Online, a move is refused on a node without CM unless the tree is a
                        // single root; the user is pointed to a double-click, which sends
                        // JUMP_QUERY.
                        showMessage("You cannot make a move now.\nDouble-click to "
                                + "request to jump to this board state.");
                    } else if (currentBoard.getWin() == 0 && currentBoard
                            .getTurn()      == myColor) {
                        // Legality is checked here with the wrapped coordinates, and only a legal
                        // move is sent as 'MOVE x y'. The shown board changes only when the server
                        // answers with LOAD.
                        Pair<Boolean, String>           check   = currentBoard.check(myColor,
                                mod(x),
                                mod(y));
                        if (!check.getKey()) {
                            output.println("MOVE " + mod(x)
                                    + " "
                                    + mod(y));
                        } else {
                            showMessage(check.getValue());
                        }
                    } else {
                        showMessage("You can't make a move right now.");
                    }
                }
            }
        }

        @Override
        public void mouseEntered(    MouseEvent    e) {
        }

        @Override
        public void mouseExited(    MouseEvent    e) {
        }

        @Override
        public void mousePressed(    MouseEvent    e) {
            // Taking focus lets MyKeyListener receive Ctrl, and the press position anchors the
            // drag-scroll measurement.
            drawing.requestFocusInWindow();
            startDragX                          = e.getX();
            startDragY                          = e.getY();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }
    }

    //Move the ghost piece around gameboard based on mouse position, and scroll the board on drag
    static class MyMouseMotionListener implements MouseMotionListener {
        @Override
        public void mouseDragged(MouseEvent e) {
            // Each time the drag has moved at least one line spacing from its anchor, the board
            // scrolls one tile that way and the anchor resets. With a spacing of 43, a 50 px drag
            // right gives 50/43 = 1 and scrollX rises by one, while a 30 px drag gives 0 and
            // nothing happens yet.
            if (((e.getX() - startDragX) / (int) lineSpacing) > 0) {
                startDragX = e.getX();
                scrollX++;
                scrollX = mod(scrollX);
                redraw();
            }
            if (((e.getX() - startDragX) / (int) lineSpacing) < 0) {
                startDragX = e.getX();
                scrollX--;
                scrollX = mod(scrollX);
                redraw();
            }
            if (((e.getY() - startDragY) / (int) lineSpacing) > 0) {
                startDragY = e.getY();
                scrollY++;
                scrollY = mod(scrollY);
                redraw();
            }
            if (((e.getY() - startDragY) / (int) lineSpacing) < 0) {
                startDragY = e.getY();
                scrollY--;
                scrollY = mod(scrollY);
                redraw();
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Only the pixel position is kept here; getGhostX and getGhostY turn it into a cell
            // while painting.
            ghostX          = e.getX();
            ghostY          = e.getY();
            redraw();
        }
    }

    /**
     * Each view listener only sets viewMode and repaints; paintComponent derives all sizes from
     * it, and shutDown saves it.
     */
    static class MyStandardViewListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            viewMode        = ViewMode.ONE_BY_ONE;
            redraw();
        }
    }

    static class MyFourViewListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            viewMode        = ViewMode.TWO_BY_TWO;
            redraw();
        }
    }

    static class MyNineViewListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            viewMode       = ViewMode.THREE_BY_THREE;
            redraw();
        }
    }

    /**
     * Leaves the game locally at once and tells the server with EXIT_GAME; no reply is awaited.
     */
    static class MyExitButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            gameMode       = ClientStates.LOBBY;
            output.println("EXIT_GAME");
        }
    }

    static class MyNewGameListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Offline, this starts a fresh board and clears firstWin; online, it sends NEWGAME and
            // waits for CONFIRM or DENY.
            if (!online) {
                setBoard(new Board(size));
                redraw();
                firstWin   = 0;
                showMessage("New game started.");
            } else {
                output.println("NEWGAME");
                responseWait    = true;
                waitingFor      = WaitingFor.NEWGAME;
            }
        }
    }

    static class MyKeyListener implements KeyListener {
        @Override
        public void keyTyped(KeyEvent e) {

        }

        @Override
        public void keyPressed(KeyEvent e) {

        }

        @Override
        public void keyReleased(KeyEvent e) {
            // Releasing Ctrl toggles canClick, and the repaint shows or hides the warning line.
            if (e.getKeyCode()            == KeyEvent.VK_CONTROL) {
                canClick                  = !canClick;
            }
            drawing.repaint();
        }
    }

    /**
     * Builds the sgf text of the whole tree from its root. First it stamps the root with format,
     * app, user and size, the game name from shortName minus its last four characters ('game.sgf'
     * gives 'game'), a date when none is set, the result from firstWin and, in an online game
     * played here, the player names by colour. The properties stay on the root afterwards, and the
     * current node's ID is passed to saveString.
     */
    public static String getSaveString(String shortName) {
        Board           root;
        root                              = currentBoard;
        //trace back up the tree to the original board
        while (root.getParent()           != null) {
            root                          = root.getParent();
        }

        root.setProp("FF", "4");
        root.setProp("AP", "Torus" + TorusUtils.VERSION);
        root.setProp("US", username);
        root.setProp("SZ", "" + size);
        root.setProp("GN", shortName.substring(0, shortName.length() - 4));
        root.setProp("SZ", "" + size);
        // A date set once is kept, so a reloaded record keeps the date it already had.
        if (!root.hasProp("DT")) {
            root.setProp("DT", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        // firstWin -1 gives W+ and 1 gives B+; 2, set after the opponent concedes, gives a forfeit
        // win to myColor's side; 0 leaves any existing RE as it is.
        switch (firstWin) {
            case -1:
                root.setProp("RE", "W+");
                break;
            case 1:
                root.setProp("RE", "B+");
                break;
            case 2:
                if (myColor) {
                    root.setProp("RE", "B+F");
                } else {
                    root.setProp("RE", "W+F");
                }
                break;
            default:
                break;
        }
        if (online && gameMode != ClientStates.SPECTATE) { //a spectator keeps the players' names from the server
            if (myColor) {
                root.setProp("PB", username);
                root.setProp("PW", opponentName);
            } else {
                root.setProp("PW", username);
                root.setProp("PB", opponentName);
            }
        }
        return root.saveString(currentBoard.getID());
    }

    //Allow the user to save the game when clicking on the saveButton
    static class MySaveListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            JFileChooser        saveDialog;
            // The chooser opens at the last saved or loaded file and lists only folders and .sgf
            // files.
            if (lastFile != null) {
                saveDialog                                  = new JFileChooser(lastFile);
            } else {
                saveDialog                                  = new JFileChooser();
            }
            saveDialog.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if (f.isDirectory()) {
                        return true;
                    }

                    String              name                = f.getName();
                    return name.endsWith(".sgf");
                }

                @Override
                public String getDescription() {
                    return "*.sgf";
                }
            });
            saveDialog.setAcceptAllFileFilterUsed(false);
            if (saveDialog.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                String              destination     = saveDialog.getSelectedFile().getAbsolutePath();
                // A name typed without the extension gets .sgf added, which also lets
                // getSaveString cut four characters for GN.
                if (!destination.endsWith(".sgf")) {
                    destination                     = destination + ".sgf";
                }
                lastFile                            = new File(destination);
                PrintWriter         out             = null;

                try {
                    // An existing file of that name is overwritten.
                    out                             = new PrintWriter(new FileOutputStream(destination));
                    out.println(getSaveString(lastFile.getName()));
                } catch (IOException ex) {
                    showMessage("Something went wrong\n");
                } finally {
                    try {
                        Objects.requireNonNull(out).close();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    //Allow the user to load the game when clicking on the loadButton
    static class MyLoadListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Loading from a file works only offline.
            if (!online) {
                JFileChooser            loadDialog;
                
                if (lastFile != null) {
                    loadDialog                  = new JFileChooser(lastFile);
                } else {
                    loadDialog                  = new JFileChooser();
                }
                loadDialog.setFileFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        if (f.isDirectory()) {
                            return true;
                        }

                        String              name= f.getName();
                        return name.endsWith(".sgf");
                    }

                    @Override
                    public String getDescription() {
                        return "*.sgf";
                    }
                });
                loadDialog.setAcceptAllFileFilterUsed(false);
                File                destination     = loadDialog.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? loadDialog.getSelectedFile() : null;
                if (destination != null) {
                    lastFile                        = destination;
                    StringBuilder       fullString  = new StringBuilder();
                    try (BufferedReader load        = new BufferedReader(new FileReader(destination))) {
                        // Each line read gets a newline appended, so the last newline is cut
                        // before parsing; an empty file returns early.
                        while (load.ready()) {
                            fullString.append(load.readLine());
                            fullString.append("\n");
                        }
                    } catch (Exception ex) {
                        showMessage("Something went wrong\n"
                                + ex.getMessage());
                        return;
                    }
                    if (fullString.length() == 0) {
                        return; //an empty file holds no game
                    }

                    // loadSgf's result goes through setBoard, which reports a null board and keeps
                    // the old one.
                    setBoard(TorusUtils.loadSgf(fullString.substring(0, fullString.length() - 1)));
                    recordDraw.resetPan();
                    redraw();
                }
            }
        }
    }

    static class MyMakeGameButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // A game can be made only from the lobby or while spectating.
            if (online && (gameMode == ClientStates.LOBBY || gameMode == ClientStates.SPECTATE)) {
                Object[]            options         = { "Casual", "From File", "Ranked" };
                int o                   = JOptionPane.showOptionDialog(frame, "Create a ranked or casual game?", "", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                StringBuilder         loadString      = new StringBuilder();
                if (o                   == -1) {
                    return;
                }
                // This remap and the later (o + 2) % 3 cancel out: Casual, From File and Ranked
                // give o = 1, 2, 0 here and send 0, 1, 2. The middle value 2 is the one that opens
                // the file chooser.
                o                       = (o + 1) % 3;
                
                if (o == 2) {
                    JFileChooser        loadDialog;
                    if (lastFile != null) {
                        loadDialog                  = new JFileChooser(lastFile);
                    } else {
                        loadDialog                  = new JFileChooser();
                    }
                    loadDialog.setFileFilter(new FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            if (f.isDirectory()) {
                                return true;
                            }

                            String              name= f.getName();
                            return name.endsWith(".sgf");
                        }

                        @Override
                        public String getDescription() {
                            return "*.sgf";
                        }
                    });
                    loadDialog.setAcceptAllFileFilterUsed(false);
                    File                destination = loadDialog.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? loadDialog.getSelectedFile() : null;
                    if (destination != null) {
                        lastFile                    = destination;
                        try (BufferedReader load    = new BufferedReader(new FileReader(destination))) {
                            while (load.ready()) {
                                loadString.append(load.readLine());
                                loadString.append("\n");
                            }
                        } catch (Exception ex) {
                            showMessage("Something went wrong\n"
                                    + ex.getMessage());
                        }
                    }
                }
                // The record is sent on the same line with tabs for newlines, and it is empty for
                // Casual, for Ranked or after a cancelled chooser. responseWait stays set while
                // the game waits for an opponent, which also blocks MyJoinGameListener.
                responseWait            = true;
                waitingFor              = WaitingFor.NEWGAME;
                output.println("MAKE_GAME " + ((o + 2) % 3) + " " + loadString.toString().replace("\n", "\t"));
                cancelGameButton.setVisible(true);
                makeGameButton.setVisible(false);
                frame.repaint();
                // The request list starts over for this new game.
                joinRequestComboBox.removeAllItems();
                joinRequestComboBox.addItem("No Requests");
            }
        }
    }

    /**
     * Online only: withdraws the waiting game, ends the wait and swaps the make and cancel buttons
     * back. START also calls it, so the buttons reset when a game begins.
     */
    private static void cancelGame() {
        if (online) {
            output.println("CANCEL_GAME");
            responseWait    = false;
            cancelGameButton.setVisible(false);
            makeGameButton.setVisible(true);
            frame.repaint();
            joinRequestComboBox.removeAllItems();
            joinRequestComboBox.addItem("No Requests");
        }
    }

    static class MyCancelGameButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            cancelGame();
        }
    }

    static class MyJoinGameListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Joining is refused while any reply is pending, including while the client's own game
            // waits for an opponent. Otherwise the owner's name, the text up to the first space,
            // is sent with JOIN and remembered in joinRequests.
            if (!online || responseWait) {
                showMessage("You must cancel your own game to join another!");
            } else {
                output.println("JOIN " + ((JButton) ev.getSource()).getText().split(" ")[0]);
                joinRequests.add(((JButton) ev.getSource()).getText().split(" ")[0]);
            }
        }
    }

    static class MySpectateGameListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Spectating can start only from the lobby. The board is locked, and the first
            // player's name, the text up to the first space, picks the game.
            if (online && !responseWait && gameMode == ClientStates.LOBBY) {
                gameMode        = ClientStates.SPECTATE;
                lock            = true;
                output.println("SPECTATE " + ((JButton) ev.getSource()).getText().split(" ")[0]);
            }
        }
    }

    static class MyLoginListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Names may not contain spaces, which split protocol lines, or ':', which separates
            // names from text in the shared comments.
            if (userNameField.getText().contains(" ")) {
                showMessage("Username cannot contain spaces.");
            } else if (userNameField.getText().contains(":")) {
                showMessage("Username cannot contain ':'");
            } else if (userNameField.getText().equals("")) {
                showMessage("You must enter a username.");
            } else {
                // First step of login; main handles the SALT_QUERY reply in its waiting branch,
                // hashes the password and sends LOGIN.
                responseWait    = true;
                waitingFor      = WaitingFor.SALT;
                output.println("SALT_QUERY " + userNameField.getText());
            }
        }
    }

    //Registers a new user with a salted password hash
    static class MyNewPlayerListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            try {
                boolean             stop            = false;
                if (userNameField.getText().contains(" ")) {
                    //Ensuring username doesn't contain spaces, easiest parsing on server end
                    showMessage("Username cannot contain spaces.");
                    stop        = true;
                } else if (userNameField.getText().equals("")) {
                    showMessage("You must enter a username.");
                    stop        = true;
                } else {
                    try {
                        // A name that parses as an int, such as '42', is refused, while '42a'
                        // passes.
                        Integer.parseInt(userNameField.getText());
                        showMessage("Username must be more than just a number.");
                        stop    = true;
                    } catch (Exception e) {
                    }
                }
                if (!stop) {
                    username    = userNameField.getText().trim();

                    String              password    = String.valueOf(passwordField.getPassword());
                    // A fresh salt is made here and sent along with the hash, so later logins can
                    // fetch it with SALT_QUERY.
                    String              salt        = TorusUtils.makeSalt();
                    String              hash        = TorusUtils.hash(password, salt);

                    output.println("NEWPLAYER " + username
                            + " "
                            + hash
                            + " "
                            + salt);
                    // The title is set before the server answers; DENYNEW resets it and reopens
                    // the login window.
                    frame.setTitle("Torus Lightweight Client v" + TorusUtils.VERSION + "  |  " + username);
                    setLoginFrame(false);
                }
            } catch (NoSuchAlgorithmException ex) {
                showMessage("Hashing problem.");
            } catch (Exception e) {
            }
        }
    }

    static class MyCancelLoginListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // shutDown sends QUIT, saves the settings and exits the program.
            shutDown(false);
            System.exit(0);
        }
    }

    static class MyRecordMouseListener implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            // The pixel position becomes a tree column and row, and traverseToGCoords gives null
            // when no node is drawn there.
            int                 tgx             = recordDraw.rToGx(e.getX());
            int                 tgy             = recordDraw.rToGy(e.getY());
            Board               cn              = TorusUtils.traverseToGCoords(currentBoard, tgx, tgy);

            // A double-click delivers a single click first, so the node is already shown when case
            // 2 runs. A single click only changes this client's view.
            switch (e.getClickCount()) {
                case 1    :
                    if (cn      != null) { //jump to the board
                        currentBoard            = cn;
                        redraw();
                        updateCommentBoxes();
                    }

                    break;
                case 2    :
                    if (cn      != null) { //jump to the board and, when online, ask the opponent to jump there too
                        // Online, JUMP_QUERY asks the opponent to move there too, and further
                        // jumps wait until a reply such as LOAD or DENY clears responseWait.
                        if (!responseWait) { //as long as there isn't a request pending
                            currentBoard        = cn;
                            if (online) {
                                responseWait    = true;
                                output.println("JUMP_QUERY " + tgx + " " + tgy);                        }
                            redraw();
                            updateCommentBoxes();
                        }
                    } else {
                        // Double-clicking empty space pans the record so the current node sits
                        // under the pointer.
                        recordDraw.resetMousePan(e.getX(), e.getY()); //center the clicked spot
                        redraw();
                    }

                    break;
            }

            // The Return button follows whichever node is now shown.
            checkSyncState();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Anchors a pan drag at the press position.
            recordPrevDragX     = e.getX();
            recordPrevDragY     = e.getY();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }
    }

    static class MyRecordMouseMotionListener implements MouseMotionListener {
        @Override
        public void mouseDragged(MouseEvent e) {
            // Pans by the mouse movement since the last event; moving 12 px right adds 12 to
            // recordPanX.
            recordPanX         += e.getX() - recordPrevDragX;
            recordPanY         += e.getY() - recordPrevDragY;

            recordDraw.repaint();

            //update the previous x/y
            recordPrevDragX     = e.getX();
            recordPrevDragY     = e.getY();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

    }

    /**
     * custom JTextArea that can differentiate between user edits and programmatic edits
     * since Document has no way of doing so.
     */
    static class MyTextArea extends JTextArea {
        /**
         * Set around the code's own setText calls so the document listener can skip them.
         */
        boolean                 isProgrammaticChange= false;

        void setProgrammaticChange(
                boolean       programmatic) {
            this.isProgrammaticChange   = programmatic;
        }

        boolean getProgrammaticChange() {
            return isProgrammaticChange;
        }
    }

    static class MyCommentListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent documentEvent) {
            doUpdate();
        }

        @Override
        public void removeUpdate(DocumentEvent documentEvent) {
            doUpdate();
        }

        @Override
        public void changedUpdate(DocumentEvent documentEvent) {
        }

        private void doUpdate() {
            if (commentArea.getProgrammaticChange()) {
                return; //a refresh of the boxes leaves the board's comment as it is
            }
            // A user edit is written at once onto currentBoard, as C on a move node or GC on the
            // root, and an empty box removes the property.
            if (commentArea.getText()
                    .length()   > 0) {
                if (currentBoard.getParent() != null) {
                    currentBoard.setProp("C", commentArea.getText());
                } else {
                    currentBoard.setProp("GC", commentArea.getText());
                }
            } else {
                if (currentBoard.getParent() != null) {
                    currentBoard.clearProp("C");
                } else {
                    currentBoard.clearProp("GC");
                }
            }

            if (online && !commentArea
                    .getProgrammaticChange()) {
                // Online, the first edit of a burst sends LOCK_COMMENT, and each edit restarts the
                // timer, which sends the text after a quiet second.
                if (!sentLock) {
                    output.println("LOCK_COMMENT");
                    sentLock    = true;
                }
                commentTimer.restart();
            }
        }
    }


    static class MyCloser extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent windowEvent) {
            // Closing either window saves the settings, sends QUIT when online and exits.
            shutDown(false);
        }
    }
}
