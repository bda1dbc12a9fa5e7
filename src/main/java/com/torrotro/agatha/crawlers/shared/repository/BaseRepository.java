/*
 * Turns a wrapped model into the crawler's data message and writes it out through sendData.
 * Subclasses implement save and call saveWithStream with a DefaultKeyValueCoordinatesGenerator.
 * That generator makes the key from the type label and id, and the value from the model's JSON.
 * The data message passed in is shared and rewritten on every save, which is safe because sendData
 * writes it out before saveWithStream returns.
 */
package com.torrotro.agatha.crawlers.shared.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.crawlers.AbstractCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.messages.CrawlerDataMessage;
import com.torrotro.agatha.crawlers.shared.models.BaseUM;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;

import java.io.Reader;

public abstract class BaseRepository<C extends AbstractCrawler<?, ?, ?>, U extends BaseUM> {

    protected final C crawler;
    protected final CrawlerDataMessage dataMessage;

    public BaseRepository(final C crawler, final CrawlerDataMessage dataMessage) {
        this.crawler = crawler;
        this.dataMessage = dataMessage;
    }

    public abstract boolean save(final UMWrappedEntity<U> umData) throws CrawlerWorkException;

    protected boolean saveWithStream(final UMWrappedEntity<U> umData, final Reader stream,
                                     final DefaultKeyValueCoordinatesGenerator<U> coordinates) throws CrawlerWorkException {
        dataMessage.setDataKey(coordinates.getKey())
                   .setDataValue(new CrawlerDataMessage.JsonString().setValue(coordinates.getValue()));
        // In the shown code this returns true or throws; it never returns false.
        crawler.sendData(dataMessage, stream);
        return true;
    }

    public static class DefaultKeyValueCoordinatesGenerator<U extends BaseUM> {
        private static final ObjectMapper MAPPER = new ObjectMapper();

        private final UMWrappedEntity<U> umData;

        public DefaultKeyValueCoordinatesGenerator(final UMWrappedEntity<U> umData) {
            this.umData = umData;
        }

        public String getKey() {
            return umData.getType() + "/" + umData.getData().getId();
        }

        /**
         * Serialisation errors become CrawlerWorkException, so save fails before anything is sent.
         */
        public String getValue() throws CrawlerWorkException {
            try {
                return MAPPER.writeValueAsString(umData.getData());
            } catch (JsonProcessingException e) {
                throw new CrawlerWorkException(e);
            }
        }
    }
}
