/*
 * Static helpers for the Teams plugin that validate endpoint and task property maps, build the
 * MessageCard JSON bodies posted to a webhook, and rewrite webhook URLs from task overrides. Each
 * validation method throws MsTeamsPluginException at the first missing value, so checks run before
 * any payload is built. getPostMessagePayload calls getSectionsArray, which calls getFactsArray,
 * and each creates its own ObjectMapper. The URL helpers split the webhook address on '/' and read
 * the group and tenant from a path segment that contains '@'.
 */
package com.ca.cdd.plugins.msteams.utils;

import com.ca.cdd.plugins.msteams.converters.InputConverter;
import com.ca.cdd.plugins.msteams.exceptions.MsTeamsPluginException;
import com.ca.cdd.plugins.msteams.models.Fact;
import com.ca.cdd.plugins.msteams.models.Facts;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsTeamsPluginUtils {

    /**
     * Separator between group id and tenant id inside a webhook path segment; '@' has no special
     * regex meaning, so split treats it literally.
     */
    private static final String ATRATE = "@";
    private static final Logger logger = LoggerFactory.getLogger(MsTeamsPluginUtils.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private MsTeamsPluginUtils() {

    }

    /**
     * Checks run in this order: a non-empty map, then the proxy settings only when useProxy parses
     * as true (a missing or non-boolean value counts as false), then a non-empty webhook URL.
     */
    public static void validateEndpointProperties(Map<String, String> endPointProperties) {

        if (MapUtils.isEmpty(endPointProperties)) {
            throw new MsTeamsPluginException("Endpoint properties are empty");
        }
        if (Boolean.parseBoolean(endPointProperties.get(Constants.USE_PROXY))) {
            validateProxyProperties(endPointProperties);
        }
        if (StringUtils.isEmpty(endPointProperties.get(Constants.URL))) {
            throw new MsTeamsPluginException("Webhook URL is empty");
        }
    }

    /**
     * Requires a non-empty map with non-empty title and text; themeColor and all fact properties
     * are optional.
     */
    public static void validateMandatoryTaskProperties(Map<String, String> taskProperties) {
        if (MapUtils.isEmpty(taskProperties)) {
            throw new MsTeamsPluginException("Task properties are empty");
        }
        if (StringUtils.isEmpty(taskProperties.get(Constants.TITLE))) {
            throw new MsTeamsPluginException("Title is empty");
        }
        if (StringUtils.isEmpty(taskProperties.get(Constants.TEXT))) {
            throw new MsTeamsPluginException("Text is empty");
        }
    }

    /**
     * Only the proxy URL is checked, for presence and form; proxy username and password are not
     * required, and ClientUtil skips them when they are blank.
     */
    private static void validateProxyProperties(Map<String, String> properties) {
        PropertiesValidator.validateMissingProperty(properties, Constants.PROXY_URL);
        URLValidator.validateURL(Constants.PROXY_URL, properties.get(Constants.PROXY_URL));
    }

    /**
     * Needs no input and always yields the same MessageCard JSON with only a type, context, title
     * and text.
     */
    public static String getConnectivityTestPayload() throws JsonProcessingException {

        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put("@type", "MessageCard");
        objectNode.put("@context", "http://schema.org/extensions");
        objectNode.put("title", "Continues Delivery Director ConectivityTest");
        objectNode.put("text",
                "This is a connectivity test from Continues Delivery Director - Please ignore this message");

        String payload = mapper.writeValueAsString(objectNode);

        logger.debug("Connectivity test payload is: {}", payload);

        return payload;
    }

    /**
     * Title and text are copied as given, so a missing value becomes JSON null. themeColor is
     * added only when not blank. One section holding the facts is always added, even when it has
     * no facts.
     */
    public static String getPostMessagePayload(Map<String, String> taskProperties) throws JsonProcessingException {

        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        objectNode.put("@type", "MessageCard");
        objectNode.put("@context", "http://schema.org/extensions");
        objectNode.put(Constants.TITLE, taskProperties.get(Constants.TITLE));
        objectNode.put(Constants.TEXT, taskProperties.get(Constants.TEXT));
        if (StringUtils.isNotBlank(taskProperties.get(Constants.THEME_COLOR))) {
            objectNode.put(Constants.THEME_COLOR, taskProperties.get(Constants.THEME_COLOR));
        }

        objectNode.putPOJO(Constants.SECTIONS, getSectionsArray(taskProperties));

        String payload = mapper.writeValueAsString(objectNode);

        logger.debug("Post message payload is: {}", payload);

        return payload;
    }

    /**
     * Wraps all facts in a single section with markdown set to true.
     */
    private static ArrayNode getSectionsArray(Map<String, String> taskProperties) {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode sectionsArray = mapper.createArrayNode();
        ObjectNode section = mapper.createObjectNode();
        section.putPOJO("facts", getFactsArray(taskProperties));
        section.put("markdown", true);
        sectionsArray.add(section);

        return sectionsArray;
    }

    private static ArrayNode getFactsArray(Map<String, String> taskProperties) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode fact = null;
        ArrayNode factsArray = mapper.createArrayNode();

        // additionalFacts must hold a JSON array; wrapping it as {"facts": ...} lets
        // InputConverter map it onto Facts. These facts come before the numbered ones.
        if (StringUtils.isNotBlank(taskProperties.get(Constants.ADDITIONAL_FACTS))) {
            Facts facts = InputConverter.readFrom(Facts.class,
                    "{\"facts\":" + taskProperties.get(Constants.ADDITIONAL_FACTS) + "}");
            for (Fact factVal : facts.getFacts()) {
                fact = mapper.createObjectNode();
                fact.put(Constants.NAME, factVal.getName());
                fact.put(Constants.VALUE, factVal.getValue());
                factsArray.add(fact);
            }
        }

        // Up to three facts given as separate name/value task properties
        for (int i = 1; i <= 3; ++i) {
            fact = mapper.createObjectNode();
            String name = "fact" + i + "Name";
            String value = "fact" + i + "Value";
            // A pair is added only when both name and value are non-blank. For example,
            // fact1Name=Env with fact1Value=QA yields {"name":"Env","value":"QA"}, while a fact2
            // with an empty value is skipped and fact3 can still be added.
            if (StringUtils.isNotBlank(taskProperties.get(name))
                    && StringUtils.isNotBlank(taskProperties.get(value))) {
                fact.put(Constants.NAME, taskProperties.get(name));
                fact.put(Constants.VALUE, taskProperties.get(value));
                factsArray.add(fact);
            }
        }

        return factsArray;
    }

    /**
     * Uses the exception's own message first, then its cause's message. "Unknown exception" is
     * returned only when there is no cause; a cause without a message yields null.
     */
    public static String getErrorMessage(Exception e) {
        return Optional.ofNullable(e.getLocalizedMessage())
                .orElse(e.getCause() != null ? e.getCause().getLocalizedMessage() : "Unknown exception");
    }

    /**
     * Returns the URL split on '/', with the group part (before the first '@') of the
     * fourth-from-last segment replaced; callers must rejoin the parts. For example,
     * "h/w/g1@t1/a/b/c" splits into six parts, and index 2 "g1@t1" becomes "g2@t1" for
     * groupIdFromTask "g2". split drops trailing empty strings, so a trailing '/' does not shift
     * the position.
     */
    public static String[] replaceGroupIdWithTaskProperty(String url, String groupIdFromTask) {
        String[] urlParts = url.split("/");

        String existingValueOfGroupID = urlParts[urlParts.length - 4];
        String[] groupIdParts = existingValueOfGroupID.split(MsTeamsPluginUtils.ATRATE);
        groupIdParts[0] = groupIdFromTask;
        String updatedValueOfGroupID = String.join(MsTeamsPluginUtils.ATRATE, groupIdParts);
        urlParts[urlParts.length - 4] = updatedValueOfGroupID;

        return urlParts;
    }

    /**
     * Replaces the second-to-last segment with webhookSuffix and blanks the last one. For example,
     * "a/b/c/d" gives [a, b, S, ""], which rejoins with '/' as "a/b/S/".
     */
    public static String[] replaceGUIDWithTaskProperty(String url, String webhookSuffix) {
        String[] webhookParts = url.split("/");

        webhookParts[webhookParts.length - 2] = webhookSuffix;
        webhookParts[webhookParts.length - 1] = StringUtils.EMPTY;

        return webhookParts;
    }

    public static String getOverridenUrl(String url, String webhookSuffix) {

        URL home = null;
        try {
            home = new URL(url);
        } catch (MalformedURLException e1) {
            logger.error("Error  in endpoint url", e1);
            throw new MsTeamsPluginException("Invalid endpoint url :" + url + " ,reason:" + e1.getMessage());
        }
        String protocol = home.getProtocol();
        String host = home.getHost();
        int port = home.getPort();
        String path = home.getPath();
        Predicate<String> predicate = e -> e != null && !e.isEmpty()
                && !e.equals("webhookb2") && e.contains(ATRATE);
        Optional<String> grpTenant = Arrays.stream(path.split("/")).filter(predicate).findFirst();
        if (!grpTenant.isPresent()) {
            logger.error("No tenant infromation in endpoint url");
            throw new MsTeamsPluginException("No tenant information in endpoint url");
        }
        Optional<String> grpTenantOvrriden = Arrays.stream(webhookSuffix.split("/")).filter(predicate)
                .findFirst();
        if (grpTenantOvrriden.isPresent()) {

            String overridenTenant = grpTenantOvrriden.get().split(ATRATE)[1];
            String orgTenant = grpTenant.get().split(ATRATE)[1];
            if (!orgTenant.equals(overridenTenant)) {

                logger.error("Enter the tenant id that is defined in the endpoint");
                throw new MsTeamsPluginException("Enter the tenant id that is defined in the endpoint");
            }
            StringBuilder sb = new StringBuilder(String.format("%s://%s", protocol, host));
            // getPort returns -1 when the URL has no explicit port; then no port is written and
            // the protocol's default applies.
            if (port != -1) {

                sb.append(":" + port);
            }
            sb.append("/webhookb2");
            // Adds a '/' only when the suffix lacks a leading one, so exactly one separator
            // follows webhookb2.
            if (!webhookSuffix.startsWith("/")) {

                sb.append("/");
            }
            sb.append(webhookSuffix);
            return sb.toString();
        }
        // Reached when no segment of webhookSuffix contains '@', so a suffix without a tenant is
        // rejected rather than appended.
        logger.error("No tenant infromation in task webhook url");
        throw new MsTeamsPluginException("No tenant information in task webhook url");

    }

}
