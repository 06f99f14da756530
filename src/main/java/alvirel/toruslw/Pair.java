package alvirel.toruslw;

/**
 * Two values held together, such as a rule check's result and its message.
 */
class Pair<A, B> {
	final A first;
	final B second;

	Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	A getKey() {
		return first;
	}

	B getValue() {
		return second;
	}
}
