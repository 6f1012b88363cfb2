/*
 * Holds the keys the plugin reads from endpoint and task property maps, plus fixed message strings
 * and timeouts. Each key must match the name under which that property is supplied, so changing a
 * value here changes which map entry is looked up.
 */
package com.ca.cdd.plugins.msteams.utils;

public class Constants {

    /**
     * This is the map key of the endpoint's webhook address, not an address itself;
     * validateEndpointProperties requires its entry to be non-empty.
     */
    public static final String URL = "webhookUrl";
    public static final String WEBHOOK_SUFFIX = "webhookSuffix";
    public static final String GROUP_ID = "groupId";
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String THEME_COLOR = "themeColor";
    public static final String SECTIONS = "sections";
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String FINISHED = "finished";
    public static final String FAILED = "failed";
    public static final String MESSAGE_SENT = "Message Sent";
    public static final String ADDITIONAL_FACTS = "additionalFacts";
    public static final String ENDPOINT_PROPS_MAP_NAME = "endpointProperties";
    public static final String PROXY_URL = "proxyUrl";
    public static final String PROXY_USERNAME = "proxyUsername";
    public static final String PROXY_PASSWORD = "proxyPassword";
    public static final String USE_PROXY = "useProxy";

    // Timeouts in seconds
    public static final int CONNECTION_TIMEOUT = 25;
    public static final int READ_TIMEOUT = 25;

}
