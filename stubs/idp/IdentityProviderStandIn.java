/*
 * STAND-IN, NOT A REAL IDENTITY PROVIDER. A small SAML 2.0 identity provider for the example web
 * application and the tests, on this machine only, built on the JDK alone (HTTP server, XML parsing,
 * XML signatures). It does the SAML work for real from its input: it reads the AuthnRequests of the
 * service provider, logs users in against users.properties and answers signed Responses, and it takes
 * part in single logout both ways. Its own entity ID, URLs and port come from the example's idp.xml,
 * the service provider's from sp.xml.
 *
 * Run it from the project root:  java stubs/idp/IdentityProviderStandIn.java [fedlet config dir] [stand-in dir]
 */
package idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdentityProviderStandIn {

    static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String METADATA_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
    static final String CLASSES = "urn:oasis:names:tc:SAML:2.0:ac:classes:";
    static final String PASSWORD = CLASSES + "PasswordProtectedTransport";
    static final String PREVIOUS_SESSION = CLASSES + "PreviousSession";
    static final String SESSION_COOKIE = "idpSession";
    static final String PERMANENT_COOKIE = "idpPermanentLogin";

    /** The authentication levels of the two ways a user logs in here. */
    static final Map<String, Integer> LEVELS = Map.of(PASSWORD, 15, PREVIOUS_SESSION, 8);

    /** An IdP session of one browser. */
    static class IdpSession {
        final String id = randomId();
        final String sessionIndex = randomId();
        final String nameId = randomId();
        final String user;
        final String classRef;
        final Instant authnInstant = Instant.now().truncatedTo(ChronoUnit.SECONDS);

        IdpSession(String user, String classRef) {
            this.user = user;
            this.classRef = classRef;
        }
    }

    /** The parts of an AuthnRequest that the answer depends on. */
    static class AuthnRequest {
        String id, issuer, acsUrl, relayState;
        boolean passive, forceAuthn;
        int requiredLevel;
    }

    final String entityId;
    final URI ssoUrl;
    final String sloPath;
    final String base;
    final String spEntityId;
    final String spSloUrl;
    final String spSloResponseUrl;
    final PrivateKey key;
    final X509Certificate cert;
    final Properties users = new Properties();
    final Map<String, IdpSession> sessions = new ConcurrentHashMap<>();
    final Map<String, String> permanentLogins = new ConcurrentHashMap<>();
    final Map<String, AuthnRequest> pendingLogins = new ConcurrentHashMap<>();

    public IdentityProviderStandIn(Path fedletConfigDir, Path standInDir) throws Exception {
        Element idp = parse(Files.readAllBytes(fedletConfigDir.resolve("idp.xml")));
        entityId = idp.getAttribute("entityID");
        ssoUrl = URI.create(((Element) idp.getElementsByTagNameNS(METADATA_NS, "SingleSignOnService").item(0)).getAttribute("Location"));
        base = ssoUrl.getPath().substring(0, ssoUrl.getPath().indexOf("/SSORedirect/"));
        sloPath = URI.create(redirectService(idp, "Location")).getPath();
        Element sp = parse(Files.readAllBytes(fedletConfigDir.resolve("sp.xml")));
        spEntityId = sp.getAttribute("entityID");
        spSloUrl = redirectService(sp, "Location");
        String responseLocation = redirectService(sp, "ResponseLocation");
        spSloResponseUrl = responseLocation.isEmpty() ? spSloUrl : responseLocation;
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem(standInDir.resolve("signing-key.pem"))));
        try (InputStream in = Files.newInputStream(standInDir.resolve("signing-cert.pem"))) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(standInDir.resolve("users.properties").toFile()), StandardCharsets.UTF_8)) {
            users.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        IdentityProviderStandIn idp = new IdentityProviderStandIn(Paths.get(args.length > 0 ? args[0] : "src/example/fedlet"),
                Paths.get(args.length > 1 ? args[1] : "stubs/idp"));
        idp.start();
        System.out.println("Identity provider stand-in " + idp.entityId + " listens at " + idp.ssoUrl);
    }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", ssoUrl.getPort()), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", "Error: " + e);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        if (path.equals(ssoUrl.getPath())) {
            answer(exchange, readAuthnRequest(params));
        } else if (path.equals(base + "/login") && exchange.getRequestMethod().equals("POST")) {
            login(exchange, params);
        } else if (path.equals(base + "/UI/Login")) {
            permanentLogin(exchange, params);
        } else if (path.equals(sloPath) && params.containsKey("SAMLRequest")) {
            logoutAtTheRequestOfTheServiceProvider(exchange, params);
        } else if (path.equals(sloPath) && params.containsKey("SAMLResponse")) {
            Element response = parse(inflate(params.get("SAMLResponse")));
            Element status = (Element) response.getElementsByTagNameNS(PROTOCOL_NS, "StatusCode").item(0);
            send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>Logged out</title></head><body><h1>Logged out</h1>"
                    + "<p>The service provider " + escape(text(response, ASSERTION_NS, "Issuer")) + " answered the logout with the status "
                    + "<span id=\"status\">" + escape(status.getAttribute("Value")) + "</span>.</p></body></html>");
        } else if (path.equals(base + "/logout")) {
            logoutAtTheServiceProvider(exchange);
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    /** Answers an AuthnRequest with a Response, a NoPassive status or the login form. */
    void answer(HttpExchange exchange, AuthnRequest request) throws Exception {
        IdpSession session = sessions.get(String.valueOf(cookie(exchange, SESSION_COOKIE)));
        boolean sufficient = session != null && LEVELS.get(session.classRef) >= request.requiredLevel;
        if (sufficient && !request.forceAuthn) {
            postResponse(exchange, request, session);
        } else if (request.passive) {
            postResponse(exchange, request, null);
        } else {
            String loginId = randomId();
            pendingLogins.put(loginId, request);
            loginForm(exchange, loginId, "");
        }
    }

    void login(HttpExchange exchange, Map<String, String> form) throws Exception {
        AuthnRequest request = pendingLogins.get(String.valueOf(form.get("login")));
        String user = form.getOrDefault("username", "");
        String entry = users.getProperty(user);
        if (request == null) {
            send(exchange, 400, "text/plain", "Unknown or finished login.");
        } else if (entry == null || !entry.split("\\|")[0].trim().equals(form.get("password"))) {
            loginForm(exchange, form.get("login"), "<p>Wrong user name or password.</p>");
        } else {
            pendingLogins.remove(form.get("login"));
            IdpSession session = startSession(exchange, user, PASSWORD);
            if (form.containsKey("remember")) {
                String token = randomId();
                permanentLogins.put(token, user);
                setCookie(exchange, PERMANENT_COOKIE, token, "; Max-Age=31536000");
            }
            postResponse(exchange, request, session);
        }
    }

    /** The permanent login: a browser with the permanent-login cookie gets an IdP session at level 8. */
    void permanentLogin(HttpExchange exchange, Map<String, String> params) throws IOException {
        String user = permanentLogins.get(String.valueOf(cookie(exchange, PERMANENT_COOKIE)));
        if (user != null && !sessions.containsKey(String.valueOf(cookie(exchange, SESSION_COOKIE)))) {
            startSession(exchange, user, PREVIOUS_SESSION);
        }
        redirect(exchange, user != null ? params.get("goto") : params.get("gotoOnFail"));
    }

    /** Ends the IdP session that the LogoutRequest names and answers a LogoutResponse (HTTP-Redirect). */
    void logoutAtTheRequestOfTheServiceProvider(HttpExchange exchange, Map<String, String> params) throws Exception {
        Element request = parse(inflate(params.get("SAMLRequest")));
        String sessionIndex = text(request, PROTOCOL_NS, "SessionIndex");
        String nameId = text(request, ASSERTION_NS, "NameID");
        boolean found = sessions.values().removeIf(session -> session.sessionIndex.equals(sessionIndex) && session.nameId.equals(nameId));
        setCookie(exchange, SESSION_COOKIE, "", "; Max-Age=0");
        String status = found ? "urn:oasis:names:tc:SAML:2.0:status:Success" : "urn:oasis:names:tc:SAML:2.0:status:Requester";
        redirect(exchange, spSloResponseUrl, "SAMLResponse", protocolMessage("LogoutResponse", spSloResponseUrl, request.getAttribute("ID"),
                "<samlp:Status><samlp:StatusCode Value=\"" + status + "\"/></samlp:Status>"), params.get("RelayState"));
    }

    /** The IdP-initiated logout: ends the browser's IdP session and sends a LogoutRequest for it to the service provider. */
    void logoutAtTheServiceProvider(HttpExchange exchange) throws Exception {
        IdpSession session = sessions.remove(String.valueOf(cookie(exchange, SESSION_COOKIE)));
        if (session == null) {
            send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>Not logged in</title></head><body><h1>Not logged in</h1></body></html>");
            return;
        }
        setCookie(exchange, SESSION_COOKIE, "", "; Max-Age=0");
        redirect(exchange, spSloUrl, "SAMLRequest", protocolMessage("LogoutRequest", spSloUrl, null, "<saml:NameID Format=\"urn:oasis:names:tc:SAML:2.0:nameid-format:transient\" NameQualifier=\"" + escape(entityId)
                + "\" SPNameQualifier=\"" + escape(spEntityId) + "\">" + session.nameId + "</saml:NameID>"
                + "<samlp:SessionIndex>" + session.sessionIndex + "</samlp:SessionIndex>"), null);
    }

    IdpSession startSession(HttpExchange exchange, String user, String classRef) {
        IdpSession session = new IdpSession(user, classRef);
        sessions.put(session.id, session);
        setCookie(exchange, SESSION_COOKIE, session.id, "");
        return session;
    }

    void loginForm(HttpExchange exchange, String loginId, String message) throws IOException {
        send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>Identity provider stand-in</title></head><body>"
                + "<h1>Log in</h1>" + message + "<form method=\"post\" action=\"" + base + "/login\">"
                + "<input type=\"hidden\" name=\"login\" value=\"" + escape(loginId) + "\">"
                + "<p><label>User <input name=\"username\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><label><input type=\"checkbox\" name=\"remember\"> Remember me</label></p>"
                + "<p><button type=\"submit\">Log in</button></p></form></body></html>");
    }

    AuthnRequest readAuthnRequest(Map<String, String> params) throws Exception {
        Element xml = parse(inflate(params.get("SAMLRequest")));
        AuthnRequest request = new AuthnRequest();
        request.id = xml.getAttribute("ID");
        request.acsUrl = xml.getAttribute("AssertionConsumerServiceURL");
        request.passive = Boolean.parseBoolean(xml.getAttribute("IsPassive"));
        request.forceAuthn = Boolean.parseBoolean(xml.getAttribute("ForceAuthn"));
        request.issuer = text(xml, ASSERTION_NS, "Issuer");
        request.relayState = params.get("RelayState");
        NodeList classRefs = xml.getElementsByTagNameNS(ASSERTION_NS, "AuthnContextClassRef");
        // The Comparison attribute of RequestedAuthnContext is not read, though SAML defaults it
        // to exact. The required level becomes the lowest level among the listed class refs:
        // PasswordProtectedTransport with PreviousSession gives min(15, 8) = 8, and no class ref
        // gives 0. An unknown ref counts as Integer.MAX_VALUE, which no session reaches, so a
        // request listing only unknown refs always ends at the login form or a NoPassive answer.
        request.requiredLevel = classRefs.getLength() == 0 ? 0 : Integer.MAX_VALUE;
        for (int i = 0; i < classRefs.getLength(); i++) {
            request.requiredLevel = Math.min(request.requiredLevel, LEVELS.getOrDefault(classRefs.item(i).getTextContent().trim(), Integer.MAX_VALUE));
        }
        return request;
    }

    /** Posts a signed Response for the session to the ACS, or a NoPassive Response when the session is null. */
    void postResponse(HttpExchange exchange, AuthnRequest request, IdpSession session) throws Exception {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String status = session != null ? "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/>"
                : "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Responder\">"
                + "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:NoPassive\"/></samlp:StatusCode>";
        String xml = protocolMessage("Response", request.acsUrl, request.id,
                "<samlp:Status>" + status + "</samlp:Status>" + (session != null ? assertion(request, session, now) : ""));
        Document document = parse(xml.getBytes(StandardCharsets.UTF_8)).getOwnerDocument();
        NodeList assertions = document.getElementsByTagNameNS(ASSERTION_NS, "Assertion");
        if (assertions.getLength() > 0) {
            sign((Element) assertions.item(0));
        }
        postForm(exchange, request.acsUrl, "SAMLResponse", Base64.getEncoder().encodeToString(serialize(document)), request.relayState);
    }

    /** A SAML protocol message of this identity provider: its common header, issuer, then the body. */
    String protocolMessage(String name, String destination, String inResponseTo, String body) {
        return "<samlp:" + name + " xmlns:samlp=\"" + PROTOCOL_NS + "\" xmlns:saml=\"" + ASSERTION_NS + "\" ID=\"" + randomId()
                + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\" Destination=\"" + escape(destination)
                + (inResponseTo != null ? "\" InResponseTo=\"" + escape(inResponseTo) : "") + "\"><saml:Issuer>" + escape(entityId)
                + "</saml:Issuer>" + body + "</samlp:" + name + ">";
    }

    String assertion(AuthnRequest request, IdpSession session, Instant now) {
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("SSOToken", session.id);
        attributes.put("AuthLevel", String.valueOf(LEVELS.get(session.classRef)));
        String[] entry = users.getProperty(session.user).split("\\|");
        for (int i = 1; i < entry.length; i++) {
            String[] attribute = entry[i].split("=", 2);
            attributes.put(attribute[0].trim(), attribute[1].trim());
        }
        StringBuilder statement = new StringBuilder();
        attributes.forEach((name, value) -> statement.append("<saml:Attribute Name=\"").append(escape(name))
                .append("\"><saml:AttributeValue>").append(escape(value)).append("</saml:AttributeValue></saml:Attribute>"));
        Instant notOnOrAfter = now.plus(5, ChronoUnit.MINUTES);
        return "<saml:Assertion xmlns:saml=\"" + ASSERTION_NS + "\" ID=\"" + randomId() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + escape(entityId) + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:2.0:nameid-format:transient\" NameQualifier=\""
                + escape(entityId) + "\" SPNameQualifier=\"" + escape(request.issuer) + "\">" + session.nameId + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData InResponseTo=\""
                + escape(request.id) + "\" NotOnOrAfter=\"" + notOnOrAfter + "\" Recipient=\"" + escape(request.acsUrl) + "\"/>"
                + "</saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.minus(1, ChronoUnit.MINUTES) + "\" NotOnOrAfter=\"" + notOnOrAfter + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + escape(request.issuer) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + session.authnInstant + "\" SessionIndex=\"" + session.sessionIndex + "\">"
                + "<saml:AuthnContext><saml:AuthnContextClassRef>" + session.classRef + "</saml:AuthnContextClassRef></saml:AuthnContext>"
                + "</saml:AuthnStatement><saml:AttributeStatement>" + statement + "</saml:AttributeStatement></saml:Assertion>";
    }

    /** Signs the element with an enveloped signature placed after its Issuer, as the SAML schema orders it. */
    void sign(Element element) throws Exception {
        element.setIdAttribute("ID", true);
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + element.getAttribute("ID"), factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        DOMSignContext context = new DOMSignContext(key, element, element.getFirstChild().getNextSibling());
        context.setDefaultNamespacePrefix("ds");
        factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(cert))))).sign(context);
    }

    /** The auto-submitting form of the HTTP-POST binding. */
    void postForm(HttpExchange exchange, String url, String name, String message, String relayState) throws IOException {
        send(exchange, 200, "text/html", "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + escape(url) + "\">"
                + "<input type=\"hidden\" name=\"" + name + "\" value=\"" + message + "\">"
                + (relayState != null ? "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(relayState) + "\">" : "")
                + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>");
    }

    /** The location of the HTTP-Redirect SingleLogoutService in the metadata. */
    static String redirectService(Element metadata, String attribute) {
        NodeList services = metadata.getElementsByTagNameNS(METADATA_NS, "SingleLogoutService");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            if (service.getAttribute("Binding").endsWith(":HTTP-Redirect")) {
                return service.getAttribute(attribute);
            }
        }
        throw new IllegalArgumentException("No HTTP-Redirect SingleLogoutService in the metadata of " + metadata.getAttribute("entityID"));
    }

    static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    static byte[] serialize(Document document) throws Exception {
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Sends a message with the HTTP-Redirect binding: base64 of the raw DEFLATE data in the query. */
    static void redirect(HttpExchange exchange, String url, String name, String message, String relayState) throws IOException {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (OutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        }
        redirect(exchange, url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()),
                StandardCharsets.UTF_8) + (relayState != null ? "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8) : ""));
    }

    /** Decodes a message of the HTTP-Redirect binding: base64 of the raw DEFLATE data. */
    static byte[] inflate(String message) throws IOException {
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(message)), new Inflater(true))) {
            return in.readAllBytes();
        }
    }

    static String text(Element parent, String namespace, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    static byte[] pem(Path file) throws IOException {
        return Base64.getMimeDecoder().decode(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----", ""));
    }

    static String randomId() {
        byte[] bytes = new byte[20];
        new SecureRandom().nextBytes(bytes);
        StringBuilder id = new StringBuilder("_");
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (exchange.getRequestMethod().equals("POST")) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue[0].equals(name) && nameValue.length > 1) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    static void setCookie(HttpExchange exchange, String name, String value, String attributes) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; HttpOnly" + attributes);
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
