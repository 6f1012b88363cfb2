/*
 * Builds an Apache HttpClient that sends every request through a proxy given by URL, and can log
 * in to that proxy. The proxy URL is parsed into host, port and scheme. Credentials are registered
 * only when both username and password are present. The connect timeouts come from Constants.
 */
package com.ca.cdd.plugins.msteams.utils;

import com.ca.cdd.plugins.shared.utils.UrlUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUtil {

    private static final Logger logger = LoggerFactory.getLogger(ClientUtil.class);

    public static HttpClient createClientWithProxy(String proxyUrl, String proxyUsername, String proxyPassword)
            throws URISyntaxException {

        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        URI uri = UrlUtils.buildUri(proxyUrl, null);
        // The same HttpHost serves as both the credential scope and the proxy route, so
        // credentials are offered only to this proxy host and port. A URI with no explicit port
        // gives -1 here.
        HttpHost proxyHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        logger.debug("Setting proxy url [{}]", proxyUrl);

        // A blank username or password skips the credentials, but the returned client still uses
        // the proxy.
        if (StringUtils.isBlank(proxyUsername) || StringUtils.isBlank(proxyPassword)) {
            logger.debug("Proxy username/password are empty so not setting proxy credentials");
        } else {
            logger.debug("Setting proxy credentials, Username [{}] Password [****]", proxyUsername);
            credentials.setCredentials(new AuthScope(proxyHost),
                    new UsernamePasswordCredentials(proxyUsername, proxyPassword));
        }

        // CONNECTION_TIMEOUT is in seconds, so 25 becomes 25000 ms for both the connect timeout
        // and the wait for a pooled connection.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(Constants.CONNECTION_TIMEOUT * 1000)
                .setConnectionRequestTimeout(Constants.CONNECTION_TIMEOUT * 1000).setProxy(proxyHost)
                .build();

        return HttpClientBuilder.create().setDefaultCredentialsProvider(credentials).setDefaultRequestConfig(config)
                .build();
    }

}
