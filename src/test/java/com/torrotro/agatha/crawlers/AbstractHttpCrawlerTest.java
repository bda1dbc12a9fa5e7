/*
 * Exercises AbstractHttpCrawler through a minimal subclass against a local MockWebServer. Each
 * test queues responses, which the server answers in request order, and then checks what it
 * received or what the crawler returned. The areas covered are the Authorization header in both
 * authentication modes, the four ways of reading a body, error statuses, certificate checks over
 * HTTPS, and the pause after a job. The server is shut down after every test.
 */
package com.torrotro.agatha.crawlers;

import com.torrotro.agatha.crawlers.AbstractHttpCrawler.AuthenticationTypes;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;

import java.io.BufferedReader;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractHttpCrawlerTest {
    /**
     * Non-ASCII characters check that the body is decoded as UTF-8 in every form.
     */
    private static final String BODY = "{\"name\":\"héllo → ✓\"}";

    private final MockWebServer server = new MockWebServer();

    /**
     * Makes at most one request inside crawl, so processJob can be timed around a real round trip.
     */
    static class TestCrawler extends AbstractHttpCrawler<JenkinsJobMessage> {
        private final Request jobRequest;

        TestCrawler(final AuthenticationTypes authenticationType, final Request jobRequest) {
            super("test", authenticationType);
            this.jobRequest = jobRequest;
        }

        @Override
        protected void crawl(final JenkinsJobMessage message) throws CrawlerWorkException {
            if (jobRequest != null) {
                getResponseBody(jobRequest);
            }
        }
    }

    /**
     * Runs a whole job, so the client is built with user and Bearer abc; the password doubles as
     * the token header value.
     */
    private TestCrawler start(final AuthenticationTypes type, final Request jobRequest, final double throttleFactor) throws CrawlerWorkException {
        TestCrawler crawler = new TestCrawler(type, jobRequest);
        crawler.processJob(new CrawlerJobWrapper<>("m1", "t1", new JenkinsJobMessage(), new CrawlerCredentialsPackage()
                .setUsername("user").setPasswordOrToken("Bearer abc").setThrottleFactor(throttleFactor)));
        return crawler;
    }

    private Request request() {
        return new Request.Builder().url(server.url("/data")).build();
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    @Test
    void everyRequestCarriesTheAuthorizationHeaderInBothModes() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // Requests are taken from the server in the order sent, so the first header is the token
        // call and the second the Basic call.
        start(AuthenticationTypes.AUTH_TOKEN, null, 1).getResponseBody(request());
        start(AuthenticationTypes.AUTH_USERNAME_PASSWORD, null, 1).getResponseBody(request());
        // In token mode the password is sent unchanged as the header value.
        assertEquals("Bearer abc", server.takeRequest().getHeader("Authorization"));
        assertEquals(Credentials.basic("user", "Bearer abc"), server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void bodyComesBackAsStringCharsEntityAndStream() throws Exception {
        // One response per accessor, each consumed by exactly one request below.
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody(BODY).setHeader("X-Page", "1"));
        }
        TestCrawler crawler = start(AuthenticationTypes.AUTH_TOKEN, null, 1);
        assertEquals(BODY, crawler.getResponseBody(request()));
        assertArrayEquals(BODY.toCharArray(), crawler.getResponseBodyAsChars(request()));
        ResponseEntity entity = crawler.getResponseAsEntity(request());
        assertEquals(BODY, entity.asString());
        assertEquals("1", entity.getHeaders().get("X-Page"));
        try (BufferedReader reader = new BufferedReader(crawler.getResponseBodyAsStream(request()))) {
            assertEquals(BODY, reader.readLine());
        }
    }

    @Test
    void nonSuccessStatusIsCrawlerWorkException() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(503));
        TestCrawler crawler = start(AuthenticationTypes.AUTH_TOKEN, null, 1);
        // Both the string and the stream accessors raise on a non-2xx status, and the message ends
        // with the status code, e.g. Response status: 404.
        assertTrue(assertThrows(CrawlerWorkException.class, () -> crawler.getResponseBody(request()))
                .getMessage().endsWith("Response status: 404"));
        assertTrue(assertThrows(CrawlerWorkException.class, () -> crawler.getResponseBodyAsStream(request()))
                .getMessage().endsWith("Response status: 503"));
    }

    /**
     * Serves HTTPS with the given leaf certificate and chain, queues one body, and fetches it
     * through a fresh crawler.
     */
    private String getOverHttps(final MockWebServer https, final HeldCertificate held, final X509Certificate... intermediates) throws Exception {
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(held, intermediates).build().sslSocketFactory(), false);
        https.enqueue(new MockResponse().setBody(BODY));
        return start(AuthenticationTypes.AUTH_TOKEN, null, 1).getResponseBody(new Request.Builder().url(https.url("/data")).build());
    }

    @Test
    void selfSignedServerIsTrustedWhenConfiguredOnlyUnderItsOwnName() throws Exception {
        String host = server.getHostName();
        // Expected to succeed: a self-signed certificate whose subject alternative name is the
        // server's own host.
        assertEquals(BODY, getOverHttps(server, new HeldCertificate.Builder().addSubjectAlternativeName(host).build()));
        HeldCertificate unknownAuthority = new HeldCertificate.Builder().certificateAuthority(0).build();
        try (MockWebServer otherName = new MockWebServer(); MockWebServer unknownIssuer = new MockWebServer()) {
            // Expected to fail: the certificate names a different host.
            assertThrows(CrawlerWorkException.class, () -> getOverHttps(otherName,
                    new HeldCertificate.Builder().addSubjectAlternativeName("other.example").build()));
            // Expected to fail: the certificate names the right host but is signed by an unknown
            // authority, even when that authority's certificate is sent as part of the chain.
            assertThrows(CrawlerWorkException.class, () -> getOverHttps(unknownIssuer, new HeldCertificate.Builder()
                    .addSubjectAlternativeName(host).signedBy(unknownAuthority).build(), unknownAuthority.certificate()));
        }
    }

    @Test
    void acknowledgedJobSleepsForLatencyTimesThrottleFactor() throws Exception {
        // Delaying the headers by 300 ms with throttle factor 2 means the job should take at least
        // 300 + 2 × 300 = 900 ms.
        server.enqueue(new MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS));
        long started = System.currentTimeMillis();
        start(AuthenticationTypes.AUTH_TOKEN, request(), 2);
        long elapsed = System.currentTimeMillis() - started;
        assertTrue(elapsed >= 300 + 2 * 300, "job took " + elapsed + "ms");
    }
}
