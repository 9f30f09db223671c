/*
 * Runs LibCCS.initialize against a local MockWebServer over HTTPS, queuing the server's answers in
 * the order the library will request them. A self-signed certificate is made once and installed as
 * the JVM trust store, so the library's connections accept the server. initialize blocks until the
 * callback reports either the CCB token or an error code. The tests cover device registration,
 * reuse of the stored credentials when a token expires, reuse of a still-valid token, and retry on
 * server errors.
 */
package jp.co.fenrovex.libccs;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** LibCCS's CCB token (device registration and token requests) against a local HTTPS peer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CcbTokenTest {

    /**
     * Shared by trustPeer, which trusts it, and initialize, which serves it.
     */
    private static HeldCertificate certificate;

    /**
     * The rule starts a new server for each test and shuts it down afterwards, so request counts
     * start at zero in every test.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /** The peer's self-signed certificate becomes the JVM's trust store. */
    @BeforeClass
    public static void trustPeer() throws Exception {
        // The subject alternative name localhost must match the host in the URLs built in
        // initialize.
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty key store to hold the single trusted entry.
        store.load(null, null);
        store.setCertificateEntry("peer", certificate.certificate());
        File file = File.createTempFile("peer", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "peer".toCharArray());
        }
        // These are the standard JSSE trust-store properties. They are set before any connection
        // so the default SSL context picks them up.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "peer");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** LibCCS.initialize against the peer: the token, or the error code. */
    private Object initialize() throws InterruptedException {
        // The second argument turns off proxy tunnelling.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        String url = "https://localhost:" + server.getPort();
        LibCCS.ServerConfig config = new LibCCS.ServerConfig();
        config.setCcsServerUrl(url);
        config.setCcbAuthRegistrationServerUrl(url);
        config.setCcbAuthTokenServerUrl(url);
        // Hands the result from whichever thread runs the callback back to the test thread. After
        // 30 seconds with no callback, poll returns null and the assertion fails.
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        LibCCS.getInstance().initialize(RuntimeEnvironment.getApplication(), "app-id", "ua", "ja",
                config, null, new LibCCS.InitializeCallback() {
                    public void progress(int percent) {
                    }

                    public void error(LibCCS.ErrorInfo error) {
                        result.add(error.getErrorCode());
                    }

                    public void success() {
                        result.add(((LibCCSImpl) LibCCS.getInstance()).getCCBToken());
                    }
                });
        return result.poll(30, TimeUnit.SECONDS);
    }

    private void answer(String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    /**
     * expires_in is sent as a string, and 0 makes the token expire at once.
     */
    private static String token(String token, int expiresIn) {
        return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":\""
                + expiresIn + "\",\"scope\":\"ijp.sse.ccs\"}";
    }

    @Test
    public void unregisteredDeviceRegistersThenTokensComeWithTheStoredCredentials() throws Exception {
        // Answers are consumed in order: the registration reply supplies client_secret s1, then
        // the token reply follows.
        answer("{\"client_secret\":\"s1\"}");
        answer(token("t1", 0));
        assertEquals("t1", initialize());
        RecordedRequest register = server.takeRequest();
        assertEquals("POST /oauth2/register HTTP/1.1", register.getRequestLine());
        JSONObject body = new JSONObject(register.getBody().readUtf8());
        assertEquals("app-id", body.getString("application_id"));
        assertEquals("ijp.sse.ccs", body.getString("scope"));
        // The expected header is the base64 of client_id:secret, with client_id taken from the
        // registration body and s1 from the registration reply.
        String basic = "Basic " + Base64.encodeToString(
                (body.getString("client_id") + ":s1").getBytes("UTF-8"), Base64.NO_WRAP);
        RecordedRequest first = server.takeRequest();
        assertEquals("POST /oauth2/token HTTP/1.1", first.getRequestLine());
        assertEquals(basic, first.getHeader("Authorization"));
        assertEquals("grant_type=client_credentials&scope=ijp.sse.ccs", first.getBody().readUtf8());

        // t1 has expired: the stored credentials get a new token without registering again.
        answer(token("t2", 3600));
        assertEquals("t2", initialize());
        // Only a token request is made, carrying the same Basic credentials.
        assertEquals(basic, server.takeRequest().getHeader("Authorization"));
        // t2 is still valid and is used as stored.
        assertEquals("t2", initialize());
        // Three requests in total: register, token and token. The third initialize sends nothing.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void serverErrorEndsInTheCallersError() throws Exception {
        // The 502 and 500 answers are consumed in that order, and the test expects exactly two
        // requests before the network error.
        server.enqueue(new MockResponse().setResponseCode(502));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(LibCCS.ErrorInfo.LIBCCS_ERROR_NETWORK_ERROR, initialize());
        // 502 is retried, 500 is not.
        assertEquals(2, server.getRequestCount());
    }
}
