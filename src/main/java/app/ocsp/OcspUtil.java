/*
 * Checks by OCSP whether the certificates an HTTPS server presents have been revoked.
 * checkCertificateStatus fetches the server's chain and extends it up to the first issuer found in
 * the Android CA store. For each certificate and issuer pair it consults OcspCache, builds a
 * request, sends it with sendRequest and checks the reply with validateResponse, which writes good
 * and revoked results back to the cache. When the network security policy blocks cleartext and the
 * responder URL is not https, sendRequest hands the work to SocketRequestThread workers, one per
 * address family, which report through a callback while the caller waits on a PendingRequest kept
 * in pendingRequests. Checks refuse to run until OcspCache reports ready, and init passes it the
 * app's cache directory.
 */
package app.ocsp;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.operator.OperatorCreationException;
import com.ixvano.android.ocsplib.exception.OcspLibraryException;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

public final class OcspUtil {
    /**
     * The http.agent system property, or a fixed fallback, with every code point outside printable
     * ASCII replaced by '?', so it can go into a hand-written User-Agent header line.
     */
    private static final String userAgent;
    /**
     * JCA provider name for verification: BC below Android P, otherwise null, which leaves the
     * verifier builders on their default provider.
     */
    private static final String provider;
    /**
     * Connect timeout in ms, used both by URLConnections and by the socket selector in
     * SocketRequestThread.connect.
     */
    private static int connectTimeout = 5000;
    /**
     * Read timeout in ms for the URLConnection paths; getReadTimeout exposes it.
     */
    private static int readTimeout = 5000;
    /**
     * Maps the rewritten subject name of each Android CA store certificate to its alias. It is
     * built once on first need under caStoreLock, and set back to null when loading the store
     * fails, so a later call tries again.
     */
    private static HashMap<String, String> subjectToAlias = null;
    /**
     * The loaded AndroidCAStore key store that the aliases in subjectToAlias refer to.
     */
    private static KeyStore androidCaStore = null;
    private static final Object caStoreLock = new Object();
    /**
     * Each socket-path request takes the next value as its session id, starting at 1.
     */
    private static final AtomicInteger sessionCounter = new AtomicInteger();
    /**
     * Pending socket-path requests keyed by session id, the same id each SocketRequestThread
     * passes to its callback.
     */
    static final ConcurrentHashMap<Integer, PendingRequest> pendingRequests;

    static {
        // Scans for the first code point outside 32..126. Only when one is found is the string
        // rebuilt, e.g. "a\tb" becomes "a?b"; an agent that is all printable is kept as is.
        String userAgentRaw = System.getProperty("http.agent", "ocsp client");
        int length = userAgentRaw.length();
        int offset = 0;

        while (offset < length) {
            int codePoint = userAgentRaw.codePointAt(offset);
            if (codePoint > 31 && codePoint < 127) {
                offset += Character.charCount(codePoint);
                continue;
            }

            // Replace every non-printable character with '?'
            StringBuilder userAgentBuilder = new StringBuilder();
            // Copies the printable prefix unchanged, then continues from the offending code point;
            // a supplementary character is one code point and becomes a single '?'.
            userAgentBuilder.append(userAgentRaw, 0, offset);

            while(offset < length) {
                codePoint = userAgentRaw.codePointAt(offset);
                userAgentBuilder.appendCodePoint(codePoint > 31 && codePoint < 127 ? codePoint : 63);
                offset += Character.charCount(codePoint);
            }

            userAgentRaw = userAgentBuilder.toString();
            break;
        }

        userAgent = userAgentRaw;
        provider = Build.VERSION.SDK_INT < Build.VERSION_CODES.P?"BC":null;
        pendingRequests = new ConcurrentHashMap<>();
    }

    /**
     * Gives the current thread traffic-stats tag 0 when getThreadStatsTag reports -1. It records
     * nothing about having done so; SocketRequestThread.run clears the tag in its finally block.
     */
    static void ensureTrafficStatsTag() {
        if(TrafficStats.getThreadStatsTag() == -1) {
            TrafficStats.setThreadStatsTag(0);
        }
    }

    /**
     * The DER request is Base64-encoded without line breaks, then URL-encoded because Base64
     * output can hold '+', '/' and '='; the result is the path segment of an OCSP GET.
     */
    static String encodeRequest(OCSPReq ocspRequest) throws IOException {
        byte[] encodedRequest = Base64.encode(ocspRequest.getEncoded(), Base64.NO_WRAP);
        return URLEncoder.encode(new String(encodedRequest, Charset.forName("UTF-8")), "UTF-8");
    }

    /**
     * Byte length of the value in UTF-8, used to compare a GET URL with the 255-byte limit. Null
     * or empty input throws IOException instead of returning 0, and both callers turn that into a
     * send failure.
     */
    static int utf8Length(String value) throws IOException {
        if(value != null && value.length() != 0) {
            return value.getBytes(Charset.forName("UTF-8")).length;
        } else {
            throw new IOException("Failed to encode OCSP request.");
        }
    }

    /**
     * Accepts a response only when its status is SUCCESSFUL, its signature checks out against the
     * CA, it has an entry for the given serial (hex as from BigInteger.toString(16)), and that
     * entry's nextUpdate, if any, has not passed. Returns 0 when the entry's status is null, which
     * is good in BouncyCastle, 1 when revoked and 2 otherwise. Only 0 and 1 are stored in
     * OcspCache under cacheKey with thisUpdate and nextUpdate, so an unknown status is asked again
     * next time.
     */
    private static int validateResponse(OCSPResp ocspResponse, PublicKey caPublicKey, String serialNumber, String cacheKey) throws OcspResponseException {
        int status = ocspResponse.getStatus();
        if(status != OCSPResp.SUCCESSFUL) {
            ocspResponse.getStatus();
            throw new OcspResponseException("OCSP response exception found. Status : " + ocspResponse.getStatus());
        }

        try {
            BasicOCSPResp basicResponse = (BasicOCSPResp)ocspResponse.getResponseObject();
            X509CertificateHolder[] certHolders = basicResponse.getCerts();
            boolean signatureOk = false;
            if(certHolders.length != 0) {
                // Accept the response if an embedded certificate that is the CA or issued by it verifies its signature
                for (X509CertificateHolder certHolder : certHolders) {
                    JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();
                    if(provider != null) verifierBuilder.setProvider(provider);
                    boolean issuedByCa;
                    try {
                        // A certificate counts when its public key encoding equals the CA key, or
                        // when the CA key verifies its signature; one that cannot be checked is
                        // passed over and the next is tried.
                        issuedByCa = Arrays.equals(certHolder.getSubjectPublicKeyInfo().getEncoded(), caPublicKey.getEncoded())
                                || certHolder.isSignatureValid(verifierBuilder.build(caPublicKey));
                    } catch (CertException | IOException e) {
                        issuedByCa = false;
                    }
                    if(issuedByCa && basicResponse.isSignatureValid(verifierBuilder.build(certHolder))) {
                        signatureOk = true;
                        break;
                    }
                }
            } else {
                // With no embedded certificates, the CA key must have signed the response
                // directly.
                JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();
                if(provider != null) verifierBuilder.setProvider(provider);
                if(basicResponse.isSignatureValid(verifierBuilder.build(caPublicKey))) {
                    signatureOk = true;
                }
            }

            if(!signatureOk) {
                throw new OcspResponseException("OCSP response signature is incorrect.");
            }

            SingleResp[] responses = basicResponse.getResponses();
            if(responses.length == 0) {
                throw new OcspResponseException("No OCSP response found.");
            }

            SingleResp singleResponse;
            // A single entry must match the serial; with several, the first matching entry is used
            // and the rest are ignored.
            if(responses.length == 1) {
                singleResponse = responses[0];
                if(!serialNumber.equals(singleResponse.getCertID().getSerialNumber().toString(16))) {
                    throw new OcspResponseException("No valid OCSP response found.");
                }
            } else {
                singleResponse = null;
                for (SingleResp candidate : responses) {
                    if(serialNumber.equals(candidate.getCertID().getSerialNumber().toString(16))) {
                        singleResponse = candidate;
                        break;
                    }
                }

                if(singleResponse == null) {
                    throw new OcspResponseException("No valid OCSP response found.");
                }
            }

            singleResponse.getCertID().getSerialNumber().toString(16);
            Date thisUpdate = singleResponse.getThisUpdate();
            thisUpdate.toString();
            Date nextUpdate = singleResponse.getNextUpdate();
            if(nextUpdate != null) {
                nextUpdate.toString();
            }

            // A missing nextUpdate never expires the response here, and thisUpdate is not compared
            // with the clock.
            if(nextUpdate != null && nextUpdate.before(new Date())) {
                throw new OcspResponseException("OCSP response has expired.");
            }

            if(singleResponse.getCertStatus() == null) {
                OcspCache.store(cacheKey, 0, thisUpdate, nextUpdate);
                return 0;
            } else if(singleResponse.getCertStatus() instanceof RevokedStatus) {
                OcspCache.store(cacheKey, 1, thisUpdate, nextUpdate);
                return 1;
            } else {
                Objects.toString(singleResponse.getCertStatus());
                return 2;
            }
        } catch (CertificateException | OperatorCreationException e) {
            e.getMessage();
            throw new OcspResponseException("Failed to validate OCSP response signature.", e);
        } catch (OCSPException e) {
            e.getMessage();
            throw new OcspResponseException("OCSP response is not valid or signature validation failed.", e);
        }
    }

    /**
     * Builds a one-entry request that identifies the target by a SHA-1 CertificateID over the CA
     * certificate and the target's serial number; any failure, including a CA certificate that
     * cannot be encoded, becomes OcspRequestException.
     */
    private static OCSPReq createOcspRequest(X509Certificate targetCert, X509Certificate caCert) throws OcspRequestException {
        try {
            OCSPReqBuilder ocspRequestBuilder = new OCSPReqBuilder();
            ocspRequestBuilder.addRequest(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new X509CertificateHolder(caCert.getEncoded()), targetCert.getSerialNumber()));
            return ocspRequestBuilder.build();
        } catch (Exception e) {
            e.getMessage();
            throw new OcspRequestException("Failed to generate OCSP request. ", e);
        }
    }

    /**
     * Adds a '/' only when the base lacks one: "base" and "base/" both give "base/REQ".
     */
    private static String joinUrl(String baseUrl, String ocspRequest) {
        return baseUrl.endsWith("/")?baseUrl + ocspRequest:baseUrl + "/" + ocspRequest;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Opens an HTTPS connection only to read the certificates the server presents in the
     * handshake; redirects are not followed, so they belong to this host. The traffic-stats tag is
     * set to 0 only if the thread had none and only then cleared again, and the connection is
     * always disconnected.
     */
    private static Certificate[] fetchServerCertificates(URL serverUrl) throws OcspRequestException {
        boolean trafficStatsSet = false;
        if(TrafficStats.getThreadStatsTag() == -1) {
            TrafficStats.setThreadStatsTag(0);
            trafficStatsSet = true;
        }

        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(serverUrl.openConnection());
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeout);
            connection.getConnectTimeout();
            connection.setReadTimeout(readTimeout);
            connection.getReadTimeout();
            connection.connect();
            return connection.getServerCertificates();
        } catch (IOException e) {
            e.getMessage();
            throw new OcspRequestException("Failed to get server certificates.", e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }

            if(trafficStatsSet) {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }

    /**
     * Prefix for messages about one socket-path request, e.g. 7 gives "(sessionId:7) ".
     */
    static String sessionTag(int sessionId) {
        return "(sessionId:" + sessionId + ") ";
    }

    /**
     * Once OcspCache reports ready, later calls return at once and even a null context is
     * accepted; before that a null context throws OcspParameterException.
     */
    public static void init(Context context) throws OcspParameterException {
        if(!OcspCache.isCacheReady()) {
            if(context == null) {
                throw new OcspParameterException("Failed to initialize library.");
            } else {
                OcspCache.setCacheDir(context.getCacheDir());
            }
        }
    }

    /**
     * A malformed postUrl fails before anything is sent. The returned OCSPResp is only parsed; its
     * status and signature are checked afterwards by validateResponse. Every failure here surfaces
     * as OcspRequestException.
     */
    private static OCSPResp sendRequest(OCSPReq ocspRequest, String postUrl, boolean forcePost) throws OcspRequestException {
        URL requestUrl;
        try {
            requestUrl = new URL(postUrl);
        } catch (MalformedURLException e) {
            e.getMessage();
            throw new OcspRequestException("Failed to send OCSP request.", e);
        }

        // NetworkSecurityPolicy exists only from API 23, so older devices always take the
        // URLConnection path below.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted() && !"https".equals(requestUrl.getProtocol())) {
            // Cleartext HTTP is not permitted here, so the request is sent over raw socket channels
            int sessionId = sessionCounter.incrementAndGet();
            sessionTag(sessionId);
            // Registered before any thread starts so the entry exists when a thread reports under
            // this session id; the finally block removes it whatever the outcome.
            PendingRequest pendingRequest = new PendingRequest();
            synchronized(pendingRequests) {
                pendingRequests.put(sessionId, pendingRequest);
            }

            try {
                OcspResponseCallback callback = new OcspResponseCallback();
                InetAddress[] addressList = InetAddress.getAllByName(requestUrl.getHost());
                Thread ip4Thread = null;
                Thread ip6Thread = null;

                // Uses at most one address per family, the first usable IPv4 and the first usable
                // IPv6 in resolver order, skipping link-local, loopback, wildcard and multicast
                // addresses; the two threads then run at the same time against the same responder.
                for (InetAddress address : addressList) {
                    if(!address.isLinkLocalAddress() && !address.isLoopbackAddress() && !address.isAnyLocalAddress() && !address.isMulticastAddress()) {
                        if(ip4Thread == null && address instanceof Inet4Address) {
                            sessionTag(sessionId);
                            address.toString();
                            ip4Thread = new SocketRequestThread(sessionId, ocspRequest, requestUrl, address, forcePost, callback);
                            // Counts the threads created for this session, set before any of them
                            // starts.
                            ++pendingRequest.pendingThreads;
                        } else if(ip6Thread == null && address instanceof Inet6Address) {
                            sessionTag(sessionId);
                            address.toString();
                            ip6Thread = new SocketRequestThread(sessionId, ocspRequest, requestUrl, address, forcePost, callback);
                            ++pendingRequest.pendingThreads;
                        }
                    }
                }

                // A host that resolves only to skipped addresses fails here; this
                // OcspRequestException is not caught below and leaves after the finally cleanup.
                if(ip4Thread == null && ip6Thread == null) {
                    sessionTag(sessionId);
                    throw new OcspRequestException("Failed to send OCSP request. unknown host");
                }

                // Starting the threads while holding the lock means a thread that needs this lock
                // to report cannot do so before wait releases it. The wait gives up after 10 s,
                // and both threads are then interrupted, which their connect and write loops
                // check.
                synchronized(pendingRequest.lock) {
                    if(ip4Thread != null) {
                        ip4Thread.start();
                    }

                    if(ip6Thread != null) {
                        ip6Thread.start();
                    }

                    sessionTag(sessionId);
                    pendingRequest.lock.wait(10000L);
                    if(ip4Thread != null) {
                        ip4Thread.interrupt();
                    }

                    if(ip6Thread != null) {
                        ip6Thread.interrupt();
                    }
                }

                sessionTag(sessionId);
                // A response is taken over an exception when both are set; with neither set, as
                // after a silent timeout, control falls through to the generic failure below.
                if(pendingRequest.response != null) {
                    return pendingRequest.response;
                }

                if(pendingRequest.exception != null) {
                    sessionTag(sessionId);
                    Objects.toString(pendingRequest.exception);
                    throw pendingRequest.exception;
                }
            } catch (UnknownHostException | InterruptedException e) {
                sessionTag(sessionId);
                e.getMessage();
                throw new OcspRequestException("Failed to send OCSP request. " + e.getMessage());
            } finally {
                synchronized(pendingRequests) {
                    pendingRequests.remove(Integer.valueOf(sessionId));
                    sessionTag(sessionId);
                }
            }

            sessionTag(sessionId);
            throw new OcspRequestException("Failed to send OCSP request.");
        }

        // As in fetchServerCertificates, the tag is cleared at the end only if this call set it.
        boolean trafficStatsSet = false;
        if(TrafficStats.getThreadStatsTag() == -1) {
            TrafficStats.setThreadStatsTag(0);
            trafficStatsSet = true;
        }

        HttpURLConnection connection = null;
        try {
            // The full GET URL is built even when POST ends up being used, because its length
            // decides the method.
            byte[] encodedBytes = Base64.encode(ocspRequest.getEncoded(), Base64.NO_WRAP);
            String encodedOCSPReq = URLEncoder.encode(new String(encodedBytes, Charset.forName("UTF-8")), "UTF-8");
            URL fullGetUrl = new URL(joinUrl(postUrl, encodedOCSPReq));
            // GET when the request fits into a URL of at most 255 bytes, POST otherwise
            if(!forcePost && utf8Length(fullGetUrl.toString()) <= 255) {
                // GET carries the request in the URL path, so nothing is written to the
                // connection.
                connection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(fullGetUrl.openConnection());
                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/ocsp-request");
                connection.setRequestProperty("Accept", "application/ocsp-response");
                connection.setConnectTimeout(connectTimeout);
                connection.getConnectTimeout();
                connection.setReadTimeout(readTimeout);
                connection.getReadTimeout();
                connection.connect();
            } else {
                // POST goes to postUrl itself with the raw DER request as the body; closing the
                // stream ends the body before the response is read.
                connection = (HttpURLConnection)FirebasePerfUrlConnection.instrument((new URL(postUrl)).openConnection());
                connection.setRequestProperty("Content-Type", "application/ocsp-request");
                connection.setRequestProperty("Accept", "application/ocsp-response");
                connection.setDoOutput(true);
                connection.setConnectTimeout(connectTimeout);
                connection.getConnectTimeout();
                connection.setReadTimeout(readTimeout);
                connection.getReadTimeout();
                DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
                outputStream.write(ocspRequest.getEncoded());
                outputStream.flush();
                outputStream.close();
            }

            connection.getResponseCode();
            connection.getContentLength();
            connection.getContentType();
            // Any status other than 200 fails, with the code in the message.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.getResponseCode();
                throw new OcspRequestException("Failed to send OCSP request. response code : " + connection.getResponseCode());
            }

            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // Reads the whole body in 8 KiB pieces until end of stream before parsing it.
            while(true) {
                byte[] buf = new byte[8192];
                int len = inputStream.read(buf);
                if(len < 0) {
                    break;
                }

                buffer.write(buf, 0, len);
            }

            inputStream.close();
            OCSPResp ocspResponse = new OCSPResp(buffer.toByteArray());
            ocspResponse.getStatus();
            return ocspResponse;
        } catch (IOException e) {
            e.getMessage();
            throw new OcspRequestException("Failed to send OCSP request.", e);
        } catch (IndexOutOfBoundsException e) {
            e.getMessage();
            throw new OcspRequestException("Failed to send OCSP request.", e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }

            if(trafficStatsSet) {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }

    /**
     * Checks the chain of an https URL's server. Returns 1 as soon as any certificate is revoked,
     * whether the TLS handshake failed with CertificateRevokedException (Android N and later),
     * OcspCache says so, or a responder does. Returns 2 when no trusted issuer is found or a
     * responder reports unknown. Returns 0 otherwise, including for non-https URLs, which are not
     * checked, and for certificates without an OCSP URL, which are passed over.
     */
    public static int checkCertificateStatus(String certUrl) throws OcspParameterException, OcspRequestException, OcspResponseException {
        if(!OcspCache.isCacheReady()) {
            throw new OcspParameterException("OcspUtil has not been initialized.");
        }

        URL fileUrl;
        try {
            fileUrl = new URL(certUrl);
        } catch (MalformedURLException e) {
            e.getMessage();
            throw new OcspParameterException(e);
        }

        int result = 0;
        if(fileUrl.getProtocol().equals("https")) {
            Certificate[] serverCertificates;
            try {
                serverCertificates = fetchServerCertificates(fileUrl);
            } catch (OcspRequestException e) {
                // The walk stops at a null cause or one that refers back to itself; any other
                // failure, and every failure before Android N, is rethrown as is.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The handshake itself may have failed because a certificate is revoked
                    Throwable current = e;
                    Throwable cause;
                    while((cause = current.getCause()) != null && current != cause) {
                        if(cause.getClass() == CertificateRevokedException.class) {
                            e.getMessage();
                            return 1;
                        }
                        current = cause;
                    }
                }
                throw e;
            }

            // A missing or empty chain counts as a request failure.
            if(serverCertificates == null || serverCertificates.length == 0) {
                throw new OcspRequestException("Failed to get server certificates. (chain is null or length 0)");
            }

            fileUrl.getHost();
            if(!OcspCache.isCacheReady()) {
                throw new OcspParameterException("OcspUtil has not been initialized.");
            }

            if(serverCertificates.length == 0) {
                throw new OcspParameterException("Certificate chain is null or length 0.");
            }

            // Duplicates are dropped while the server's order is kept, using Certificate.equals
            // through a LinkedHashSet.
            Certificate[] uniqueCertificates = new LinkedHashSet<>(Arrays.asList(serverCertificates)).toArray(new Certificate[0]);
            // Collect the chain up to the first certificate whose issuer is in the Android CA store
            ArrayList<X509Certificate> chain = new ArrayList<>();
            boolean trustAnchorFound = false;
            for (Certificate uniqueCertificate : uniqueCertificates) {
                X509Certificate certificate = (X509Certificate)uniqueCertificate;
                chain.add(certificate);
                // The same rewriting is applied to the store's subject names below, so issuer and
                // subject strings compare alike.
                String issuerName = certificate.getIssuerX500Principal().getName().replaceAll("[^\\\\], +", ",");
                synchronized(caStoreLock) {
                    if(subjectToAlias == null) {
                        subjectToAlias = new HashMap<>();
                        try {
                            // AndroidCAStore holds the system and user-installed CA certificates,
                            // and loading it needs no stream or password.
                            androidCaStore = KeyStore.getInstance("AndroidCAStore");
                            androidCaStore.load(null, null);
                            Enumeration<String> aliases = androidCaStore.aliases();
                            while(aliases.hasMoreElements()) {
                                String alias = aliases.nextElement();
                                String subjectName = ((X509Certificate)androidCaStore.getCertificate(alias)).getSubjectX500Principal()
                                        .getName().replaceAll("[^\\\\], +", ",");
                                // When two store certificates share a subject name, the one
                                // enumerated last keeps the entry.
                                subjectToAlias.put(subjectName, alias);
                            }
                        } catch (KeyStoreException e) {
                            e.getMessage();
                            subjectToAlias = null;
                        } catch (CertificateException e) {
                            e.getMessage();
                            subjectToAlias = null;
                        } catch (NoSuchAlgorithmException e) {
                            e.getMessage();
                            subjectToAlias = null;
                        } catch (IOException e) {
                            e.getMessage();
                            subjectToAlias = null;
                        }
                    }
                }

                // Read into a local after leaving the lock; if loading failed it is null, no
                // issuer is ever found, and the result is 2.
                HashMap<String, String> aliasesBySubject = subjectToAlias;
                X509Certificate caCertificate = null;
                if(aliasesBySubject != null && androidCaStore != null) {
                    try {
                        String alias = aliasesBySubject.get(issuerName);
                        if(alias != null) {
                            caCertificate = (X509Certificate)androidCaStore.getCertificate(alias);
                        }
                    } catch (KeyStoreException e) {
                        e.getMessage();
                        caCertificate = null;
                    }
                }

                // Stops at the first certificate whose issuer is in the store and appends that
                // store certificate. For a leaf and an intermediate issued by a store root, chain
                // is [leaf, intermediate, root]. If the leaf's own issuer is found, chain is
                // [leaf, that CA] and the server's later certificates are not checked.
                if(caCertificate != null) {
                    caCertificate.getSubjectX500Principal().getName();
                    chain.add(caCertificate);
                    trustAnchorFound = true;
                    break;
                }
            }

            if(!trustAnchorFound) {
                return 2;
            }

            // Walks adjacent (target, issuer) pairs and stops once result is not 0, so a revoked
            // or unknown certificate ends the check; with [leaf, intermediate, root] the pairs are
            // (leaf, intermediate) and then (intermediate, root).
            int index = 0;
            while(index < chain.size() - 1 && result == 0) {
                X509Certificate targetCert = chain.get(index);
                index++;
                X509Certificate caCert = chain.get(index);
                caCert.getSubjectX500Principal().getName();
                targetCert.getSubjectX500Principal().getName();
                targetCert.getSerialNumber().toString(16);
                if(!OcspCache.isCacheReady()) {
                    throw new OcspParameterException("OcspUtil has not been initialized.");
                }

                // Cache key: hash of the issuer name plus the serial number
                String cacheKey;
                // The key is the hex SHA-256 of the UTF-8 issuer name, an underscore, then the
                // serial in hex; if it cannot be made, the cache is not consulted and the
                // responder is asked.
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.update(targetCert.getIssuerX500Principal().getName().getBytes("UTF-8"));
                    byte[] issuerHash = digest.digest();
                    cacheKey = Strings.fromByteArray(Hex.encode(issuerHash, 0, issuerHash.length))
                            + "_" + targetCert.getSerialNumber().toString(16);
                } catch (NoSuchAlgorithmException e) {
                    e.getMessage();
                    cacheKey = null;
                } catch (UnsupportedEncodingException e) {
                    e.getMessage();
                    cacheKey = null;
                }

                if(cacheKey != null) {
                    // A cached good status skips the responder; a cached revoked one sets result
                    // 1, which ends the loop at its next test; any other value falls through to a
                    // fresh query.
                    int cacheStatus = OcspCache.readStatus(cacheKey);
                    if(cacheStatus == 0) {
                        continue;
                    }
                    if(cacheStatus == 1) {
                        result = 1;
                        continue;
                    }
                }

                // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is
                // unwrapped once before being read as an AuthorityInformationAccess sequence; the
                // first URI entry with the OCSP access method is used.
                byte[] extensionValue = targetCert.getExtensionValue(Extension.authorityInfoAccess.getId());
                String ocspUrl = null;
                if(extensionValue != null) {
                    try {
                        AuthorityInformationAccess extensions = AuthorityInformationAccess.getInstance(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(((ASN1OctetString)new ASN1InputStream(extensionValue)
                                .readObject()).getOctets())));
                        for (AccessDescription entry : extensions.getAccessDescriptions()) {
                            GeneralName location = entry.getAccessLocation();
                            if(location.getTagNo() == GeneralName.uniformResourceIdentifier && X509ObjectIdentifiers.ocspAccessMethod.getId().equals(entry.getAccessMethod().getId())) {
                                ocspUrl = ASN1IA5String.getInstance(location.getName()).getString();
                                break;
                            }
                        }
                    } catch (IOException e) {
                        // An unparsable extension is treated as having no OCSP URL
                    }
                }

                // A certificate with no OCSP URL leaves result at 0, and the walk goes on to the
                // next pair.
                if(ocspUrl == null) {
                    continue;
                }

                // request stays null only when building it failed, and that failure is rethrown. A
                // failure in sending or validating gets one more attempt, and if that attempt
                // fails too its exception goes to the caller.
                OCSPReq request = null;
                try {
                    request = createOcspRequest(targetCert, caCert);
                    result = validateResponse(sendRequest(request, ocspUrl, false), caCert.getPublicKey(), targetCert.getSerialNumber().toString(16), cacheKey);
                } catch (OcspLibraryException e) {
                    if(request == null) {
                        throw e;
                    }
                    // Retry once, always sending the request by POST
                    result = validateResponse(sendRequest(request, ocspUrl, true), caCert.getPublicKey(), targetCert.getSerialNumber().toString(16), cacheKey);
                }
            }

            return result;
        }

        fileUrl.getProtocol();
        return result;
    }

    /**
     * One worker of the socket path. It connects to one address, writes a hand-built HTTP/1.1
     * request and follows redirects, sending at most 20 requests. It reports a parsed response or
     * an OcspRequestException through the callback.
     */
    final static class SocketRequestThread extends Thread {
        private RequestTarget target = new RequestTarget();
        private OCSPReq request;
        private InetAddress address;
        private boolean forcePost;
        private SocketRequestThread.ResponseListener callback;
        private int sessionId;

        /**
         * The port defaults to 80 because this path only handles non-https URLs. An empty path
         * becomes "/" with hasPath false, so a GET is written as "/REQ" without a doubled slash.
         */
        public SocketRequestThread(int sessionId, OCSPReq request, URL url, InetAddress address, boolean forcePost, OcspResponseCallback cb) {
            this.request = request;
            this.address = address;
            this.forcePost = forcePost;
            this.callback = cb;
            this.sessionId = sessionId;
            this.target.url = url;
            this.target.urlString = url.toString();
            this.target.port = this.target.url.getPort();
            if(this.target.port == -1) {
                this.target.port = 80;
            }

            this.target.path = this.target.url.getPath();
            if(this.target.path != null && !this.target.path.equals("")) {
                this.target.hasPath = true;
            } else {
                this.target.path = "/";
                this.target.hasPath = false;
            }

        }

        /**
         * Connects without blocking and waits up to connectTimeout ms for the connect event, then
         * completes it with finishConnect. A timeout, an interrupt or a connect that does not
         * complete closes the channel and throws IOException. The returned channel stays
         * non-blocking.
         */
        private SocketChannel connect() throws IOException {
            OcspUtil.sessionTag(this.sessionId);
            this.address.toString();
            Selector selector = Selector.open();
            SocketChannel socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            socketChannel.connect(new InetSocketAddress(this.address, this.target.port));
            socketChannel.register(selector, SelectionKey.OP_CONNECT);
            selector.select(OcspUtil.connectTimeout);
            Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();

            while(selectedKeys.hasNext() && !Thread.interrupted()) {
                SelectionKey key = selectedKeys.next();
                selectedKeys.remove();
                if(key.isConnectable()) {
                    if(socketChannel.finishConnect()) {
                        OcspUtil.sessionTag(this.sessionId);
                        this.address.toString();
                        selector.close();
                        return socketChannel;
                    }

                    socketChannel.close();
                    selector.close();
                    OcspUtil.sessionTag(this.sessionId);
                    this.address.toString();
                    throw new IOException("connect failed.");
                }
            }

            socketChannel.close();
            selector.close();
            OcspUtil.sessionTag(this.sessionId);
            this.address.toString();
            throw new IOException("connect failed.");
        }

        /**
         * Builds the whole request in memory, waits up to 10 ms for the channel to become writable
         * and makes one write of the buffer; not becoming writable in time, or an interrupt,
         * throws IOException.
         */
        private void writeRequest(SocketChannel socketChannel) throws IOException {
            OcspUtil.sessionTag(this.sessionId);
            this.address.toString();
            SocketRequestThread.HttpRequestBuffer bufferWriter = new SocketRequestThread.HttpRequestBuffer();

            try {
                String encodedRequest = OcspUtil.encodeRequest(this.request);
                // POST when forced or when the full GET URL, counted in UTF-8 bytes, exceeds 255.
                // Content-Length is the DER length of the body written after the blank line.
                if(this.forcePost || OcspUtil.utf8Length(OcspUtil.joinUrl(this.target.urlString, encodedRequest)) > 255) {
                    OcspUtil.sessionTag(this.sessionId);
                    bufferWriter.writeLine("POST " + this.target.path + " HTTP/1.1\r\n");
                    bufferWriter.write("Content-Type: application/ocsp-request\r\n".getBytes());
                    bufferWriter.write("Accept: application/ocsp-response\r\n".getBytes());
                    bufferWriter.writeLine("Content-Length: " + this.request.getEncoded().length + "\r\n");
                    bufferWriter.writeLine("User-Agent: " + OcspUtil.userAgent + "\r\n");
                    bufferWriter.writeLine("Host: " + this.target.url.getHost() + "\r\n");
                    bufferWriter.write("\r\n".getBytes());
                    bufferWriter.write(this.request.getEncoded());
                } else {
                    if(this.target.hasPath) {
                        // A trailing slash is dropped, so path "/ocsp/" gives "GET /ocsp/REQ";
                        // this also shortens target.path for any later request of this thread.
                        if(this.target.path.endsWith("/")) {
                            this.target.path = this.target.path.substring(0, this.target.path.length() - 1);
                        }

                        OcspUtil.sessionTag(this.sessionId);
                        bufferWriter.writeLine("GET " + this.target.path + "/" + encodedRequest + " HTTP/1.1\r\n");
                    } else {
                        OcspUtil.sessionTag(this.sessionId);
                        bufferWriter.writeLine("GET /" + encodedRequest + " HTTP/1.1\r\n");
                    }

                    bufferWriter.write("Content-Type: application/ocsp-request\r\n".getBytes());
                    bufferWriter.write("Accept: application/ocsp-response\r\n".getBytes());
                    bufferWriter.writeLine("User-Agent: " + OcspUtil.userAgent + "\r\n");
                    bufferWriter.writeLine("Host: " + this.target.url.getHost() + "\r\n");
                    bufferWriter.write("\r\n".getBytes());
                }
            } catch (IOException e) {
                OcspUtil.sessionTag(this.sessionId);
                throw new IOException("Failed to create OutputStream.");
            }

            ByteBuffer buff = ByteBuffer.wrap(bufferWriter.toByteArray());
            bufferWriter.close();
            Selector selector = Selector.open();
            socketChannel.register(selector, SelectionKey.OP_WRITE);
            selector.select(10L);
            Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();

            while(selectedKeys.hasNext() && !Thread.interrupted()) {
                SelectionKey key = selectedKeys.next();
                selectedKeys.remove();
                if(key.isWritable()) {
                    socketChannel.write(buff);
                    OcspUtil.sessionTag(this.sessionId);
                    this.address.toString();
                    selector.close();
                    return;
                }
            }

            selector.close();
            OcspUtil.sessionTag(this.sessionId);
            this.address.toString();
            throw new IOException("write failed.");
        }

        /**
         * Tags the thread with traffic-stats tag 0 if it had none, and always clears the tag at
         * the end. Each pass opens a fresh connection, sends the request and builds an
         * HttpResponse from the channel; the status and body are taken from it after the channel
         * is closed.
         */
        @Override
        public final void run() {
            OcspUtil.sessionTag(this.sessionId);
            OcspUtil.ensureTrafficStatsTag();
            SocketChannel socketChannel = null;

            try {
                for(int redirectCount = 0; redirectCount < 20; ++redirectCount) {
                    socketChannel = this.connect();
                    this.writeRequest(socketChannel);
                    HttpResponse httpResponse = new HttpResponse(new SocketInputStream(socketChannel));
                    socketChannel.close();
                    switch(httpResponse.getStatusCode()) {
                        case HttpURLConnection.HTTP_OK:
                            this.callback.onResponse(this.sessionId, new OCSPResp(httpResponse.getBody()), null);
                            return;
                        // For 300, 301, 302 and 303 the Location is resolved against the current
                        // URL, so relative locations work. A new host is resolved again to its
                        // first address of either family, and port and path are recomputed as in
                        // the constructor. 307 and 308 fall to the default case and fail.
                        case HttpURLConnection.HTTP_MULT_CHOICE:
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                            this.target.urlString = httpResponse.getLocation();
                            if(this.target.urlString == null) {
                                OcspUtil.sessionTag(this.sessionId);
                                this.callback.onResponse(this.sessionId, null, new OcspRequestException("Failed to send OCSP request. response code : " + httpResponse.getStatusCode()));
                                return;
                            }
                            URL redirectUrl = new URL(this.target.url, this.target.urlString);
                            if(!redirectUrl.getHost().equalsIgnoreCase(this.target.url.getHost())) {
                                this.address = InetAddress.getByName(redirectUrl.getHost());
                            }
                            this.target.url = redirectUrl;
                            this.target.urlString = redirectUrl.toString();
                            this.target.port = redirectUrl.getPort();
                            if(this.target.port == -1) {
                                this.target.port = 80;
                            }
                            this.target.path = redirectUrl.getPath();
                            if(this.target.path != null && !this.target.path.equals("")) {
                                this.target.hasPath = true;
                            } else {
                                this.target.path = "/";
                                this.target.hasPath = false;
                            }
                            break;
                        default:
                            OcspUtil.sessionTag(this.sessionId);
                            this.callback.onResponse(this.sessionId, null, new OcspRequestException("Failed to send OCSP request. response code : " + httpResponse.getStatusCode()));
                            return;
                    }
                }

                // Reached only when every one of the 20 passes got a redirect.
                OcspUtil.sessionTag(this.sessionId);
                this.callback.onResponse(this.sessionId, null, new OcspRequestException("Failed to send OCSP request. Redirect count limit over"));
            } catch (IOException e) {
                OcspUtil.sessionTag(this.sessionId);
                this.callback.onResponse(this.sessionId, null, new OcspRequestException("Failed to send OCSP request."));
            } finally {
                if(socketChannel != null) {
                    try {
                        socketChannel.close();
                    } catch (IOException e) {
                        // nothing left to release
                    }
                }

                TrafficStats.clearThreadStatsTag();
                OcspUtil.sessionTag(this.sessionId);
            }

        }

        /**
         * Collects the request bytes before the single write. writeLine encodes with the platform
         * default charset, which matters only for non-ASCII text such as a host name, since
         * userAgent is already printable ASCII.
         */
        private static final class HttpRequestBuffer extends ByteArrayOutputStream {
            HttpRequestBuffer() {
            }

            public final void writeLine(String line) throws IOException {
                this.write(line.getBytes());
            }
        }

        /**
         * Where the next request goes; the constructor fills it and each redirect overwrites it.
         */
        private static final class RequestTarget {
            private String urlString;
            private URL url;
            private int port;
            private String path;
            boolean hasPath;

            RequestTarget() {
            }
        }

        /**
         * Gets either a response with a null exception, or a null response with an exception.
         */
        interface ResponseListener {
            void onResponse(int sessionId, OCSPResp response, OcspRequestException exception);
        }
    }

    /**
     * Shared by sendRequest and the worker threads of one session: sendRequest waits on lock, then
     * reads response or exception.
     */
    static final class PendingRequest {
        final Object lock = new Object();
        OCSPResp response = null;
        OcspRequestException exception = null;
        int pendingThreads = 0;

        public PendingRequest() {
        }
    }
}
