package alvirel.toruslw;

// Enum representing what command we are waiting for
	public enum WaitingFor {
		/**
		 * Each constant carries a fixed int code read with getValue.
		 */
		NEWGAME(22), LOGIN(24), SALT(27);
		
		private int value;
		
		public int getValue() {
			return value;
		}
		
		private WaitingFor(int value) {
			this.value = value;
		}
	};
