/*
 * Defines three view modes, each carrying a fixed integer value and mapped by toSize to a side
 * length of 1, 2 or 3.
 */
package alvirel.toruslw;

public enum ViewMode {
	ONE_BY_ONE(11),
	TWO_BY_TWO(12),
	THREE_BY_THREE(13);
	
	private final int value;
	
	public int getValue() {
		return value;
	}
	
	public int toSize() {
		switch (this) {
			case ONE_BY_ONE:
				return 1;
				
			case TWO_BY_TWO:
				return 2;
				
			case THREE_BY_THREE:
				return 3;
			
			// All three constants return above; Java still requires a return after a switch
			// statement.
			default:
				return 1;
		}
	}
	
	private ViewMode(int value) {
		this.value = value;
	}
}
