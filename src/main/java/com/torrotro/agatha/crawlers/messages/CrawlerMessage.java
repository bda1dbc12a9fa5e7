/*
 * Base crawler message holding tenant id, plugin id, job metadata and data source details, with
 * chained setters and value-based equality. Jackson writes a type name alongside the fields and
 * uses it when reading to pick the concrete subclass, BaseProbeMessage or CrawlerDataMessage.
 * Fields the class does not know are ignored. BaseProbeMessage extends equals, hashCode and
 * toString with its probe id.
 */
package com.torrotro.agatha.crawlers.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;

import java.util.Objects;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = BaseProbeMessage.class, name = "probeMessage"),
        @JsonSubTypes.Type(value = CrawlerDataMessage.class, name = "CrawlerDataMessage")

})
@JsonIgnoreProperties(ignoreUnknown = true)
public class CrawlerMessage<T extends CrawlerMessage> {
    private String tenantId;

    private String pluginId;
    private CrawlerJobMetadata metadata;
    private CrawlerDataSourceDetails dataSourceDetails;

    public String getTenantId() {

        return tenantId;
    }

    public CrawlerMessage<T> setTenantId(String tenantId) {

        this.tenantId = tenantId;

        return this;
    }

    public String getPluginId() {
        return pluginId;
    }

    public CrawlerMessage<T> setPluginId(String pluginId) {
        this.pluginId = pluginId;

        return this;
    }

    public CrawlerJobMetadata getMetadata() {
        return metadata;
    }

    public CrawlerMessage<T> setMetadata(CrawlerJobMetadata metadata) {
        this.metadata = metadata;

        return this;
    }

    public CrawlerDataSourceDetails getDataSourceDetails() {
        return dataSourceDetails;
    }

    public CrawlerMessage<T> setDataSourceDetails(CrawlerDataSourceDetails dataSourceDetails) {
        this.dataSourceDetails = dataSourceDetails;

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because runtime classes are compared, a subclass instance never equals a plain
        // CrawlerMessage, even when all four fields match.
        if (o == null || getClass() != o.getClass()) return false;

        CrawlerMessage<?> that = (CrawlerMessage<?>) o;
        return Objects.equals(tenantId, that.tenantId) &&
                Objects.equals(pluginId, that.pluginId) &&
                Objects.equals(metadata, that.metadata) &&
                Objects.equals(dataSourceDetails, that.dataSourceDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, pluginId, metadata, dataSourceDetails);
    }

    @Override
    public String toString() {
        return "CrawlerMessage{" +
                "tenantId='" + tenantId + '\'' +
                ", pluginId='" + pluginId + '\'' +
                ", metadata=" + metadata +
                ", dataSourceDetails=" + dataSourceDetails +
                '}';
    }

    // Does nothing here, so calling it never throws unless a subclass overrides it.
    @Deprecated
    public void validate() throws CrawlerWorkException {
        //no op by default
    }
}
