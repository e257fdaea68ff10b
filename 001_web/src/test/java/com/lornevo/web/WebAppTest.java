/*
 * Starts the web app in an embedded Jetty from src/main/webapp, with a GraphMeStub HTTP server
 * whose URL reaches the app through the graph.me.url system property, and drives it over HTTP.
 * Tokens are built with jjwt from the same jwt.secret resource JwtUtil reads, so an own token
 * passes the app's signature check and one signed with another secret does not. Each test sends
 * requests to the /whoami servlet or the authorize URLs and checks the status code, and for
 * refusals the JSON status code and message. Both servers are started once in start() before all
 * tests and shared by them.
 */
package com.lornevo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lornevo.framework.authc.UserInfo;
import com.lornevo.stubs.GraphMeStub;
import com.lornevo.web.shiro.JWTAuthorizingRealm;
import com.lornevo.web.support.ApplicationContext;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The web app as Jetty starts it from web.xml and the Spring configuration, with the Graph stand-in of stubs/.
 */
public class WebAppTest {
    /**
     * Token subject as JSON; logsOwnTokenInWithItsRoles expects it back as a principal with
     * username alice and the admin role only.
     */
    private static final String ALICE = "{\"username\":\"alice\",\"roles\":[\"admin\"]}";
    private static Server server;
    private static HttpServer graph;
    /**
     * Root URL with the port Jetty actually bound; set in start() and prefixed to every path by
     * get().
     */
    private static String base;

    /** answers who is logged in, as the requests behind the filter see it */
    @SuppressWarnings("serial")
    public static class WhoAmI extends HttpServlet {
        /**
         * Prints the username and the two role checks, e.g. "alice admin=true user=false"; the
         * cast needs the principal set by the app to be a UserInfo.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Subject subject = SecurityUtils.getSubject();
            resp.getWriter().print(((UserInfo) subject.getPrincipal()).getUsername() + " admin=" + subject.hasRole("admin")
                    + " user=" + subject.hasRole("user"));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks any free port; the real port is read back to build the URL.
        graph = GraphMeStub.start(0);
        // Set before server.start(), so the property is already in place when the web app starts.
        System.setProperty("graph.me.url", "http://localhost:" + graph.getAddress().getPort() + "/me");
        server = new Server(0);
        // The path is relative, so the test must run from the 001_web module directory.
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the app use the test classpath's classes, so the UserInfo it
        // stores is the same class WhoAmI casts to.
        webapp.setParentLoaderPriority(true);
        // Added to the context before start, so /whoami sits behind the filters web.xml maps to
        // it.
        webapp.addServlet(new ServletHolder(new WhoAmI()), "/whoami");
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The Graph server is not stopped here; logsAzureAdTokenInThroughGraph stops it itself.
        server.stop();
        // Cleared so the URL does not carry over into other test classes in the same JVM.
        System.clearProperty("graph.me.url");
    }

    /**
     * Loads jwt.secret from the test classpath, the same resource JwtUtil signs with, so the app
     * accepts the token.
     */
    private static String token(String subject, long expiresInMillis) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = WebAppTest.class.getResourceAsStream("/jwt.properties")) {
            settings.load(in);
        }
        return token(subject, expiresInMillis, settings.getProperty("jwt.secret"));
    }

    /**
     * A negative expiresInMillis gives a token already expired, e.g. -60000 expired a minute ago;
     * hmacShaKeyFor rejects secrets under 32 bytes, and the other secret used in the tests is 36.
     */
    private static String token(String subject, long expiresInMillis, String secret) {
        return Jwts.builder().setSubject(subject).setExpiration(new Date(System.currentTimeMillis() + expiresInMillis))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8))).compact();
    }

    /**
     * A null authorization sends no Authorization header at all.
     */
    private static HttpResponse<String> get(String path, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Refusals are 401 with a JSON body holding the code as status and a message field; the body
     * is shown when an assertion fails.
     */
    private static void assertRefused(String status, HttpResponse<String> response) {
        assertEquals(401, response.statusCode());
        assertTrue(response.body(), response.body().contains("\"status\":\"" + status + "\""));
        assertTrue(response.body(), response.body().contains("\"message\":"));
    }

    @Test
    public void refusesRequestsWithoutBearerHeader() throws Exception {
        // Both a missing header and a non-Bearer scheme give 2005.
        assertRefused("2005", get("/whoami", null));
        assertRefused("2005", get("/whoami", "Basic x"));
    }

    @Test
    public void logsOwnTokenInWithItsRoles() throws Exception {
        // Valid for one more minute.
        HttpResponse<String> response = get("/whoami", "Bearer " + token(ALICE, 60000));
        assertEquals(200, response.statusCode());
        assertEquals("alice admin=true user=false", response.body());
    }

    @Test
    public void refusesExpiredOrForgedToken() throws Exception {
        // An expired own token and a token signed with another secret both give 2004.
        assertRefused("2004", get("/whoami", "Bearer " + token(ALICE, -60000)));
        assertRefused("2004", get("/whoami", "Bearer " + token(ALICE, 60000, "another-secret-of-at-least-32-bytes!")));
    }

    @Test
    public void letsTokenUrlThrough() throws Exception {
        // Only 401 is ruled out, since the answer of the token URL itself is not checked here.
        assertNotEquals(401, get("/api/authorize/token", null).statusCode());
    }

    @Test
    public void refreshTokenUrlTakesOnlyExpiredGoodToken() throws Exception {
        // On the refresh URL expiry is waived but the signature is not: the expired own token
        // passes, the expired token with another secret is still refused.
        assertNotEquals(401, get("/api/authorize/refreshToken", "Bearer " + token(ALICE, -60000)).statusCode());
        assertRefused("2004", get("/api/authorize/refreshToken", "Bearer " + token(ALICE, -60000, "another-secret-of-at-least-32-bytes!")));
    }

    @Test
    public void logsAzureAdTokenInThroughGraph() throws Exception {
        // Built without signWith, so unsigned; the issuer prefix and upn claim are what the app
        // reads, and no roles come with it.
        String aad = "Bearer " + Jwts.builder().setIssuer("https://sts.windows.net/tenant-1/").claim("upn", "bob@example.com").compact();
        HttpResponse<String> response = get("/whoami", aad);
        assertEquals(200, response.statusCode());
        assertEquals("bob@example.com admin=false user=false", response.body());

        // With Graph stopped the same token is refused with 2004, so login of such tokens depends
        // on the Graph call; Graph stays stopped for the rest of the class.
        graph.stop(0);
        assertRefused("2004", get("/whoami", aad));
    }

    @Test
    public void applicationContextReachesTheContainer() {
        // The realm must be the same singleton by name, by name and type, and by type; an unknown
        // name gives null, not an exception.
        JWTAuthorizingRealm realm = ApplicationContext.getBean("jwtRealm");
        assertSame(realm, ApplicationContext.getBean("jwtRealm", JWTAuthorizingRealm.class));
        assertSame(realm, ApplicationContext.getBean(JWTAuthorizingRealm.class));
        assertNull(ApplicationContext.getBean("noSuchBean"));

        List<ApplicationEvent> received = new ArrayList<>();
        ((ConfigurableApplicationContext) ApplicationContext.getApplicationContext()).addApplicationListener(received::add);
        // ApplicationEvent is abstract, hence the anonymous subclass.
        ApplicationEvent event = new ApplicationEvent(this) {
            private static final long serialVersionUID = 1L;
        };
        ApplicationContext.publishApplicationEvent(event);
        assertTrue(received.contains(event));
    }
}
