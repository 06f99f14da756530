package alvirel.toruslw;

import java.awt.Dimension;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Stack;

class TorusUtils {
	static final String VERSION = "2.3.0";

	static final int DEFAULT_PORT = 50037;

	// Hex-encodes the given bytes, two lowercase digits per byte
	private static StringBuilder bytesToString(byte[] byteData) {
		StringBuilder sb = new StringBuilder();
		for (byte b : byteData) {
			// Adding 0x100 forces three hex digits so substring(1) keeps a leading zero, e.g. 0x0a
			// becomes "10a", then "0a".
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}
		return sb;
	}
	
	// Generate a pseudorandom string
	static String makeSalt() {
		try {
			byte bytes[] = new byte[32];
			// 32 random bytes give a 64-character hex string; any failure yields null.
			SecureRandom.getInstance("SHA1PRNG").nextBytes(bytes); // Array filled with random bytes now
			return bytesToString(bytes).toString();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	// SHA-256 hashing
	static String hash(String password, String salt) throws NoSuchAlgorithmException {
		// The salt comes before the password, encoded with the platform default charset; the
		// digest is 64 hex characters.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// Combine it all together into a string of bytes
		md.update((salt + password).getBytes());
		return bytesToString(md.digest()).toString();
	}

	// Followed by no ] before the next [ (escaped pairs skipped): outside of any property value,
	// where SGF allows an unescaped ; or )
	private static final String OUTSIDE_VALUES = "(?=[^\\[\\]\\\\]*+(?:\\\\.[^\\[\\]\\\\]*+)*+(?:\\[|$))";

	// This method relies on the SGF file being completely valid
	static Board loadSgf(String sgf) {
		Board returnBoard = new Board(Torus.size);
		Stack<Board> branchPoints = new Stack<Board>();
		Board current = new Board(Torus.size);

		// Drops the outer parentheses of the game tree.
		sgf = sgf.substring(1, sgf.length() - 1);

		// Each unescaped ')' outside a value closes a variation, so each segment ends where a
		// branch returns.
		String[] popSplit = sgf.split("(?<!\\\\)\\)" + OUTSIDE_VALUES);

		boolean doSkipN = true;
		boolean doSkipP = true;
		boolean foundCM = false;
		boolean doSetCurrentBoard = false;

		for (String p : popSplit) {
			String[] nSplit = p.split("(?<!\\\\);" + OUTSIDE_VALUES);
			for (String n : nSplit) {
				// The first piece of a segment is the text before its first ';' and is skipped
				// when empty.
				if (doSkipP) {
					doSkipP = false;

					if (n.length() == 0) {
						continue;
					}
				}

				// A piece starting with '(' opens a variation, so the current node becomes a
				// branch point.
				if (n.length() <= 0 || n.charAt(0) != '(') {
					ArrayList<ArrayList<String>> propList = new ArrayList<ArrayList<String>>();

					StringBuilder temp = new StringBuilder();
					int i = 0;
					boolean toPush = false;

					while (i < n.length()) {
						ArrayList<String> prop = new ArrayList<String>();

						boolean killNL = true;
						while (n.charAt(i) != '[') {
							// Ignore whitespace
							if (Character.isWhitespace(n.charAt(i))) {
								++i;
								continue;
							}

							temp.append(n.charAt(i));
							++i;
						}

						// Only comment values keep their newlines; other whitespace becomes a
						// space.
						if (temp.toString().equals("C")) {
							killNL = false;
						}
						// The node carrying CM is the one returned as the current board.
						if (temp.toString().equals("CM")) {
							doSetCurrentBoard = true;
							foundCM = true;
						}

						prop.add(temp.toString());
						temp = new StringBuilder();

						while (i < n.length() && n.charAt(i) == '[') {
							// Skip [
							++i;

							while (n.charAt(i) != ']') {
								if (Character.isWhitespace(n.charAt(i))) {
									// Preserve newlines if we are allowed to
									if (n.charAt(i) == '\n' && !killNL) {
										temp.append("\n");
									}
									// Otherwise, just make it a space
									else {
										temp.append(" ");
									}
								}
								else if (n.charAt(i) == '\\') {
									// Skip the escape character and add the next one
									++i;
									temp.append(n.charAt(i));
								}
								else {
									temp.append(n.charAt(i));
								}

								++i;
							}

							prop.add(temp.toString());
							temp = new StringBuilder();

							// Skip ]
							++i;
						}

						propList.add(prop);

						// Skip whitespaces to find out what we're looking at next
						while (i < n.length() && Character.isWhitespace(n.charAt(i))) {
							++i;
						}

						// A '(' after the properties starts a variation from this node, pushed
						// once the node exists.
						if (i < n.length() && n.charAt(i) == '(') {
							toPush = true;
							break;
						}
					}

					// The first node's properties belong to the root board rather than to a new
					// move.
					if (doSkipN) {
						current.setProps(propList);
						doSkipN = false;
					}
					else {
						current = current.addPiece(propList);
						// This is an error; pieces couldn't be added
						if (current == null) { return null; }
					}
					if (doSetCurrentBoard) {
						returnBoard = current;
						doSetCurrentBoard = false;
					}

					if (toPush) {
						branchPoints.push(current);
					}
				}
				else {
					branchPoints.push(current);
				}
			}

			// After a variation closes, parsing resumes from the node it branched off.
			if (!branchPoints.empty()) {
				current = branchPoints.pop();
				doSkipP = true;
			}
		}

		// Without CM, the last node parsed is returned.
		if (!foundCM) {
			returnBoard = current;
		}

		return returnBoard;
	}

	// Returns the mathmatically consistent non-negative modulo value
	static int mod(int n, int s) {
		// Java's % keeps the dividend's sign, e.g. -1 % 5 is -1, corrected to 4.
		int r = n % s;

		if (r >= 0) { return r; }
		else { return r + s; }
	}

	/**
	 * Only the first three dot-separated parts are compared numerically, so "2.10.0" is newer than
	 * "2.9.1".
	 */
	static int versionCompare(String v1, String v2) throws NumberFormatException {
		String[] v1s = v1.split("\\.");
		String[] v2s = v2.split("\\.");

		int[] v1si = new int[3];
		int[] v2si = new int[3];

		for (int i = 0; i < 3; ++i) {
			v1si[i] = Integer.parseInt(v1s[i]);
			v2si[i] = Integer.parseInt(v2s[i]);
		}

		for (int i = 0; i < 3; ++i) {
			if (v1si[i] > v2si[i]) { return 1; }
			else if (v1si[i] < v2si[i]) { return -1; }
		}

		return 0;
	}

	static double clamp(double value, double min, double max) {
		if (value < min) { return min; }
		return Math.min(value,  max);
	}
	
	static void setProp(Board cb, String name, String value, String sgx, String sgy) {
		int gx = Integer.parseInt(sgx);
		int gy = Integer.parseInt(sgy);

		Board b = TorusUtils.traverseToGCoords(cb, gx, gy);

		if (b == null) {
			System.out.println("Error when setting property: could not find board by g-coords.");
			return;
		}
		else {
			// GBWC needs to be handled specially
			if (name.equals("GBWC")) {
				b.clearProp("GB");
				b.clearProp("GW");
			}
			else { b.setProp(name, value); }

			// If we are setting GB or GW, get rid of GW or GB
			switch (name) {
				case "GB":
					b.clearProp("GW");
					break;

				case "GW":
					b.clearProp("GB");
					break;

				default:
					// Do nothing
					break;
			}
		}
	}

	// Finds the board at the specified g-coordinates, starting from the root.
	// The y-coordinate of the g-coordinates is used by "depth from the top"
	static Board traverseToGCoords(Board b, int tx, int ty) {
		Board cn = b;

		// Reset to root
		while (cn.getParent() != null) {
			cn = cn.getParent();
		}

		Stack<Board> toBranch = new Stack<Board>();
		Stack<Integer> toBranchX = new Stack<Integer>();
		int gx = 0, gy = 0;

		while (true) {
			if (gx == tx && gy == ty) { break; }

			if (cn.hasChildren()) {
				// Add everything but the first (leftmost) child to the branch stack
				for (int i = cn.getChildrenNum() - 1; i > 0; --i) {
					toBranch.push(cn.getChild(i));
					toBranchX.push(gx + 1);
				}

				// Traverse down the leftmost branch and increase g-column
				cn = cn.getChild(0);
				++gx;
			}
			else {
				if (toBranch.size() <= 0) {
					return null;
				}

				// We have reached a terminal node; go back up and over
				cn = toBranch.pop();
				gx = toBranchX.pop();

				// Increase g-row
				++gy;
			}
		}

		return cn;
	}

	/**
	 * Same walk as traverseToGCoords, but matches by ID; returns null if no node has it.
	 */
	static Board traverseToID(Board b, long id) {
		Board cn = b;

		// Reset to root
		while (cn.getParent() != null) {
			cn = cn.getParent();
		}

		Stack<Board> toBranch = new Stack<Board>();
		Stack<Integer> toBranchX = new Stack<Integer>();
		int gx = 0;

		while (true) {
			if (cn.getID() == id) { break; }

			if (cn.hasChildren()) {
				// Add everything but the first (leftmost) child to the branch stack
				for (int i = cn.getChildrenNum() - 1; i > 0; --i) {
					toBranch.push(cn.getChild(i));
					toBranchX.push(gx + 1);
				}

				// Traverse down the leftmost branch and increase g-column
				cn = cn.getChild(0);
				++gx;
			}
			else {
				if (toBranch.size() <= 0) {
					return null;
				}

				// We have reached a terminal node; go back up and over
				cn = toBranch.pop();
				gx = toBranchX.pop();
			}
		}

		return cn;
	}

	// Computes the g-coordinates of the given board
	static Dimension getGCoords(Board b) {
		Board cn = b;

		// Reset to root
		while (cn.getParent() != null) {
			cn = cn.getParent();
		}

		Stack<Board> toBranch = new Stack<Board>();
		Stack<Integer> toBranchX = new Stack<Integer>();
		int gx = 0, gy = 0;

		while (true) {
			if (cn.equals(b)) { break; }

			if (cn.hasChildren()) {
				// Add everything but the first (leftmost) child to the branch stack
				for (int i = cn.getChildrenNum() - 1; i > 0; --i) {
					toBranch.push(cn.getChild(i));
					toBranchX.push(gx + 1);
				}

				// Traverse down the leftmost branch and increase g-column
				cn = cn.getChild(0);
				++gx;
			}
			else {
				// Not found: the coordinates reached so far are returned.
				if (toBranch.size() <= 0) {
					System.out.println("Couldn't find the current board.");
					break;
				}

				// We have reached a terminal node; go back up and over
				cn = toBranch.pop();
				gx = toBranchX.pop();

				// Increase g-row
				++gy;
			}
		}

		return new Dimension(gx, gy);
	}
}
