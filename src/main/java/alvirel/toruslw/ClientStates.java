package alvirel.toruslw;

/**
 * The different kinds of states in which a client can be.
 */
public enum ClientStates{
	// When there is a game to display.
	INGAME(0),
	// Self-explanatory.
	LOBBY(1),
	// When spectating.
	SPECTATE(2);
	/**
	 * Numeric code per state, matching declaration order from 0.
	 */
	private int value;
	public int getValue(){ return value; }
	private ClientStates(int value){
		this.value = value;
	}
}
