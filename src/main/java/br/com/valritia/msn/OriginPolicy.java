package br.com.valritia.msn;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Decides which URLs belong to the app's own origin, https://messenger.example on the default port.
 */
final class OriginPolicy {
    private OriginPolicy() {}

    static boolean trusted(String url) {
        if (url == null)
            return false;
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && "messenger.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
