package com.ca.cdd.plugins.shared.utils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

public class UrlUtils {

    private UrlUtils() {
    }

    /**
     * The url as a URI, with the path appended after one "/" when a path is given.
     */
    public static URI buildUri(String url, String path) throws URISyntaxException {
        if (path == null) {
            return new URI(url);
        }
        return new URI(StringUtils.removeEnd(url, "/") + "/" + StringUtils.removeStart(path, "/"));
    }
}
