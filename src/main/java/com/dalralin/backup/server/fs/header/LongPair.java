/*
 * Holds two mutable long values whose equality and hash code depend on both, and formats them
 * using two text pieces unmasked into a static table when the class loads. Changing either value
 * while the pair sits in a hash-based collection changes its hash code.
 */
package com.dalralin.backup.server.fs.header;

public class LongPair
{
  private long first;
  private long second;
  private static final String[] MESSAGES;

  // Message texts are stored XOR-masked and unmasked once when the class loads.
  static
  {
    String[] encoded = { "", "" };
    MESSAGES = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      MESSAGES[i] = decode(encoded[i]);
    }
  }

  /**
   * Each character is XORed with one of five keys chosen by its index modulo 5, so index 7 uses
   * the case 2 key. The result is interned.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 15;
        break;
      case 1:
        key = 4;
        break;
      case 2:
        key = 77;
        break;
      case 3:
        key = 76;
        break;
      default:
        key = 112;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  public LongPair(long first, long second)
  {
    this.first = first;
    this.second = second;
  }
  
  public long getFirst() {
    return this.first;
  }
  
  public void setFirst(long first) {
    this.first = first;
  }
  
  public long getSecond() {
    return this.second;
  }
  
  public void setSecond(long second) {
    this.second = second;
  }
  
  @Override
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    // Each long is folded into an int by XORing its high and low halves. For second 1 and first 0
    // this gives 31 * 1 + 1 = 32, then 31 * 32 + 0 = 992.
    result = 31 * result + (int)(this.second ^ this.second >>> 32);
    result = 31 * result + (int)(this.first ^ this.first >>> 32);
    return result;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Because the exact classes are compared, a subclass instance never equals a plain LongPair,
    // even when both values match.
    if (getClass() != obj.getClass())
      return false;
    LongPair other = (LongPair)obj;
    if (this.second != other.second)
      return false;
    if (this.first != other.first)
      return false;
    return true;
  }
  
  @Override
  public String toString() {
    return MESSAGES[0] + this.first + MESSAGES[1] + this.second + "";
  }
}
