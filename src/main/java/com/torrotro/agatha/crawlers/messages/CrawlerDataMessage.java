/*
 * Carries one keyed piece of crawled data: a data key, plus a value held as JSON text inside
 * JsonString. Jackson reads it as the "CrawlerDataMessage" subtype and skips unknown properties.
 */
package com.torrotro.agatha.crawlers.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrawlerDataMessage extends CrawlerMessage<CrawlerDataMessage> {
    private String dataKey;
    private JsonString dataValue;

    public String getDataKey() {
        return dataKey;
    }

    public CrawlerDataMessage setDataKey(String dataKey) {
        this.dataKey = dataKey;

        return this;
    }

    public JsonString getDataValue() {
        return dataValue;
    }

    public CrawlerDataMessage setDataValue(JsonString dataValue) {
        this.dataValue = dataValue;

        return this;
    }

    /**
     * Wraps the JSON text, so Jackson reads and writes the value as an object with a single value
     * property.
     */
    public final static class JsonString {
        private String value;

        public JsonString setValue(String value) {
            this.value = value;

            return this;
        }

        public String getValue() {
            return value;
        }
    }
}
