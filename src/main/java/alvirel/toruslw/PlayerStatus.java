/*
 * Lists a player's server states, each with a fixed integer code from 1 to 3.
 */
package alvirel.toruslw;

public enum PlayerStatus {

    ONLINE(1), WAITING(2), INGAME(3);

    private int value;

    public int getValue() {
        return value;
    }

    PlayerStatus(int value) {
        this.value = value;
    }

}
