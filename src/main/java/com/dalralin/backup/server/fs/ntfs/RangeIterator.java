/*
 * Iterates block references numbered 0 to limit − 1, so limit 3 yields BlockRefs 0, 1 and 2, and a
 * limit of 0 or less yields none.
 */
package com.dalralin.backup.server.fs.ntfs;

import java.util.Iterator;

public class RangeIterator implements Iterator {
  private long limit;
  private long position;

  
  private static final String messages;

  static {
    messages = "".intern();
  }

  public RangeIterator(long limit) {
    this.limit = limit;
    this.position = 0L;
  }

  @Override
  public boolean hasNext() {
    return position < limit;
  }

  public BlockRef nextEntry() {
    // Does not check the limit, so callers test hasNext first.
    return new BlockRef(position++);
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException(messages);
  }

  @Override
  public Object next() {
    return nextEntry();
  }
}
