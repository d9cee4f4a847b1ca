// Doug Lea's EDU.oswego.cs.dl.util.concurrent.SynchronizedLong (concurrent:concurrent:1.3.4) under the
// obfuscated name it was shipped with; each called member maps onto the real one.
package Ra.Ra.Ra.Ra.Ra.Ra;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

public class Rhc extends SynchronizedLong {

	public Rhc(long initialValue) {
		super(initialValue);
	}

	/** get */
	public long Ra_4() {
		return get();
	}

	/** set, returning the old value */
	public long Ra(long newValue) {
		return set(newValue);
	}

	/** add, returning the new value */
	public long Rb(long amount) {
		return add(amount);
	}
}
