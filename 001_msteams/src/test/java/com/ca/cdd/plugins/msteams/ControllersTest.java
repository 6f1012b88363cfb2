/*
 * Drives ConnectivityController and MessageController end to end and checks what reaches a JDK
 * HttpServer started fresh for each test on a free port. The handler thread writes the last
 * accepted request's URI and JSON body into fields that the tests then read, so a null receivedUri
 * shows that nothing was accepted. Setting proxyAuthorization turns on a credential check for
 * absolute-URI requests, which is how the same server also acts as the proxy. The helpers at the
 * bottom build every input from plain maps.
 */
package com.ca.cdd.plugins.msteams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.cdd.plugins.msteams.controllers.ConnectivityController;
import com.ca.cdd.plugins.msteams.controllers.MessageController;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls the controllers with inputs read from JSON, as RESTEasy does, against a webhook served
 * here on a loopback port that also serves as the proxy.
 */
public class ControllersTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HttpServer server;
    private String base;
    /**
     * Path of a direct request, or the full absolute URI of a proxied one; null until a request
     * passes every check.
     */
    private String receivedUri;
    private JsonNode receivedCard;
    /**
     * Expected Proxy-Authorization value; while null, proxied requests are accepted without
     * credentials.
     */
    private String proxyAuthorization;

    @Before
    public void startWebhook() throws Exception {
        // Port 0 asks the system for any free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            // Anything outside /webhookb2/ is answered 404 and not recorded.
            if (!exchange.getRequestURI().getPath().startsWith("/webhookb2/")) {
                status = 404;
            } else if (exchange.getRequestURI().isAbsolute() && proxyAuthorization != null
                    && !proxyAuthorization.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                // Only absolute URIs, that is requests sent to a proxy, are checked; the challenge
                // goes with the 407 so the client can learn that Basic credentials are wanted.
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                status = 407;
            } else {
                // Because recording happens only here, 404 and 407 answers leave the previous
                // values untouched.
                receivedUri = exchange.getRequestURI().toString();
                receivedCard = MAPPER.readTree(exchange.getRequestBody());
            }
            // Every status, 200 included, gets the same one-byte body; the length 1 declared here
            // must match the single byte written next.
            exchange.sendResponseHeaders(status, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write('1');
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopWebhook() {
        server.stop(0);
    }

    @Test
    public void connectPostsTheTestCard() throws Exception {
        // A direct call sends only the path in the request line, so receivedUri is just the path.
        ConnectivityResult result = connect(endpoint(base + "/webhookb2/g1@t1/IncomingWebhook/a/b"));

        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals("Success", result.getMessage());
        assertEquals("/webhookb2/g1@t1/IncomingWebhook/a/b", receivedUri);
        assertTrue(receivedCard.get("text").asText().startsWith("This is a connectivity test"));
    }

    @Test
    public void connectFailsOnEmptyEndpointOtherStatusOrMalformedProxy() throws Exception {
        // An empty endpoint map fails before any request is made.
        assertEquals("Endpoint properties are empty", connect(new HashMap<>()).getMessage());

        ConnectivityResult notFound = connect(endpoint(base + "/other"));
        assertFalse(notFound.isSuccess());
        assertTrue(notFound.getMessage(), notFound.getMessage().contains("Resource Not Found:[404]"));

        Map<String, String> badProxy = endpoint(base + "/webhookb2/g1@t1/IncomingWebhook/a/b");
        badProxy.put("useProxy", "true");
        // "proxy:3128" has no "//" part and so no host; the call is refused with a message naming
        // proxyUrl, and receivedUri is still null because the 404 call above records nothing.
        badProxy.put("proxyUrl", "proxy:3128");
        ConnectivityResult refused = connect(badProxy);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage(), refused.getMessage().contains("proxyUrl"));
        assertNull(receivedUri);
    }

    @Test
    public void postMessageSendsTheCardToTheRewrittenUrl() throws Exception {
        // Facts are expected in this order: the additionalFacts list first, then fact2; fact3 has
        // a name but no value and is left out.
        Map<String, String> task = task("Build done");
        task.put("themeColor", "00ff00");
        task.put("additionalFacts", "[{\"name\":\"env\",\"value\":\"qa\"}]");
        task.put("fact2Name", "version");
        task.put("fact2Value", "1.2");
        task.put("fact3Name", "no value");
        // Suffix c/d and group g2 turn /webhookb2/g1@t1/IncomingWebhook/a/b into
        // /webhookb2/g2@t1/IncomingWebhook/c/d, keeping tenant t1 from the endpoint.
        task.put("webhookSuffix", "c/d");
        task.put("groupId", "g2");

        ExternalTaskResult result = postMessage(endpoint(base + "/webhookb2/g1@t1/IncomingWebhook/a/b"), task);

        assertEquals("finished", result.getStatus());
        assertEquals("Message Sent", result.getMessage());
        assertEquals("/webhookb2/g2@t1/IncomingWebhook/c/d", receivedUri);
        assertEquals("Build done", receivedCard.get("title").asText());
        assertEquals("00ff00", receivedCard.get("themeColor").asText());
        assertEquals("[{\"name\":\"env\",\"value\":\"qa\"},{\"name\":\"version\",\"value\":\"1.2\"}]",
                receivedCard.get("sections").get(0).get("facts").toString());
    }

    @Test
    public void postMessageFailsWithoutTitle() throws Exception {
        // An empty title fails the task before anything is posted, so receivedUri stays null.
        ExternalTaskResult result = postMessage(endpoint(base + "/webhookb2/g1@t1/IncomingWebhook/a/b"), task(""));

        assertEquals("failed", result.getStatus());
        assertEquals("Title is empty", result.getMessage());
        assertNull(receivedUri);
    }

    @Test
    public void newConversationPostsToTheSuffixOfTheSameTenantOnly() throws Exception {
        Map<String, String> task = task("Release");
        // Here the suffix carries both group and tenant; its tenant t1 matches the endpoint's, so
        // the card goes to that webhook path.
        task.put("webhookSuffix", "g3@t1/IncomingWebhook/e/f");
        ExternalTaskResult result = newConversation(endpoint(base + "/webhookb2/g1@t1/IncomingWebhook/a/b"), task);

        assertEquals("finished", result.getStatus());
        assertEquals("/webhookb2/g3@t1/IncomingWebhook/e/f", receivedUri);
        assertEquals("Release", receivedCard.get("title").asText());

        // Cleared so that the assertNull below shows the second call sent nothing.
        receivedUri = null;
        // Tenant t2 differs from the endpoint's t1, so the task fails without posting.
        task.put("webhookSuffix", "g3@t2/IncomingWebhook/e/f");
        result = newConversation(endpoint(base + "/webhookb2/g1@t1/IncomingWebhook/a/b"), task);
        assertEquals("failed", result.getStatus());
        assertEquals("Enter the tenant id that is defined in the endpoint", result.getMessage());
        assertNull(receivedUri);
    }

    @Test
    public void everyJobGoesThroughTheProxyWithItsCredentials() throws Exception {
        // The .invalid host cannot be resolved, so a call can only succeed by going through the
        // proxy at base.
        String webhook = "http://webhook.invalid/webhookb2/g1@t1/IncomingWebhook/a/b";
        Map<String, String> endpoint = endpoint(webhook);
        endpoint.put("useProxy", "true");
        endpoint.put("proxyUrl", base);
        endpoint.put("proxyUsername", "user");
        endpoint.put("proxyPassword", "secret");
        // The Basic value the client should build from the username and password above; proxied
        // calls without it get 407.
        proxyAuthorization = "Basic dXNlcjpzZWNyZXQ=";

        assertTrue(connect(endpoint).isSuccess());
        // A proxied request line carries the absolute URI, so the full webhook URL is recorded.
        assertEquals(webhook, receivedUri);
        assertEquals("finished", postMessage(new HashMap<>(endpoint), task("Proxied")).getStatus());
        assertEquals(webhook, receivedUri);
        Map<String, String> task = task("Proxied");
        task.put("webhookSuffix", "g3@t1/IncomingWebhook/e/f");
        // The proxy is asked for the rewritten webhook URL, not for its own address.
        assertEquals("finished", newConversation(endpoint, task).getStatus());
        assertEquals("http://webhook.invalid/webhookb2/g3@t1/IncomingWebhook/e/f", receivedUri);

        // Without the password the header no longer matches, the server answers 407, and the
        // result message carries that status's reason phrase.
        endpoint.remove("proxyPassword");
        ConnectivityResult unauthenticated = connect(endpoint);
        assertFalse(unauthenticated.isSuccess());
        assertTrue(unauthenticated.getMessage(), unauthenticated.getMessage().contains("Proxy Authentication Required"));
    }

    private static Map<String, String> endpoint(String webhookUrl) {
        Map<String, String> endpoint = new HashMap<>();
        endpoint.put("webhookUrl", webhookUrl);
        return endpoint;
    }

    private static Map<String, String> task(String title) {
        Map<String, String> task = new HashMap<>();
        task.put("title", title);
        task.put("text", "Hello **team**");
        return task;
    }

    /**
     * The endpoint map goes under endpointProperties, the JSON name ConnectivityInput reads it
     * from, and Jackson builds the input the controller receives.
     */
    private static ConnectivityResult connect(Map<String, String> endpoint) throws Exception {
        Map<String, Object> input = new HashMap<>();
        input.put("endpointProperties", endpoint);
        return new ConnectivityController().connectivityTest(
                MAPPER.readValue(MAPPER.writeValueAsString(input), ConnectivityInput.class));
    }

    /**
     * A new controller for each call, so no instance state carries over between calls.
     */
    private static ExternalTaskResult postMessage(Map<String, String> endpoint, Map<String, String> task) throws Exception {
        return new MessageController().postMessage(taskInputs(endpoint, task));
    }

    private static ExternalTaskResult newConversation(Map<String, String> endpoint, Map<String, String> task) throws Exception {
        return new MessageController().newConversation(taskInputs(endpoint, task));
    }

    /**
     * The same round trip for task inputs, with the task map under taskProperties beside the
     * endpoint map.
     */
    private static ExternalTaskInputs taskInputs(Map<String, String> endpoint, Map<String, String> task) throws Exception {
        Map<String, Object> input = new HashMap<>();
        input.put("endpointProperties", endpoint);
        input.put("taskProperties", task);
        return MAPPER.readValue(MAPPER.writeValueAsString(input), ExternalTaskInputs.class);
    }
}
