/*
 * Picks the XML-RPC serializer for each outgoing value, with special handling for Records and
 * Long. Records are written with Java serialization only when the stream config has extensions
 * enabled; otherwise the lookup fails. Longs are written as doubles when extensions are off. Every
 * other value, including null, goes to the inherited TypeFactoryImpl lookup.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.om.Records;

import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcExtensionException;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.DoubleSerializer;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.xml.sax.SAXException;

public class RecordsTypeFactory extends TypeFactoryImpl
{
  /**
   * Failure message for a Records value sent without extensions, built once when the class loads.
   */
  private static final String unsupportedMessage;

  static
  {
    char[] chars = "".toCharArray(); int length = chars.length; int pos = 0;
    // each character is masked with a key that cycles every five positions
    if (length > 0) do
    {
      char c;
      switch (pos % 5)
      {
      case 0: 
        c = '_'; break;
      case 1: 
        c = 'o'; break;
      case 2: 
        c = 'u'; break;
      case 3: 
        c = '\013'; break;
      default: 
        c = '\020';
      }
      chars[pos] = (char) (chars[pos] ^ c);
      pos++;
    } while (pos < length);
    String str = new String(chars).intern();
    unsupportedMessage = str;
  }

  public RecordsTypeFactory(XmlRpcController pController) {
    super(pController);
  }

  @Override
  public TypeSerializer getSerializer(XmlRpcStreamConfig pConfig, Object pObject) throws SAXException
  {
    // Null is handed to the parent before any type checks, so only non-null values reach the
    // Records and Long branches.
    if (pObject == null) return super.getSerializer(pConfig, pObject);
    if ((pObject instanceof Records))
    {
      if (pConfig.isEnabledForExtensions()) return new SerializableSerializer();
      // The extension error is wrapped in a SAXException because that is the only checked
      // exception getSerializer declares.
      throw new SAXException(new XmlRpcExtensionException(
        unsupportedMessage)); }
    // Without extensions a Long is sent as a double, which holds integers exactly only up to 2^53.
    // For example, 2^53 + 1 arrives as 2^53.
    if (((pObject instanceof Long)) && (!pConfig.isEnabledForExtensions())) return new DoubleSerializer();
    return super.getSerializer(pConfig, pObject);
  }
}
