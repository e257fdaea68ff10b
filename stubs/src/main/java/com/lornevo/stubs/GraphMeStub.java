package com.lornevo.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * STAND-IN for Azure AD Graph's {@code GET /me?api-version=1.6}, which can't be reached here.
 * It answers the signed-in user as JSON read from the bearer token's claims (the signature is not
 * checked), and 401 without a bearer token. Start: {@code mvn -pl stubs exec:java} (port 8090).
 */
public final class GraphMeStub {

    private GraphMeStub() {

    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Graph stand-in on http://localhost:" + server.getAddress().getPort() + "/me");
    }

    /**
     * Starts the stand-in on localhost, port 0 for any free one.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/me", GraphMeStub::me);
        server.start();
        return server;
    }

    private static void me(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject body = new JSONObject();
        int status = 401;
        if (auth != null && auth.startsWith("Bearer ")) {
            String[] parts = auth.substring(7).trim().split("\\.");
            // Real Graph rejects tokens with bad signatures with a 401. This stub takes any token
            // with a payload, and a token without one throws here.
            JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String upn = claims.getString("upn") != null ? claims.getString("upn") : claims.getString("unique_name");
            body.put("objectId", claims.getString("oid"));
            body.put("userPrincipalName", upn);
            body.put("mail", claims.getString("email") != null ? claims.getString("email") : upn);
            body.put("displayName", claims.getString("name"));
            status = 200;
        } else {
            body.put("odata.error", "Authentication_MissingOrMalformed");
        }
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
