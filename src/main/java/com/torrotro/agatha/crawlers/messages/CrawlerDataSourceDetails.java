/*
 * Jackson type with no fields; any JSON properties it receives are ignored on reading.
 */
package com.torrotro.agatha.crawlers.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrawlerDataSourceDetails {
}
