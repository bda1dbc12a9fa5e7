/*
 * Round-trips crawler messages through a plain ObjectMapper. The checks are that serialising
 * writes an @type discriminator and that reading as the base CrawlerMessage yields the concrete
 * subtype. The data message test also confirms that an unknown property is skipped and that the
 * nested CrawlerDataSourceDetails comes back as its own type.
 */
package com.torrotro.agatha.crawlers.messages;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrawlerMessageTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void dataMessageIsReadBackAsItsSubtypeIgnoringUnknownProperties() throws Exception {
        CrawlerDataMessage message = new CrawlerDataMessage().setDataKey("build/1")
                .setDataValue(new CrawlerDataMessage.JsonString().setValue("{\"id\":\"1\"}"));
        message.setTenantId("t").setDataSourceDetails(new CrawlerDataSourceDetails());
        String json = MAPPER.writeValueAsString(message);
        // The discriminator for a data message is its class name.
        assertTrue(json.contains("\"@type\":\"CrawlerDataMessage\""), json);

        // Inserts an unknown property right after the first brace, so reading must skip it.
        CrawlerMessage<?> read = MAPPER.readValue(json.replaceFirst("\\{", "{\"unknown\":1,"), CrawlerMessage.class);
        CrawlerDataMessage data = assertInstanceOf(CrawlerDataMessage.class, read);
        assertEquals("build/1", data.getDataKey());
        assertEquals("{\"id\":\"1\"}", data.getDataValue().getValue());
        assertEquals("t", data.getTenantId());
        assertInstanceOf(CrawlerDataSourceDetails.class, data.getDataSourceDetails());
    }

    @Test
    void probeMessageIsReadBackAsItsSubtype() throws Exception {
        BaseProbeMessage<?> probe = new BaseProbeMessage<>().setProbeId(42);
        probe.setPluginId("jenkins").setMetadata(new CrawlerJobMetadata().setFailures(2));
        String json = MAPPER.writeValueAsString(probe);
        // Probe messages use the discriminator probeMessage.
        assertTrue(json.contains("\"@type\":\"probeMessage\""), json);
        // Relies on BaseProbeMessage equality to compare the probe id, plugin and metadata after
        // the round trip.
        assertEquals(probe, MAPPER.readValue(json, CrawlerMessage.class));
    }
}
