// Doug Lea's EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap (concurrent:concurrent:1.3.4) under the
// obfuscated name it was shipped with. That class can no longer be extended (its protected
// remove(Object, Object) clashes with java.util.Map's), so this Map wraps one and passes the Map methods
// the callers use on to it.
package Ra.Ra.Ra.Ra.Ra.Ra;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Set;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

public class Rgd extends AbstractMap {

	private final ConcurrentHashMap map = new ConcurrentHashMap();

	@Override
	public Object put(Object key, Object value) {
		return map.put(key, value);
	}

	@Override
	public Object get(Object key) {
		return map.get(key);
	}

	@Override
	public Object remove(Object key) {
		return map.remove(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public Collection values() {
		return map.values();
	}

	@Override
	public Set entrySet() {
		return map.entrySet();
	}
}
