/*
 * Runs BaseJenkinsCrawler end to end against a MockWebServer that plays Jenkins. It then reads
 * back the files written to the configured local queue folder. Responses are queued in the exact
 * order the crawler asks for them: the builds list first, then each build's console text in list
 * order. The queue folder is shared between runs, so files are found by their encoded build URL.
 */
package com.torrotro.agatha.crawlers.jenkinscommons;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerDataMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.crawlers.messages.CrawlerMessage;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BaseJenkinsCrawlerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The same folder sendData writes into.
     */
    private static final Path QUEUE = Paths.get(AgathaConfiguration.getMessageQueueLocalFolder());

    private final MockWebServer jenkins = new MockWebServer();

    @AfterEach
    void stop() throws Exception {
        jenkins.shutdown();
    }

    /**
     * The job URL ends in a slash, as the builds query concatenation needs; the throttle factor is
     * 0.
     */
    private void crawlDemoJob() throws CrawlerWorkException {
        JenkinsJobMessage message = new JenkinsJobMessage().setName("demo").setUrl(jenkins.url("/job/demo/").toString())
                .setBaseUrl(jenkins.url("/").toString());
        message.setTenantId("acme").setPluginId("jenkins");
        new BaseJenkinsCrawler("jenkins").processJob(new CrawlerJobWrapper<>("m1", "acme", message,
                new CrawlerCredentialsPackage().setUsername("bob").setPasswordOrToken("api-token").setThrottleFactor(0)));
    }

    /**
     * Rebuilds a file name the way BaseRepository and sendData do: type build, a slash, the build
     * URL, all URL-encoded, then the extension.
     */
    private Path queued(final String buildUrl, final String extension) {
        return QUEUE.resolve(URLEncoder.encode("build/" + buildUrl, StandardCharsets.UTF_8) + extension);
    }

    @Test
    void crawlsEachBuildIntoTheQueueFolderWithItsConsoleText() throws Exception {
        String firstBuild = jenkins.url("/job/demo/2/").toString();
        String secondBuild = jenkins.url("/job/demo/1/").toString();
        // Builds are listed newest first, one with a known Jenkins class and one with a custom
        // class.
        jenkins.enqueue(new MockResponse().setBody("{\"builds\":["
                + "{\"_class\":\"hudson.model.FreeStyleBuild\",\"number\":2,\"url\":\"" + firstBuild + "\",\"fullDisplayName\":\"demo #2\","
                + "\"timestamp\":1000,\"duration\":50,\"result\":\"SUCCESS\"},"
                + "{\"_class\":\"com.example.CustomRun\",\"number\":1,\"url\":\"" + secondBuild + "\",\"fullDisplayName\":\"demo #1\","
                + "\"timestamp\":500,\"duration\":20,\"result\":\"FAILURE\"}]}"));
        // Answers the consoleText request for build 2, which is asked for first.
        jenkins.enqueue(new MockResponse().setBody("Started\nRésumé ✓ done\n"));
        jenkins.enqueue(new MockResponse().setBody("Started\nFAILED\n"));

        crawlDemoJob();

        assertEquals("/job/demo/api/json?tree=builds[_class,url,number,fullDisplayName,timestamp,duration,result]",
                jenkins.takeRequest().getPath());
        assertEquals("/job/demo/2/consoleText", jenkins.takeRequest().getPath());
        // The third request is build 1's console text, used here only to check the Basic
        // credentials.
        assertEquals(Credentials.basic("bob", "api-token"), jenkins.takeRequest().getHeader("Authorization"));

        CrawlerDataMessage first = (CrawlerDataMessage) MAPPER.readValue(queued(firstBuild, ".json").toFile(), CrawlerMessage.class);
        assertEquals("build/" + firstBuild, first.getDataKey());
        assertEquals("acme", first.getTenantId());
        JsonNode um = MAPPER.readTree(first.getDataValue().getValue());
        // The known class maps to freestylebuild, while the custom class maps to build, as checked
        // for the second build.
        assertEquals("freestylebuild", um.path("buildType").asText());
        assertEquals("demo #2", um.path("title").asText());
        // 1000 + 50, from timestamp plus duration.
        assertEquals(1050, um.path("finishMs").asLong());
        assertEquals("SUCCESS", um.path("status").asText());
        assertEquals("2", um.path("urlParts").path("number").asText());
        assertEquals(jenkins.url("/job/demo/").toString(), um.path("other").path("relations").path("job").asText());
        // In the JSON the console Reader is replaced by this marker, while the text itself goes to
        // the .stream file.
        assertEquals("@~DATA_STREAM~@", um.path("other").path("raw").path("consoleOutput").asText());
        // Non-ASCII console text must come through the chunked copy intact.
        assertEquals("Started\nRésumé ✓ done\n", Files.readString(queued(firstBuild, ".stream")));

        CrawlerDataMessage second = (CrawlerDataMessage) MAPPER.readValue(queued(secondBuild, ".json").toFile(), CrawlerMessage.class);
        assertEquals("build", MAPPER.readTree(second.getDataValue().getValue()).path("buildType").asText());
        assertEquals("Started\nFAILED\n", Files.readString(queued(secondBuild, ".stream")));
    }

    @Test
    void jenkinsErrorStatusFailsTheJobWithNothingWritten() {
        jenkins.enqueue(new MockResponse().setResponseCode(401));
        // The 401 arrives on the first, builds request, so no console text is fetched and no
        // record is written.
        CrawlerWorkException e = assertThrows(CrawlerWorkException.class, this::crawlDemoJob);
        assertTrue(e.getMessage().endsWith("Response status: 401"));
        String port = ":" + jenkins.getPort();
        assertFalse(QUEUE.toFile().exists() && QUEUE.toFile().list((dir, name) -> name.contains(port)).length > 0);
    }
}
