/*
 * Describes one job to crawl as a crawler message, with a name, the job's url and a base url. Each
 * setter returns this instance, so calls can be chained.
 */
package com.torrotro.agatha.crawlers.jenkinscommons.messages;

import com.torrotro.agatha.crawlers.messages.CrawlerMessage;

public class JenkinsJobMessage extends CrawlerMessage<JenkinsJobMessage> {
    private String name;
    private String url;
    private String baseUrl;

    public String getName() {
        return name;
    }

    public JenkinsJobMessage setName(String name) {
        this.name = name;

        return this;
    }

    public String getUrl() {
        return url;
    }

    public JenkinsJobMessage setUrl(String url) {
        this.url = url;

        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public JenkinsJobMessage setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;

        return this;
    }
}
