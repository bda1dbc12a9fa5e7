/*
 * Stores a crawled build by passing its wrapped BuildUM to BaseRepository's stream-saving logic,
 * along with the console output Reader taken from the build's raw map.
 */
package com.torrotro.agatha.crawlers.jenkinscommons.repository;

import com.torrotro.agatha.crawlers.exceptions.CrawlerWorkException;
import com.torrotro.agatha.crawlers.jenkinscommons.BaseJenkinsCrawler;
import com.torrotro.agatha.crawlers.jenkinscommons.transform.models.BuildUM;
import com.torrotro.agatha.crawlers.messages.CrawlerDataMessage;
import com.torrotro.agatha.crawlers.shared.repository.BaseRepository;
import com.torrotro.agatha.crawlers.shared.transform.UMWrappedEntity;

import java.io.Reader;

public class BuildRepository extends BaseRepository<BaseJenkinsCrawler, BuildUM> {

    public BuildRepository(BaseJenkinsCrawler crawler, CrawlerDataMessage dataMessage) {
        super(crawler, dataMessage);
    }

    @Override
    public boolean save(UMWrappedEntity<BuildUM> umData) throws CrawlerWorkException {
        // The value under "consoleOutput" is cast to Reader, so any other type stored there throws
        // ClassCastException. BuildUM's serializer writes only a marker for a Reader, which is why
        // the text is passed separately.
        Reader consoleOutput = (Reader)umData.getData().getOther().getRaw().get("consoleOutput");
        return saveWithStream(umData, consoleOutput, new DefaultKeyValueCoordinatesGenerator<>(umData));
    }
}
