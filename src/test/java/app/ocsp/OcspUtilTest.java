/*
 * Builds a test world once per class: a self-signed CA, a security provider that serves it as the
 * "AndroidCAStore" keystore type, an OCSP responder over HTTP on loopback, and a default
 * HttpsURLConnection socket factory that trusts the CA. Each check issues a fresh leaf certificate
 * with a chosen serial whose authority information access names the responder, serves it from a
 * short-lived HTTPS server, and returns OcspUtil.checkCertificateStatus for that server's URL. The
 * responder's answer depends only on the serial, so serials 1, 2 and 3 are expected to give 0, 1
 * and 2.
 */
package app.ocsp;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The OCSP check of an https server's certificate against a responder on this machine, built with
 * BouncyCastle; the test CA stands in the device's "AndroidCAStore".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OcspUtilTest {
    /**
     * Signs the CA itself, every leaf and every OCSP response.
     */
    private static KeyPair caKeys;
    private static X509Certificate ca;
    /**
     * Set during class setup and written into the authority information access of each leaf.
     */
    private static String responderUrl;

    /** The device CA store as a keystore type, holding only the test CA. */
    public static final class CaStore extends KeyStoreSpi {
        /**
         * Static, because the KeyStore framework creates CaStore by class name, so every instance
         * must see the same map; setup fills it before the provider is registered.
         */
        static final Map<String, Certificate> certs = new HashMap<>();
        /**
         * Only reads are backed by certs: the set and delete methods, load and store ignore their
         * input, and key lookups return null because the store holds certificates only.
         */
        public Key engineGetKey(String a, char[] p) { return null; }
        public Certificate[] engineGetCertificateChain(String a) { return null; }
        public Certificate engineGetCertificate(String a) { return certs.get(a); }
        public Date engineGetCreationDate(String a) { return null; }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { }
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { }
        public void engineSetCertificateEntry(String a, Certificate c) { }
        public void engineDeleteEntry(String a) { }
        public Enumeration<String> engineAliases() { return Collections.enumeration(certs.keySet()); }
        public boolean engineContainsAlias(String a) { return certs.containsKey(a); }
        public int engineSize() { return certs.size(); }
        public boolean engineIsKeyEntry(String a) { return false; }
        public boolean engineIsCertificateEntry(String a) { return certs.containsKey(a); }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        public void engineStore(OutputStream o, char[] p) { }
        public void engineLoad(InputStream i, char[] p) { }
    }

    @BeforeClass
    public static void setUpCaAndResponder() throws Exception {
        caKeys = keys();
        X500Name name = new X500Name("CN=Test CA");
        // Issuer and subject are the same name and sign() uses the CA's own key, so the
        // certificate is self-signed; validity runs from one minute ago to one hour ahead, and the
        // critical basicConstraints with cA true lets it issue the leaves.
        ca = sign(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 3600000), name, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true)));
        CaStore.certs.put("testca", ca);
        // The anonymous Provider's instance initializer maps the "KeyStore.AndroidCAStore" service
        // to CaStore, so KeyStore.getInstance("AndroidCAStore") resolves to the map above;
        // addProvider appends it at the end of the provider list.
        Security.addProvider(new Provider("TestCaStore", "1", "the device CA store") {
            {
                put("KeyStore.AndroidCAStore", CaStore.class.getName());
            }
        });
        // Serial 2 is revoked, 3 unknown, any other good; signed with the CA key, no certificates.
        HttpServer responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        responder.createContext("/ocsp", ex -> {
            String path = ex.getRequestURI().getRawPath();
            // A POST carries the DER request in its body; for a GET the last path segment is
            // URL-decoded and then Base64-decoded, the form OCSP uses over GET.
            byte[] der = ex.getRequestMethod().equals("POST") ? ex.getRequestBody().readAllBytes()
                    : Base64.getDecoder().decode(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
            try {
                // Only the first entry of the request list is answered.
                Req req = new OCSPReq(der).getRequestList()[0];
                // intValue is enough here because the test serials are small.
                int serial = req.getCertID().getSerialNumber().intValue();
                CertificateStatus status = serial == 2 ? new RevokedStatus(new Date(), CRLReason.keyCompromise)
                        : serial == 3 ? new UnknownStatus() : CertificateStatus.GOOD;
                Date now = new Date();
                // The responder is identified by the CA's name, with thisUpdate now and nextUpdate
                // one hour later.
                BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(name));
                builder.addResponse(req.getCertID(), status, now, new Date(now.getTime() + 3600000), null);
                // The signed basic response is wrapped in an outer response with status
                // SUCCESSFUL, and its encoded bytes become the HTTP body.
                byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()), null, now)).getEncoded();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } catch (Exception e) {
                // Any parse or build failure answers 500; a length of -1 means the response has no
                // body.
                ex.sendResponseHeaders(500, -1);
            }
            // Closing ends the exchange after either branch.
            ex.close();
        });
        responder.start();
        responderUrl = "http://127.0.0.1:" + responder.getAddress().getPort() + "/ocsp";
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // HttpsURLConnections created after this point trust only the test CA, which is what lets
        // a client connect to the servers started by check().
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    @Before
    public void init() throws Exception {
        // Runs before every test, so each check starts from an OcspUtil initialised with the
        // Robolectric application.
        OcspUtil.init(RuntimeEnvironment.getApplication());
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit RSA pair on each call, so every leaf has its own key.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /** Checks an https server on this machine whose certificate has the given serial. */
    private static int check(int serial) throws Exception {
        KeyPair keys = keys();
        X509Certificate leaf = sign(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(serial),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000),
                new X500Name("CN=127.0.0.1"), keys.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                .addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, responderUrl)))));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The server presents the chain of leaf then CA under an empty password.
        store.setKeyEntry("leaf", keys.getPrivate(), new char[0], new Certificate[]{leaf, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // Every path answers 204 with no body; only the TLS handshake matters to the check.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        // The finally block stops the server with no delay even when the check throws, so a
        // failing test leaves no server running.
        try {
            return OcspUtil.checkCertificateStatus("https://127.0.0.1:" + server.getAddress().getPort() + "/");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void goodCertificateGivesZero() throws Exception {
        assertEquals(0, check(1));
    }

    @Test
    public void revokedCertificateGivesOne() throws Exception {
        assertEquals(1, check(2));
    }

    @Test
    public void unknownCertificateGivesTwo() throws Exception {
        assertEquals(2, check(3));
    }

    @Test
    public void plainHttpIsNotChecked() throws Exception {
        // An http URL, for which the status is expected to be 0.
        assertEquals(0, OcspUtil.checkCertificateStatus("http://127.0.0.1:9/"));
    }
}
