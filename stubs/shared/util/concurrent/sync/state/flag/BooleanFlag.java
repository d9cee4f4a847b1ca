// shared.util.concurrent.sync.state.flag.BooleanFlag: a small outside library no registry serves, written
// from its callers: a boolean that threads set and read safely.
package shared.util.concurrent.sync.state.flag;

public class BooleanFlag {

	private volatile boolean value;

	public BooleanFlag(boolean initialValue) {
		value = initialValue;
	}

	public boolean isSet() {
		return value;
	}

	public void set(boolean newValue) {
		value = newValue;
	}
}
