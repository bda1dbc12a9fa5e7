/*
 * Adds a numeric probe id to the common crawler message fields and includes it in equality,
 * hashing and the text form. CrawlerMessage registers this class as the "probeMessage" subtype.
 */
package com.torrotro.agatha.crawlers.messages;

import com.google.common.base.Objects;

public class BaseProbeMessage<T extends BaseProbeMessage> extends CrawlerMessage<T> {

    private long probeId;

    public long getProbeId() {
        return probeId;
    }

    public BaseProbeMessage<T> setProbeId(long probeId) {

        this.probeId = probeId;

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Parent equality is checked first, so two probes match only if tenant, plugin, metadata,
        // data source details and probeId all agree.
        if (!super.equals(o)) return false;

        BaseProbeMessage<?> that = (BaseProbeMessage<?>) o;

        return probeId == that.probeId;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), probeId);
    }

    @Override
    public String toString() {
        return "BaseProbeMessage{" +
                "probeId=" + probeId + "CrawlerMessage: " + super.toString() +
                '}';
    }
}
