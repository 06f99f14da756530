package alvirel.toruslw;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class to represent a Torus Board. These boards are non-destructive, meaning that
 * moves (as opposed to edits) do not alter original instances of the Board class.
 * Individual positions are modelled as instances of Board, each with a state,
 * side to play, a reference to their parent board, and a function to produce the
 * next moves. Additionally, Boards in Torus represent captures and win-status.
 */
public class Board implements Serializable{
	/**
	 * Changing this value makes streams written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;
	
	// A 2D array of bytes modeling the position, where 1 correponds to black, and -1 to white.
	private final byte[][] state;
	// Win status of this move. 1 corresponds to black, -1 to white, 0 to no win.
	private byte win;
	// The x and y coordinate of the last move played to achieve this board.
	private byte lastPlayedX, lastPlayedY;
	// true if black plays next, false otherwise.
	private final boolean blackTurn;
	// An array list of all SGF properties/elements/tags on a node.
	private ArrayList<ArrayList<String>> props;
	// Size of the board.
	private int size;
	// A reference to the parent Board. Is null if there is no parent.
	private final Board parent;
	// An array list for children. Any number of children can be added, and children
	// will print in order of addition to any SGF representation.
	// Is empty if there are none.
	private final ArrayList<Board> children;
	// The number of captured stones at this position relative to the parent position.
	private final int captures;
	// The id of this board. Taken from idTicker on creation, or from the ID prop.
	private long id;
	// To be used only in the constructor. For every instantiation, this number will be incremented.
	private static long idTicker = 0;
	// The Board constructor for when node is a root node.
	Board(int size){
		this.state = new byte[size][size];
		this.size = size;
		this.blackTurn = true;
		this.parent = null;
		this.children = new ArrayList<>();
		props = new ArrayList<>();
		captures = 0;
		// Every Board takes the next ticker value, including temporary boards built only for
		// checks, so IDs along the tree are not consecutive.
		id = idTicker;
		// With an empty prop list this adds the ID prop and parses the value back into id.
		setProp("ID", Long.toString(id));
		idTicker++;
	}
	// The Board constructor, for calling in legal moves and loading from files.
	private Board(byte[][] state, int size, byte win, byte x, byte y, boolean turn, Board parent){
		// The array is stored, not copied. Moves pass a fresh clone, and a pass shares its
		// parent's array. No method here writes to a board's own state after construction.
		this.state = state;
		this.size = size;
		this.win = win;
		this.blackTurn = turn;
		this.lastPlayedX = x;
		this.lastPlayedY = y;
		this.parent = parent;
		children = new ArrayList<>();
		if(parent != null){
			// The child registers itself with its parent. If a child with the same cells and turn
			// is already there, this one is not added, and callers fetch the existing child
			// instead.
			parent.addChild(this);
		}
		props = new ArrayList<>();
		if(parent != null){
			// This is the number of stones removed by the move, counting back the placed stone.
			// Example: the parent has 10 stones; after placing one and taking two, the board has
			// 9, so 10 - 9 + 1 = 2. A pass (x < 0) places nothing and gives 0.
			captures = parent.countPieces() - countPieces() + (x < 0 ? 0 : 1);
		}else{
			captures = 0;
		}
		id = idTicker;
		setProp("ID", Long.toString(id));
		idTicker++;
	}
	// Getters
	// Returns the colour of the piece at a tile. 1 corresponds to black, -1 to white, 0 to no piece.
	int getState(int x, int y){
		// Coordinates go through mod, so indices outside the board wrap around the torus.
		return state[mod(x)][mod(y)];
	}
	// Returns the win status of this position. Similar to getState.
	int getWin(){
		return win;
	}
	// Returns true if black plays next, false if white does.
	boolean getTurn(){
		return blackTurn;
	}
	// Gets the x coordinate of the last played move.
	int getLastPlayedX(){
		return lastPlayedX;
	}
	// Gets the y coordinate of the last played move.
	int getLastPlayedY(){
		return lastPlayedY;
	}
	// Gets the ID of this board.
	long getID(){
		return id;
	}

	// Add a piece and return the resulting Board if legal, else return null.
	// Checks repeated state, capture state, and win state.
	// Opponent stones on a diagonal between the new piece and our own colour are removed;
	// the search on a diagonal stops at a blank tile or our own colour.
	Board addPiece(boolean isBlack, int xx, int yy, boolean doMessage){
		// An occupied tile returns null with no message, whatever doMessage says. A legal result
		// may be an existing child equal to the new board, which keeps its ID and props.
		byte x = mod(xx);
		byte y = mod(yy);
		if(state[x][y] != 0){
			return null;
		}
		byte[][] newState = deepClone(state);
		byte color;
		if(isBlack){color = 1;}else{color = -1;}
		// add the piece.
		newState[x][y] = color;
		// An adjacent opponent stone fully surrounded by our colour wins the game.
		if(newState[mod(x - 1)][y] == -color && newState[mod(x - 2)][y] == color && newState[mod(x - 1)][mod(y - 1)] == color && newState[mod(x - 1)][mod(y + 1)] == color){
			return existingChild(new Board(newState, size, color, x, y, !isBlack, this));
		}
		if(newState[x][mod(y - 1)] == -color && newState[x][mod(y - 2)] == color && newState[mod(x - 1)][mod(y - 1)] == color && newState[mod(x + 1)][mod(y - 1)] == color){
			return existingChild(new Board(newState, size, color, x, y, !isBlack, this));
		}
		if(newState[mod(x + 1)][y] == -color && newState[mod(x + 2)][y] == color && newState[mod(x + 1)][mod(y - 1)] == color && newState[mod(x + 1)][mod(y + 1)] == color){
			return existingChild(new Board(newState, size, color, x, y, !isBlack, this));
		}
		if(newState[x][mod(y + 1)] == -color && newState[x][mod(y + 2)] == color && newState[mod(x - 1)][mod(y + 1)] == color && newState[mod(x + 1)][mod(y + 1)] == color){
			return existingChild(new Board(newState, size, color, x, y, !isBlack, this));
		}
		// Capture as you search.
		boolean searchQuadrant4 = true;
		boolean searchQuadrant3 = true;
		boolean searchQuadrant2 = true;
		boolean searchQuadrant1 = true;
		// e stays below size because after size steps a diagonal wraps back onto the placed stone.
		for(int e = 1; e < size; e++){
			// search quadrant 1
			if(searchQuadrant1){
				if(newState[mod(x + e)][mod(y + e)] == 0){
					// capture is impossible
					searchQuadrant1 = false;
				}else if(newState[mod(x + e)][mod(y + e)] == color){
					// clean up if opponent pieces where below.
					if(e > 1){
						// Only opponent stones between the two own stones go. At e == 1 the stones
						// are adjacent, with nothing between.
						for(int i = 1; i < e; i++){
							if(newState[mod(x + i)][mod(y + i)] == -color){
								newState[mod(x + i)][mod(y + i)] = 0;
							}
						}
					}
					searchQuadrant1 = false;
				}
			}
			// search quadrant 2
			if(searchQuadrant2){
				if(newState[mod(x + e)][mod(y - e)] == 0){
					// capture is impossible
					searchQuadrant2 = false;
				}else if(newState[mod(x + e)][mod(y - e)] == color){
					// clean up if opponent pieces where below.
					if(e > 1){
						for(int i = 1; i < e; i++){
							if(newState[mod(x + i)][mod(y - i)] == -color){
								newState[mod(x + i)][mod(y - i)] = 0;
							}
						}
					}
					searchQuadrant2 = false;
				}
			}
			// search quadrant 3
			if(searchQuadrant3){
				if(newState[mod(x - e)][mod(y + e)] == 0){
					// capture is impossible
					searchQuadrant3 = false;
				}else if(newState[mod(x - e)][mod(y + e)] == color){
					// clean up if opponent pieces where below.
					if(e > 1){
						for(int i = 1; i < e; i++){
							if(newState[mod(x - i)][mod(y + i)] == -color){
								newState[mod(x - i)][mod(y + i)] = 0;
							}
						}
					}
					searchQuadrant3 = false;
				}
			}
			// search quadrant 4
			if(searchQuadrant4){
				if(newState[mod(x - e)][mod(y - e)] == 0){
					// capture is impossible
					searchQuadrant4 = false;
				}else if(newState[mod(x - e)][mod(y - e)] == color){
					// clean up if opponent pieces where below.
					if(e > 1){
						for(int i = 1; i < e; i++){
							if(newState[mod(x - i)][mod(y - i)] == -color){
								newState[mod(x - i)][mod(y - i)] = 0;
							}
						}
					}
					searchQuadrant4 = false;
				}
			}
		}
		// Built with no parent, so it never joins the tree; it exists only for the tests below.
		Board temp = new Board(newState, size, (byte) 0, x, y, !isBlack, null);
		// Repeated state
		if(checkForRepeatedState(temp)){
			if(doMessage)Torus.showMessage("Illegal move: repeated board state.");
			return null;
		}
		// Potential capture
		if(searchCaptureState(newState, x, y, color)){
			if(doMessage)Torus.showMessage("Illegal move: playing into a capture-state.");
			return null;
		}
		// Potential win
		if(newState[mod(x - 1)][y] == -color && newState[mod(x + 1)][y] == -color && newState[x][mod(y - 1)] == -color && newState[x][mod(y + 1)] == -color){
			if(doMessage)Torus.showMessage("Illegal move: playing into a win-state.");
			return null;
		}
		// If the opponent has any legal move the game goes on, otherwise this move wins.
		for(int ix = 0; ix < size; ix++){
			for(int iy = 0; iy < size; iy++){
				if(!temp.check(!isBlack, ix, iy).first){
					// essential to check against existing children to get the right ID assigned.
					if(children.contains(temp)){
						return children.get(children.indexOf(temp));
					}else{
						return new Board(newState, size, (byte) 0, x, y, !isBlack, this);
					}
				}
			}
		}
		return existingChild(new Board(newState, size, color, x, y, !isBlack, this));
	}
	// An overload for adding the aforementioned props directly.
	Board addPiece(ArrayList<ArrayList<String>> props){
		// Reads the first B or W prop as the node's move; the remaining props go to the new node.
		// Both coordinates stay -1 when neither prop exists. A non-empty move value needs at least
		// two characters.
		int xx = -1;
		int yy = -1;
		ArrayList<String> toRemove = null;
		boolean isBlack = false;
		for(ArrayList<String> p: props){
			if(p.get(0).equals("B") || p.get(0).equals("W")){
				if(p.get(0).equals("B")){
					isBlack = true;
				}
				if(p.get(1).length() == 0){
					Torus.showMessage("Passing moves are illegal in Torus! Continuing...");
					// return pass move, at no point of the board, with the node's other props.
					props.remove(p);
					// x and y of -1 mark the pass for draw, saveString and the capture count.
					Board pass = new Board(state, size, (byte)0, (byte)-1, (byte)-1, !isBlack, this);
					pass.setProps(props);
					return pass;
				}
				xx = Torus.charToInt(p.get(1).substring(0, 1));
				yy = Torus.charToInt(p.get(1).substring(1, 2));
				toRemove = p;
				break;
			}
		}
		if(xx != -1 && yy != -1){
			props.remove(toRemove);
			Board toReturn = addPiece(isBlack, xx, yy, false);
			// The move breaks the rules, so it is forced in. The capture search matches the other
			// addPiece, but there are no win, ko or capture-state tests, and win stays 0.
			if(toReturn == null){
				// Rules error while parsing file, insert piece ignoring win and suicide.
				Torus.showMessage("Rules error encountered while loading. Continuing...");
				byte x = mod(xx);
				byte y = mod(yy);
				byte[][] newState = deepClone(state);
				byte color;
				if(isBlack){color = 1;}else{color = -1;}
				// add the piece.
				newState[x][y] = color;
				boolean searchQuadrant4 = true;
				boolean searchQuadrant3 = true;
				boolean searchQuadrant2 = true;
				boolean searchQuadrant1 = true;
				for(int e = 1; e < size; e++){
					// search quadrant 1
					if(searchQuadrant1){
						if(newState[mod(x + e)][mod(y + e)] == 0){
							// capture is impossible
							searchQuadrant1 = false;
						}else if(newState[mod(x + e)][mod(y + e)] == color){
							// clean up if opponent pieces where below.
							if(e > 1){
								for(int i = 1; i < e; i++){
									if(newState[mod(x + i)][mod(y + i)] == -color){
										newState[mod(x + i)][mod(y + i)] = 0;
									}
								}
							}
							searchQuadrant1 = false;
						}
					}
					// search quadrant 2
					if(searchQuadrant2){
						if(newState[mod(x + e)][mod(y - e)] == 0){
							// capture is impossible
							searchQuadrant2 = false;
						}else if(newState[mod(x + e)][mod(y - e)] == color){
							// clean up if opponent pieces where below.
							if(e > 1){
								for(int i = 1; i < e; i++){
									if(newState[mod(x + i)][mod(y - i)] == -color){
										newState[mod(x + i)][mod(y - i)] = 0;
									}
								}
							}
							searchQuadrant2 = false;
						}
					}
					// search quadrant 3
					if(searchQuadrant3){
						if(newState[mod(x - e)][mod(y + e)] == 0){
							// capture is impossible
							searchQuadrant3 = false;
						}else if(newState[mod(x - e)][mod(y + e)] == color){
							// clean up if opponent pieces where below.
							if(e > 1){
								for(int i = 1; i < e; i++){
									if(newState[mod(x - i)][mod(y + i)] == -color){
										newState[mod(x - i)][mod(y + i)] = 0;
									}
								}
							}
							searchQuadrant3 = false;
						}
					}
					// search quadrant 4
					if(searchQuadrant4){
						if(newState[mod(x - e)][mod(y - e)] == 0){
							// capture is impossible
							searchQuadrant4 = false;
						}else if(newState[mod(x - e)][mod(y - e)] == color){
							// clean up if opponent pieces where below.
							if(e > 1){
								for(int i = 1; i < e; i++){
									if(newState[mod(x - i)][mod(y - i)] == -color){
										newState[mod(x - i)][mod(y - i)] = 0;
									}
								}
							}
							searchQuadrant4 = false;
						}
					}
				}
				Board tempBoard = new Board(newState, size, (byte)0, x, y, !isBlack, null);
				// Reuse an equal existing child so it keeps its place and ID.
				if(children.contains(tempBoard)){
					return children.get(children.indexOf(tempBoard));
				}else{
					toReturn = new Board(newState, size, (byte) 0, x, y, !isBlack, this);
				}
			}
			// This replaces the board's prop list, and its id when an ID prop is present, even on
			// a reused child.
			toReturn.setProps(props);
			return toReturn;
		}else{
			// Parsing Error.
			Torus.showMessage("Parsing error while loading. Aborting...");
			return null;
		}
	}
	// Returns true if unable to move here, and returns corresponding message.
	// Checks for occupation, super-ko, potential capture and win state.
	Pair<Boolean, String> check(boolean isBlack, int xx, int yy){
		// first is true when the move is not allowed. Unlike addPiece, this never asks whether the
		// opponent has a move left. Captures are applied only to a clone. The final Pair always
		// carries the win-state text, so the message matters only when first is true.
		byte x = mod(xx);
		byte y = mod(yy);
		if(state[x][y] != 0){
			return new Pair<>(true, "Already occupied.");
		}
		byte[][] newState = deepClone(state);
		byte color;
		if(isBlack){color = 1;}else{color = -1;}
		// add the piece.
		newState[x][y] = color;
		// An adjacent opponent stone fully surrounded by our colour wins the game.
		if(newState[mod(x - 1)][y] == -color && newState[mod(x - 2)][y] == color && newState[mod(x - 1)][mod(y - 1)] == color && newState[mod(x - 1)][mod(y + 1)] == color){
			return new Pair<>(false, "");
		}
		if(newState[x][mod(y - 1)] == -color && newState[x][mod(y - 2)] == color && newState[mod(x - 1)][mod(y - 1)] == color && newState[mod(x + 1)][mod(y - 1)] == color){
			return new Pair<>(false, "");
		}
		if(newState[mod(x + 1)][y] == -color && newState[mod(x + 2)][y] == color && newState[mod(x + 1)][mod(y - 1)] == color && newState[mod(x + 1)][mod(y + 1)] == color){
			return new Pair<>(false, "");
		}
		if(newState[x][mod(y + 1)] == -color && newState[x][mod(y + 2)] == color && newState[mod(x - 1)][mod(y + 1)] == color && newState[mod(x + 1)][mod(y + 1)] == color){
			return new Pair<>(false, "");
		}
		// Capture as you search.
		boolean searchQuadrant4 = true;
		boolean searchQuadrant3 = true;
		boolean searchQuadrant2 = true;
		boolean searchQuadrant1 = true;
		for(int e = 1; e < size; e++){
			// search quadrant 1
			if(searchQuadrant1){
				if(newState[mod(x + e)][mod(y + e)] == 0){
					// capture is impossible
					searchQuadrant1 = false;
				}else if(newState[mod(x + e)][mod(y + e)] == color){
					// clean up if opponent pieces where below.
					if(e > 1){
						for(int i = 1; i < e; i++){
							if(newState[mod(x + i)][mod(y + i)] == -color){
								newState[mod(x + i)][mod(y + i)] = 0;
							}
						}
					}
					searchQuadrant1 = false;
				}
			}
			// search quadrant 2
			if(searchQuadrant2){
				if(newState[mod(x + e)][mod(y - e)] == 0){
					// capture is impossible
					searchQuadrant2 = false;
				}else if(newState[mod(x + e)][mod(y - e)] == color){
					// clean up if opponent pieces where below.
					if(e > 1){
						for(int i = 1; i < e; i++){
							if(newState[mod(x + i)][mod(y - i)] == -color){
								newState[mod(x + i)][mod(y - i)] = 0;
							}
						}
					}
					searchQuadrant2 = false;
				}
			}
			// search quadrant 3
			if(searchQuadrant3){
				if(newState[mod(x - e)][mod(y + e)] == 0){
					// capture is impossible
					searchQuadrant3 = false;
				}else if(newState[mod(x - e)][mod(y + e)] == color){
					// clean up if opponent pieces where below.
					if(e > 1){
						for(int i = 1; i < e; i++){
							if(newState[mod(x - i)][mod(y + i)] == -color){
								newState[mod(x - i)][mod(y + i)] = 0;
							}
						}
					}
					searchQuadrant3 = false;
				}
			}
			// search quadrant 4
			if(searchQuadrant4){
				if(newState[mod(x - e)][mod(y - e)] == 0){
					// capture is impossible
					searchQuadrant4 = false;
				}else if(newState[mod(x - e)][mod(y - e)] == color){
					// clean up if opponent pieces where below.
					if(e > 1){
						for(int i = 1; i < e; i++){
							if(newState[mod(x - i)][mod(y - i)] == -color){
								newState[mod(x - i)][mod(y - i)] = 0;
							}
						}
					}
					searchQuadrant4 = false;
				}
			}
		}
		Board temp = new Board(newState, size, (byte) 0, x, y, !isBlack, null);
		// repeated state
		if(checkForRepeatedState(temp)){
			return new Pair<>(true, "Violates ko.");
		}
		// potential capture
		if(searchCaptureState(newState, x, y, color)){
			return new Pair<>(true, "Playing into capture state.");
		}
		// potential win
		return new Pair<>(newState[mod(x - 1)][y] == -color && newState[mod(x + 1)][y] == -color
				&& newState[x][mod(y - 1)] == -color && newState[x][mod(y + 1)] == -color, "Playing into win state.");
	}
	// The child equal to a board just made from this one: the board itself, or the one that was
	// already in the tree, which keeps its ID.
	private Board existingChild(Board made){
		// made was built with this as parent, so it was either added or an equal child already
		// exists. indexOf therefore never gives -1.
		return children.get(children.indexOf(made));
	}
	// Only the Board constructor adds children.
	private void addChild(Board child){
		// not re-adding an object that is already a child to this board.
		if(children.contains(child)){
			return;
		}
		children.add(child);
	}
	// Children can have only one parent.
	Board getParent(){
		return parent;
	}
	Board getChild(int i){
		return children.get(i);
	}
	// As there are different kinds of variations, a simple boolean toggle makes it
	// easier to tell if any subsequent moves are available.
	boolean hasChildren(){
		return children.size() > 0;
	}
	// Number of "variations", or the number of node objects for which this object is a parent.
	int getChildrenNum(){
		return children.size();
	}
	// Replaces the prop list, taking the ID from it if present.
	void setProps(ArrayList<ArrayList<String>> props){
		// The list is kept, not copied, so later setProp calls also change the caller's list.
		this.props = props;
		if(hasProp("ID")){
			// Throws NumberFormatException for a non-numeric ID. Example: an ID of 40 raises
			// idTicker to at least 41.
			id = Long.parseLong(getProp("ID").get(1));
			// boards made later take IDs after the loaded ones.
			idTicker = Math.max(idTicker, id + 1);
		}
	}
	// Whether or not the prop list contains a prop of type n.
	boolean hasProp(String n){
		for(ArrayList<String> p: props){
			if(p.get(0).equals(n)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the first prop with that name, or null when there is none.
	 */
	ArrayList<String> getProp(String pn){
		for(ArrayList<String> p: props){
			if(p.get(0).equals(pn)){
				return p;
			}
		}
		return null;
	}
	// Set a prop
	void setProp(String name, String value){
		// Only a newly added ID prop updates id; changing an existing one leaves the id field as
		// it was.
		ArrayList<String> prop = getProp(name);
		if(prop == null){
			props.add(new ArrayList<String>(Arrays.asList(name, value)));
			if(name.equals("ID"))id = Long.parseLong(value);
		}else{
			prop.set(1, value);
		}
	}
	// Remove a prop.
	void clearProp(String name){
		// Matches are collected first and removed afterwards, so removal does not break the
		// iteration. Every prop with that name goes.
		ArrayList<ArrayList<String>> toRemove = new ArrayList<>();
		for(ArrayList<String> p: props){
			if(p.get(0).equals(name)){
				toRemove.add(p);
			}
		}
		for(ArrayList<String> p: toRemove){
			props.remove(p);
		}
	}
	// Drawing
	BufferedImage draw(int drawSize, int textSize){
		// Draws one tree node as a drawSize-square tile. It shows the move label, the capture
		// count, the win shape and prop markers.
		BufferedImage toReturn = new BufferedImage(drawSize, drawSize, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) toReturn.getGraphics();
		g.setColor(new Color(80, 80, 100));
		g.fillRect(0, 0, drawSize, drawSize);
		Font font = new Font("default", Font.PLAIN, textSize);
		Font smallFont = new Font("default", Font.PLAIN, textSize / 2);
		// The root node is drawn as a grey placeholder.
		if(parent == null){
			g.setColor(Color.gray);
			g.fillRect(0, 0, drawSize, drawSize);
			g.dispose();
			return toReturn;
		}
		// Markers for the GB/GW props in the bottom corners.
		if(hasProp("GB")){
			g.setColor(Color.black);
			g.fillOval(0, drawSize - drawSize / 5, drawSize / 5, drawSize / 5);
			if(getProp("GB").get(1).equals("2")){
				g.fillOval(drawSize - drawSize / 5, drawSize - drawSize / 5, drawSize / 5, drawSize / 5);
			}
		}else if(hasProp("GW")){
			g.setColor(Color.white);
			g.fillOval(0, drawSize - drawSize / 5, drawSize / 5, drawSize / 5);
			if(getProp("GW").get(1).equals("2")){
				g.fillOval(drawSize - drawSize / 5, drawSize - drawSize / 5, drawSize / 5, drawSize / 5);
			}
		}
		// The shape takes the colour of the side that just moved and the label the side to move,
		// so the text contrasts with the shape.
		if(blackTurn){
			g.setColor(Color.white);
		}else{
			g.setColor(Color.black);
		}
		// A diamond marks a winning position, a circle any other.
		if(win != 0){
			g.fillPolygon(new int[]{drawSize / 2, drawSize, drawSize / 2, 0},
							new int[]{0, drawSize / 2, drawSize, drawSize / 2}, 4);
		}else{
			g.fillOval(0, 0, drawSize, drawSize);
		}
		if(blackTurn){
			g.setColor(Color.black);
		}else{
			g.setColor(Color.white);
		}
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics(font);
		// A column letter and a 1-based row, e.g. lastPlayedY 3 gives row 4.
		String text = lastPlayedX < 0 ? "Pass" : Character.toString(Torus.intToChar(mod(lastPlayedX))).toUpperCase() + (mod(lastPlayedY) + 1);
		int x = (drawSize - metrics.stringWidth(text)) / 2;
		int y = ((drawSize - metrics.getHeight()) / 2) + metrics.getAscent();
		g.drawString(text, x, y);
		// Caps
		int oldHeight = metrics.getHeight();
		if(captures > 0){
			g.setFont(smallFont);
			metrics = g.getFontMetrics(smallFont);
			text = "(" + captures + ")";
			x = (drawSize - metrics.stringWidth(text)) / 2;
			// The count sits below the label, lowered by five eighths of the main text height.
			y = ((drawSize - metrics.getHeight()) / 2) + metrics.getAscent() + ((5 * oldHeight) / 8);
			if(blackTurn){
				g.setColor(new Color(220, 5, 5));
			}else{
				g.setColor(Color.red);
			}
			g.drawString(text, x, y);
		}
		// Comment marker
		if(hasProp("C")){
			g.setColor(Color.black);
			text = "*";
			// Drawn in the main font near the top right corner.
			g.drawString(text, drawSize - 5, textSize - 5);
		}
		g.dispose();
		return toReturn;
	}
	// A recursive SGF serializer to turn the board into a String that
	// can be saved.
	String saveString(long currentMove){
		// Writes this node and its whole subtree; only the root adds the outer parentheses. The
		// node whose id equals currentMove gets the single CM marker.
		StringBuilder toReturn = new StringBuilder();
		// first delimiter
		// Signifies root node.
		if(parent == null){
			toReturn.append("(");
		}
		toReturn.append(";");
		// B[aa] or W[aa] prop
		if(parent != null){
			// The move belongs to the side that just played: if black is to move, white made it.
			if(blackTurn){
				toReturn.append("W[");
			}else{
				toReturn.append("B[");
			}
			// A pass is written with empty brackets, which addPiece(props) reads back as a pass.
			if(lastPlayedX >= 0){
				toReturn.append(Torus.intToChar(lastPlayedX));
				toReturn.append(Torus.intToChar(lastPlayedY));
			}
			toReturn.append("]");
		}
		// rest of props.
		for(ArrayList<String> p: props){
			// A stored CM is dropped so the marker lands only on the node matching currentMove.
			if(p.get(0).equals("CM")){
				continue;
			}
			toReturn.append(p.get(0));
			for(int i = 1; i < p.size(); i++){
				toReturn.append("[");
				toReturn.append(escapeForSgf(p.get(i)));
				toReturn.append("]");
			}
		}
		// Current move marker.
		if(id == currentMove){
			toReturn.append("CM[]");
		}
		// next nodes.
		if(children.size() > 1){
			for(Board c: children){
				toReturn.append("(");
				toReturn.append(c.saveString(currentMove));
				toReturn.append(")");
			}
		}else if(children.size() == 1){
			toReturn.append(children.get(0).saveString(currentMove));
		}
		// closing delimiters.
		if(parent == null){
			toReturn.append(")");
		}
		return toReturn.toString();
	}
	// Escapes characters that would break SGF syntax.
	private static String escapeForSgf(String text){
		// Null and empty give "". Example: "a[b]" becomes "a\[b\]".
		if(text == null){
			return "";
		}
		if(text.length() == 0){
			return "";
		}
		// Matches ( ) [ ] ; : and backslash.
		Pattern badChars = Pattern.compile("[()\\[\\];:\\\\]");
		int lastIndex = 0;
		StringBuilder output = new StringBuilder();
		Matcher matcher = badChars.matcher(text);
		while(matcher.find()){
			output.append(text, lastIndex, matcher.start())
					.append("\\")
					.append(matcher.group(0));
			lastIndex = matcher.end();
		}
		if(lastIndex < text.length()){
			output.append(text, lastIndex, text.length());
		}
		return output.toString();
	}
	// 4-way search given that a capture will effect pieces other than the input one.
	private boolean searchCaptureState(byte[][] state, byte x, byte y, byte color){
		// Returns true when, on either diagonal line through the placed stone, both directions
		// reach an opponent stone before a blank. Own stones are passed over. Each side is
		// searched up to size/2 steps, e.g. 1 to 4 for size 8 or 9.
		boolean hitB = false;
		boolean hitA = false;
		for(int e = 1; e < (size / 2) + 1; e++){
			if(state[mod(x + e)][mod(y + e)] == 0 && !hitA){
				// a blank before any opponent stone: no capture on this diagonal.
				break;
			}
			if(state[mod(x - e)][mod(y - e)] == 0 && !hitB){
				break;
			}
			if(state[mod(x + e)][mod(y + e)] == -color){
				hitA = true;
			}
			if(state[mod(x - e)][mod(y - e)] == -color){
				hitB = true;
			}
			if(hitA && hitB){
				return true;
			}
		}
		// The same search on the other diagonal.
		hitB = false;
		hitA = false;
		for(int e = 1; e < (size / 2) + 1; e++){
			if(state[mod(x + e)][mod(y - e)] == 0 && !hitA){
				// a blank before any opponent stone: no capture on this diagonal.
				break;
			}
			if(state[mod(x - e)][mod(y + e)] == 0 && !hitB){
				break;
			}
			if(state[mod(x + e)][mod(y - e)] == -color){
				hitA = true;
			}
			if(state[mod(x - e)][mod(y + e)] == -color){
				hitB = true;
			}
			if(hitA && hitB){
				return true;
			}
		}
		return false;
	}
	// Recursive function to chack if any preceding move has matched this state.
	private boolean checkForRepeatedState(Board other){
		// Walks from this board up to the root, testing each with equals.
		if(other.equals(this)){
			return true;
		}else if(this.parent != null){
			return this.parent.checkForRepeatedState(other);
		}
		return false;
	}
	// Counts the stones on the board.
	private int countPieces(){
		int count = 0;
		for(byte x = 0; x < size; x++){
			for(byte y = 0; y < size; y++){
				if(state[x][y] != 0)count++;
			}
		}
		return count;
	}
	// Assumes input has the correct dimensions.
	private byte[][] deepClone(byte[][] r){
		// The input must be at least size by size, or arraycopy throws.
		byte[][] n = new byte[size][size];
		for(int i = 0; i < size; i++){
			System.arraycopy(r[i], 0, n[i], 0, size);
		}
		return n;
	}
	// Tests for class and inputs.
	@Override
	public boolean equals(Object o){
		// Compares cells and side to move only, not win, last move, ID or props. Ko detection and
		// child reuse rely on this.
		if(o == null || getClass() != o.getClass()){
			return false;
		}
		for(int x = 0; x < size; x++){
			for(int y = 0; y < size; y++){
				if(((Board) o).getState(x,y) != state[x][y]){
					return false;
				}
			}
		}
		return blackTurn == ((Board) o).getTurn();
	}
	// Returns the cells, win status, last move and turn as digits.
	@Override
	public String toString(){
		// White is written as 2 so each cell is one digit; a pass appends "-1-1". Example: a 2x2
		// board with black at 0,0, no win, last move 0,0 and white to move gives "10000000".
		StringBuilder s = new StringBuilder();
		for(int x = 0; x < size; x++){
			for(int y = 0; y < size; y++){
				switch(getState(x, y)){
					case 1:
						s.append("1");
						break;
					case 0:
						s.append("0");
						break;
					case -1:
						s.append("2");
						break;
				}
			}
		}
		switch(getWin()){
			case 1:
				s.append("1");
				break;
			case 0:
				s.append("0");
				break;
			case -1:
				s.append("2");
				break;
		}
		s.append(getLastPlayedX());
		s.append(getLastPlayedY());
		if(getTurn()){
			s.append("1");
		}else{
			s.append("0");
		}
		return s.toString();
	}
    private byte mod(int xx){
        // The wrapped value is cast to byte, so it must fit in a byte.
        return (byte) TorusUtils.mod(xx, size);
    }
}
