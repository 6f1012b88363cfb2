package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException.InvalidationReason;

import java.net.URI;
import java.net.URISyntaxException;

public class URLValidator {

    private URLValidator() {
    }

    /**
     * java.net.URI is used rather than URL, which rejects svn:// and git://. A url passes when it
     * is absolute and hierarchical and names a host, or is a file url.
     */
    public static void validateURL(String propertyName, String url) {
        try {
            URI uri = new URI(url);
            if (uri.isAbsolute() && !uri.isOpaque() && (uri.getHost() != null || "file".equals(uri.getScheme()))) {
                return;
            }
        } catch (URISyntaxException e) {
            // reported below
        }
        // Reached for every url that was rejected or failed to parse.
        throw new PluginInvalidInputException(propertyName, url, InvalidationReason.MALFORMED_URL);
    }
}
