/*
 * Stand-in for the URL utility of the licence manager's maker, which no registry serves.
 * Only the member that this project calls.
 */
package ilog.views.util.internal;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.URIUtil;

public class IlvURLUtil {

    /**
     * The file of a file: URL, whose path may hold unencoded spaces (as Eclipse's locations do).
     */
    public static File convertFileURLToFile(URL url) {
        try {
            return URIUtil.toFile(URIUtil.toURI(url));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(url.toString(), e);
        }
    }
}
