// jzlib's com.jcraft.jzlib.ZStream (com.jcraft:jzlib:1.1.3) under the obfuscated name it was shipped with.
// The renamed buffer fields cannot alias the real ones, so each call copies them into the real stream
// before it runs and back after it.
package com.jcraft.jzlib;

public class Rl extends ZStream {

	/** next_in */
	public byte[] Rr;
	/** next_in_index */
	public int Rs;
	/** avail_in */
	public int Rt;
	/** next_out */
	public byte[] Rv;
	/** next_out_index */
	public int Rw;
	/** avail_out */
	public int Rx;
	/** msg */
	public String Rz;

	/** inflateInit */
	public int Ra() {
		toStream();
		return fromStream(inflateInit());
	}

	/** inflate */
	public int Rb(int flush) {
		toStream();
		return fromStream(inflate(flush));
	}

	/** deflateInit */
	public int Rc(int level) {
		toStream();
		return fromStream(deflateInit(level));
	}

	/** deflate */
	public int Rd(int flush) {
		toStream();
		return fromStream(deflate(flush));
	}

	/** free */
	public void Rf() {
		toStream();
		free();
		fromStream(0);
	}

	private void toStream() {
		next_in = Rr;
		next_in_index = Rs;
		avail_in = Rt;
		next_out = Rv;
		next_out_index = Rw;
		avail_out = Rx;
		msg = Rz;
	}

	private int fromStream(int result) {
		Rr = next_in;
		Rs = next_in_index;
		Rt = avail_in;
		Rv = next_out;
		Rw = next_out_index;
		Rx = avail_out;
		Rz = msg;
		return result;
	}
}
