/*
 * Turns one Jenkins job into saved build records. crawl fetches the job's builds in a single
 * request whose fields are limited by the tree query. Each build is then reshaped into the field
 * names BuildUM expects and converted to a BuildUM. The untouched Jenkins JSON, plus a Reader over
 * that build's console text, is kept under other.raw. Each build goes to a BuildRepository that
 * shares one CrawlerDataMessage, so a record is written as soon as save is called. An HTTP or JSON
 * failure partway through stops the loop, and builds saved before it stay written.
 */
package com.torrotro.agatha.crawlers.jenkinscommons;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrotro.agatha.crawlers.AbstractHttpCrawler;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.jenkinscommons.repository.BuildRepository;
import com.torrotro.agatha.crawlers.jenkinscommons.transform.models.BuildUM;
import com.torrotro.agatha.crawlers.messages.CrawlerDataMessage;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;

import java.util.Collections;
import java.util.Map;

import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseJenkinsCrawler extends AbstractHttpCrawler<JenkinsJobMessage> {

    private static final Logger logger = LoggerFactory.getLogger(BaseJenkinsCrawler.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String BUILDS_QUERY = "api/json?tree=builds[_class,url,number,fullDisplayName,timestamp,duration,result]";

    public BaseJenkinsCrawler(final String pluginId) {
        // BaseJenkinsCrawlerTest sees Basic credentials built from the username and token on every
        // request.
        super(pluginId, AuthenticationTypes.AUTH_USERNAME_PASSWORD);
    }

    @Override
    protected void crawl(final JenkinsJobMessage message) throws CrawlerWorkException {
        final CrawlerDataMessage dataMessage = new CrawlerDataMessage();
        // Tenant, plugin and metadata are copied once; the repository sets the key and value on
        // this same instance for each build.
        dataMessage.setTenantId(message.getTenantId()).setPluginId(message.getPluginId()).setMetadata(message.getMetadata());
        final BuildRepository repository = new BuildRepository(this, dataMessage);
        try {
            // When the response has no builds member, path gives a missing node whose size is 0,
            // so nothing is crawled and nothing is written.
            final JsonNode builds = MAPPER.readTree(getResponseBody(get(message.getUrl() + BUILDS_QUERY))).path("builds");
            logger.info("Crawling {} builds of Jenkins job {}", builds.size(), message.getUrl());
            for (final JsonNode jenkinsBuild : builds) {
                final String url = jenkinsBuild.path("url").asText();
                final long timestamp = jenkinsBuild.path("timestamp").asLong();
                final ObjectNode fields = MAPPER.createObjectNode()
                        .put("id", url)
                        .put("title", jenkinsBuild.path("fullDisplayName").asText(null))
                        .put("buildType", jenkinsBuild.path("_class").asText(null))
                        .put("startMs", timestamp)
                        .put("finishMs", timestamp + jenkinsBuild.path("duration").asLong())
                        .put("status", jenkinsBuild.path("result").asText(null));
                fields.putObject("urlParts")
                      .put("baseUrl", message.getBaseUrl())
                      .put("job", message.getName())
                      .put("number", jenkinsBuild.path("number").asText());
                final BuildUM build = MAPPER.treeToValue(fields, BuildUM.class);

                final Map<String, Object> raw = MAPPER.convertValue(jenkinsBuild, new TypeReference<Map<String, Object>>() { });
                // The console text is attached as a Reader and not as text; BaseJenkinsCrawlerTest
                // expects it in the build's .stream file, with a marker string in the JSON.
                raw.put("consoleOutput", getResponseBodyAsStream(get(url + "consoleText")));
                // Links each build back to its job by the job URL.
                final BuildUM.Other other = new BuildUM.Other().setRelations(Collections.singletonMap("job", message.getUrl()));
                other.setRaw(raw);
                build.setOther(other);

                repository.save(new UMWrappedEntity<>("build", build));
            }
        } catch (JsonProcessingException e) {
            // Only JSON mapping errors are wrapped here; HTTP failures already arrive as
            // CrawlerWorkException.
            throw new CrawlerWorkException(e);
        }
    }

    /**
     * No Authorization header is set on the request here, yet the tests find one on every call.
     */
    private static Request get(final String url) {
        return new Request.Builder().url(url).build();
    }
}
