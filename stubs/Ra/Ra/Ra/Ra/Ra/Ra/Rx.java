// Doug Lea's EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue (concurrent:concurrent:1.3.4) under the
// obfuscated name it was shipped with; each called member maps onto the real one.
package Ra.Ra.Ra.Ra.Ra.Ra;

import EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue;

public class Rx extends BoundedLinkedQueue {

	/** put */
	public void Ra(Object item) throws InterruptedException {
		put(item);
	}

	/** peek */
	public Object Rb() {
		return peek();
	}

	/** poll(msecs) */
	public Object Ra(long msecs) throws InterruptedException {
		return poll(msecs);
	}
}
