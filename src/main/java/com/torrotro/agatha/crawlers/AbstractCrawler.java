/*
 * Base for crawlers that takes one job through a fixed sequence and writes crawled records to a
 * local folder. processJob copies the credentials into fields, then calls initOrUpdateClient,
 * crawl and ackMessage in that order, so a subclass builds its client with username and
 * passwordOrToken already set, and crawl can rely on that client. Subclasses emit each record
 * through sendData, which writes one JSON file per data key and, when given a Reader, a matching
 * .stream file. An exception thrown by crawl propagates and skips the acknowledgement.
 */
package com.torrotro.agatha.crawlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerDataMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCrawler<C, M extends CrawlerMessage<M>, R> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCrawler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Number of chars copied per round in sendData, and also the amount passed to
     * requestStreamingDataFromRemote before each read.
     */
    private static final int STREAM_CHUNK_SIZE = 8192;

    protected final String pluginId;
    protected C client;
    protected R remoteSource;
    protected String username;
    protected String passwordOrToken;
    protected CrawlerCredentialsPackage crawlerCredentialsPackage;
    /**
     * Starts at 1; setThrottleFactor replaces it.
     */
    protected double throttleFactor = 1;

    public AbstractCrawler(final String pluginId) {
        this.pluginId = pluginId;
    }

    public abstract void initOrUpdateClient();

    /**
     * Called by sendData before every read with STREAM_CHUNK_SIZE, including the last read that
     * reports end of stream.
     */
    protected abstract void requestStreamingDataFromRemote(final int numOfBytes) throws IOException;

    protected abstract void crawl(final M message) throws CrawlerWorkException;

    public void processJob(final CrawlerJobWrapper<M> job) throws CrawlerWorkException {
        crawlerCredentialsPackage = job.getCredentialsPackage();
        username = crawlerCredentialsPackage.getUsername();
        passwordOrToken = crawlerCredentialsPackage.getPasswordOrToken();
        // The credentials must be stored before this call, because the client is built from them.
        initOrUpdateClient();
        crawl(job.getMessage());
        // Reached only when crawl returns normally; the acknowledgement just logs the ids, with
        // networkId taken from AgathaConfiguration.
        ackMessage(job.getMessageId(), job.getTenantId(), pluginId, AgathaConfiguration.getNetworkId());
    }

    protected void ackMessage(final String messageId, final String tenantId, final String pluginId, final String networkId) {
        logger.info("Acknowledged message {} of tenant {} for plugin {} on network [{}]", messageId, tenantId, pluginId, networkId);
    }

    public void setThrottleFactor(final double throttleFactor) {
        this.throttleFactor = throttleFactor;
    }

    public void sendData(final CrawlerDataMessage dataMessage, final Reader stream) throws CrawlerWorkException {
        final Path folder = Paths.get(AgathaConfiguration.getMessageQueueLocalFolder());
        final String fileName = URLEncoder.encode(dataMessage.getDataKey(), StandardCharsets.UTF_8);
        // A null stream is allowed because try-with-resources skips closing a null resource; any
        // other reader is closed on every exit.
        try (Reader reader = stream) {
            Files.createDirectories(folder);
            // The JSON is written before any stream data, so a failure during the copy leaves a
            // .json file without a complete .stream file; saving the same key again overwrites
            // both.
            MAPPER.writeValue(folder.resolve(fileName + ".json").toFile(), dataMessage);
            if (reader != null) {
                try (Writer writer = Files.newBufferedWriter(folder.resolve(fileName + ".stream"))) {
                    final char[] chunk = new char[STREAM_CHUNK_SIZE];
                    int read;
                    // A 20000-char stream read in full chunks gives 8192, 8192, 3616 and then -1,
                    // which is four reads and four remote requests; a read of 0 keeps the loop
                    // going.
                    do {
                        requestStreamingDataFromRemote(STREAM_CHUNK_SIZE);
                        read = reader.read(chunk);
                        if (read > 0) {
                            writer.write(chunk, 0, read);
                        }
                    } while (read >= 0);
                }
            }
        } catch (IOException e) {
            // Failures in creating the folder, writing the JSON or copying the stream all reach
            // the caller as this checked exception.
            throw new CrawlerWorkException(e);
        }
    }
}
