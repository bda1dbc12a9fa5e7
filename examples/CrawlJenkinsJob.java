// Does the platform's part of a Jenkins crawl, and no more: hands one job to the crawler, which writes the job's
// builds into the local message queue folder (XLINSIGHT_MESSAGE_QUEUE_LOCAL_FOLDER).
// Run: java -cp "target/classes:target/dependency/*" examples/CrawlJenkinsJob.java JOB_URL USER TOKEN
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.BaseJenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkinscommons.messages.JenkinsJobMessage;
import com.torrotro.agatha.crawlers.messages.CrawlerJobWrapper;
import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;

import java.util.UUID;

public class CrawlJenkinsJob {

    public static void main(final String[] args) throws CrawlerWorkException {
        final String jobUrl = args[0].endsWith("/") ? args[0] : args[0] + "/";
        final JenkinsJobMessage message = new JenkinsJobMessage()
                .setName(jobUrl.replaceAll(".*/job/([^/]+)/$", "$1"))
                .setUrl(jobUrl)
                .setBaseUrl(jobUrl.substring(0, jobUrl.lastIndexOf("job/")));
        message.setTenantId(AgathaConfiguration.getTenantId()).setPluginId("jenkins");
        new BaseJenkinsCrawler("jenkins").processJob(new CrawlerJobWrapper<>(UUID.randomUUID().toString(),
                AgathaConfiguration.getTenantId(), message,
                new CrawlerCredentialsPackage().setUsername(args[1]).setPasswordOrToken(args[2]).setThrottleFactor(1)));
    }
}
