/*
 * Base for crawlers that fetch over HTTP with an OkHttp client, adding an Authorization header,
 * optional acceptance of self-signed server certificates, size-capped body reads and adaptive
 * throttling. On its first call initOrUpdateClient builds the client around a
 * PreAuthenticatingInterceptor, and on later calls it only swaps the credentials inside that same
 * interceptor. Each successful request through getResponseAsEntity or getResponseBodyAsStream
 * feeds its round-trip time into calculateAndSetDelay, which updates calculatedSleepTime.
 * ackMessage then sleeps that long after acknowledging a message. The streaming path keeps the
 * open response in the inherited remoteSource, and requestStreamingDataFromRemote pulls more bytes
 * from it.
 */
package com.torrotro.agatha.crawlers;

import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;

import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHttpCrawler<M extends CrawlerMessage<M>> extends AbstractCrawler<OkHttpClient, M, Response> {


    /**
     * Chooses whether the interceptor sends Basic credentials built from username and password, or
     * sends the stored token as the whole header value.
     */
    public static enum AuthenticationTypes {
        AUTH_USERNAME_PASSWORD, AUTH_TOKEN;

        public boolean isTokenBased() {
            return equals(AUTH_TOKEN);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(AbstractHttpCrawler.class);

    //Limit the size of the HTTP response
    private static final int MAX_DOWNLOAD_BYTES = 200000000; // 200 MB
    private static final int SLEEP_MS_MAX = 20000; // disallow throttling enforced sleep time to exceed 20 seconds
    private static final int SLEEP_MS_MIN = 100; // lower bound on throttling
    /**
     * Read once when the class loads; latency is divided by this, so more worker threads give a
     * shorter delay per request.
     */
    private static final int CONCURRENCY = AgathaConfiguration.getCrawlerThreads();

    private final AuthenticationTypes authenticationType;
    private PreAuthenticatingInterceptor authenticator;
    /**
     * Last smoothed delay in milliseconds before the throttle factor; it starts at 0, so the first
     * response sets the delay from its latency alone.
     */
    private double oldDelay;
    /**
     * Sleep in milliseconds after each acknowledged message; it stays 0, and the sleep is skipped,
     * until a successful response has been timed.
     */
    private int calculatedSleepTime;
    protected boolean autoThrottleEnabled = true;

    public AbstractHttpCrawler(final String pluginId, final AuthenticationTypes authenticationType) {
        super(pluginId);
        this.authenticationType = authenticationType;
    }

    /**
     * Must run before any request, because client and authenticator are created here; later calls
     * reuse the client, replace only the header value the interceptor adds, and reapply the
     * throttle factor.
     */
    @Override
    public void initOrUpdateClient() {
        if (client == null) {
            authenticator = authenticationType.isTokenBased() ?
                    new PreAuthenticatingInterceptor(passwordOrToken) : new PreAuthenticatingInterceptor(username, passwordOrToken);
            client = createHttpClient(authenticator);
        } else {
            if (authenticationType.isTokenBased()) {
                authenticator.updateCredentials(passwordOrToken);
            } else {
                authenticator.updateCredentials(username, passwordOrToken);
            }
        }
        // Set the throttle factor for the crawler
        setThrottleFactor(crawlerCredentialsPackage.getThrottleFactor());
    }

    /**
     * Extending classes can provide other than PreAuthenticatingInterceptor instance.
     *
     * @return okhttp client
     */
    protected OkHttpClient createHttpClient(final Interceptor authInterceptor) {
        final OkHttpClient.Builder clientBuilder =
                new OkHttpClient.Builder()
                        .connectTimeout(30L, TimeUnit.SECONDS)
                        .writeTimeout(30L, TimeUnit.SECONDS)
                        .readTimeout(180L, TimeUnit.SECONDS)
                        .addInterceptor(authInterceptor);
        // The default TLS setup is replaced only when this is enabled; otherwise the builder keeps
        // OkHttp's platform trust.
        if (AgathaConfiguration.isSelfSignedCertsTrustedWhileCrawling()) {
            try {
                // 1. Create a trust manager that validates chains as usual and else accepts a valid self-signed certificate
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null keystore makes the factory use the JVM's default trusted certificates,
                // and its first manager is taken as the X509 one.
                trustManagerFactory.init((KeyStore) null);
                final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                final TrustManager[] trustSelfSignedCerts = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(final java.security.cert.X509Certificate[] chain, final String authType) throws CertificateException {
                                defaultTrustManager.checkClientTrusted(chain, authType);
                            }

                            @Override
                            public void checkServerTrusted(final java.security.cert.X509Certificate[] chain, final String authType) throws CertificateException {
                                // The normal chain check runs first, and the fallback below is
                                // reached only when it fails.
                                try {
                                    defaultTrustManager.checkServerTrusted(chain, authType);
                                } catch (final CertificateException e) {
                                    // The fallback accepts only a chain of one certificate that is
                                    // within its validity dates and whose signature verifies with
                                    // its own public key; a longer chain, an expired certificate
                                    // or a foreign signature is rejected.
                                    if (chain.length != 1) {
                                        throw e;
                                    }
                                    chain[0].checkValidity();
                                    try {
                                        chain[0].verify(chain[0].getPublicKey());
                                    } catch (final GeneralSecurityException notSelfSigned) {
                                        throw new CertificateException(notSelfSigned);
                                    }
                                }
                            }

                            @Override
                            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                return defaultTrustManager.getAcceptedIssuers();
                            }
                        }
                };
                // 2. Create a SSLSocketFactory that uses our TrustManager
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustSelfSignedCerts, new SecureRandom());
                // 3. Create an ssl socket factory with our self-signed-trusting manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // 4. SSLSocketFactory, TrustManager[] into this builder
                clientBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustSelfSignedCerts[0]);
            } catch (Exception e) {
                // Any setup failure stops client creation instead of falling back to default
                // trust.
                throw new RuntimeException("Error creating HTTP client trusting self-signed certs: " + e);
            }
        }
        return clientBuilder.build();
    }

    /**
     * Acts only on a successful response held in remoteSource, asking its buffered source to load
     * at least numOfBytes more bytes.
     */
    @Override
    protected void requestStreamingDataFromRemote(final int numOfBytes) throws IOException {
        if (remoteSource != null && remoteSource.isSuccessful()) {
            remoteSource.body().source().request(numOfBytes); // getting more data...
        }
    }

    /**
     * Utility method to get the response from server
     *
     * @param request Request to execute
     * @return Response body
     * @throws CrawlerWorkException
     */
    public String getResponseBody(final Request request) throws CrawlerWorkException {
        return getResponseAsEntity(request).asString();
    }

    public char[] getResponseBodyAsChars(final Request request) throws CrawlerWorkException {
        return getResponseAsEntity(request).getChars();
    }

    /**
     * Reads and closes the response within this call and returns its body as characters plus its
     * headers; a non-success status, I/O errors and the ArithmeticException from delay rounding
     * all become CrawlerWorkException.
     */
    public ResponseEntity getResponseAsEntity(final Request request) throws CrawlerWorkException {
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                calculateAndSetDelay(response.receivedResponseAtMillis() - response.sentRequestAtMillis(), response.isSuccessful());
                try (BufferedSource source = response.body().source();
                     Reader charReader = response.body().charStream()) {
                    char[] out;
                    // request returns true when at least MAX_DOWNLOAD_BYTES bytes are buffered,
                    // which means the body reaches the cap; then at most that many chars are read
                    // and the rest is dropped.
                    if (source.request(MAX_DOWNLOAD_BYTES)) { //truncate if too big...
                        logger.warn("Response body is bigger than max allowed size, truncating to {}MBs..", MAX_DOWNLOAD_BYTES / 1000000);
                        out = new char[MAX_DOWNLOAD_BYTES];
                        charReader.read(out, 0, MAX_DOWNLOAD_BYTES);
                    } else {
                        // Otherwise the whole body is already buffered, and its byte count bounds
                        // the char count; the array is trimmed to the chars read, so 10 UTF-8
                        // bytes holding 8 chars give an 8-char array.
                        out = new char[(int)source.buffer().size()];
                        out = Arrays.copyOf(out, charReader.read(out));
                    }
                    return new ResponseEntity(out, response.headers());
                } catch (IOException ioe) {
                    throw new CrawlerWorkException(ioe);
                }
            } else {
                throw new CrawlerWorkException(String.format("Error in HTTP call [%s] | Response status: %s", request, response.code()));
            }
        } catch (IOException | ArithmeticException e) {
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * Utility method to get the response from server as a stream
     *
     * @param request Request to execute
     * @return Reader over the response body.
     * @throws CrawlerWorkException
     */
    public Reader getResponseBodyAsStream(final Request request) throws CrawlerWorkException {
        // Unlike getResponseAsEntity, this leaves the response open in remoteSource so the caller
        // can keep reading; it is closed here only when an IOException or ArithmeticException is
        // caught.
        try {
            remoteSource = client.newCall(request).execute();
            if (remoteSource.isSuccessful()) {
                calculateAndSetDelay(remoteSource.receivedResponseAtMillis() - remoteSource.sentRequestAtMillis(), remoteSource.isSuccessful());
                return remoteSource.body().charStream();
            } else {
                throw new CrawlerWorkException(String.format("Error in HTTP call [%s] | Response status: %s", request, remoteSource.code()));
            }
        } catch (IOException  | ArithmeticException e) {
            if (remoteSource != null) {
                remoteSource.close();
            }
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * The target is latency per worker; the new delay is averaged with the old one but kept at or
     * above the target, then clamped to 100..20000 ms. With one thread, from 0, a 300 ms latency
     * averages to 150 and is raised to 300; a following 100 ms latency averages to 200, which is
     * kept. So the delay rises at once for slower responses and closes half the gap for faster
     * ones.
     */
    private void calculateAndSetDelay(final long latency, final boolean isSuccess) {

        final double targetDelay = (double) latency / CONCURRENCY;

        double newDelay = (oldDelay + targetDelay) / 2;
        newDelay = Math.max(targetDelay, newDelay);
        newDelay = Math.min(Math.max(SLEEP_MS_MIN, newDelay), SLEEP_MS_MAX);

        if (isSuccess || newDelay > oldDelay) {
            double newDelayAfterThrottleFactor = applyThrottleFactor(newDelay);
            oldDelay = newDelay;
            // Math.toIntExact throws ArithmeticException if the factored delay exceeds the int
            // range, and the callers wrap that in CrawlerWorkException.
            calculatedSleepTime = Math.toIntExact(Math.round(newDelayAfterThrottleFactor));
        }
    }

    /**
     * throttleFactor is an inherited field; a factor of 2 turns a 300 ms delay into 600 ms.
     */
    private double applyThrottleFactor(double time) {
        return time * throttleFactor;
    }

    /**
     * The sleep comes after the acknowledgement, pacing the crawler between messages; subclasses
     * can clear autoThrottleEnabled to skip it.
     */
    @Override
    protected void ackMessage(final String messageId, final String tenantId, final String pluginId, final String networkId) {
        super.ackMessage(messageId, tenantId, pluginId, networkId);
        if (autoThrottleEnabled && calculatedSleepTime != 0) {
            try {
                logger.info("[Auto-Throttle Mode] Sleeping for {}ms", calculatedSleepTime);
                Thread.sleep(calculatedSleepTime);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption after the
                // sleep is cut short.
                Thread.currentThread().interrupt();
                logger.error("Thread interrupted", e);
            }
        }
    }

    /**
     * Holds one mutable header value used by every call through the client, so updateCredentials
     * changes the header for all later requests without rebuilding the client.
     */
    public static class PreAuthenticatingInterceptor implements Interceptor {

        private String authHeader;

        public PreAuthenticatingInterceptor(final String user, final String password) {
            authHeader = Credentials.basic(user, password);
        }

        /**
         * The token is sent as the header value exactly as given, with no scheme text added.
         */
        public PreAuthenticatingInterceptor(final String token) {
            authHeader = token;
        }

        public void updateCredentials(final String user, final String password) {
            authHeader = Credentials.basic(user, password);
        }

        public void updateCredentials(final String token) {
            authHeader = token;
        }

        @Override
        public Response intercept(@Nonnull final Chain chain) throws IOException {
            Request preAuthRequest =
                    chain.request().newBuilder()
                         .header("Authorization", authHeader)
                         .build();
            return chain.proceed(preAuthRequest);
        }
    }
}
