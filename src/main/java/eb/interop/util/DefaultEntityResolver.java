/*
 * Answers every external entity lookup with XMLUtils.getEmptyInputSource(), ignoring both
 * identifiers.
 */
package eb.interop.util;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DefaultEntityResolver implements EntityResolver {
    public InputSource resolveEntity(String publicId,String systemId) {
      return XMLUtils.getEmptyInputSource();
    }
}
