package com.ca.rp.webhook;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Teams incoming webhook service, on localhost at the port given as the only
 * argument. POSTs under /webhookb2/ take a JSON message card: a card without text answers 400,
 * any other is printed with the url it arrived at and answers 200 with body "1". Everything else
 * answers 404. A proxied request arrives in absolute form, so the same server also serves as a
 * proxy target.
 */
public class WebhookServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", WebhookServer::handle);
        server.start();
        System.out.println("Webhook stand-in listening on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/webhookb2/")) {
            answer(exchange, 404, "Not found");
            return;
        }
        JsonNode card;
        try (InputStream body = exchange.getRequestBody()) {
            card = MAPPER.readTree(body);
        } catch (IOException e) {
            answer(exchange, 400, "Card is not JSON: " + e.getMessage());
            return;
        }
        // A card with only a summary gets 400 here, while Teams itself accepts either summary or
        // text, as this error message says.
        if (card == null || !card.hasNonNull("text") || card.get("text").asText().isEmpty()) {
            answer(exchange, 400, "Summary or Text is required.");
            return;
        }
        System.out.println("Card at " + exchange.getRequestURI() + ": " + card);
        answer(exchange, 200, "1");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
