/*
 * Checked exception for failed crawl work, built either from a message or around a cause such as
 * an IOException.
 */
package com.torrotro.agatha.crawlers.exceptions;

public class CrawlerWorkException extends Exception {

    public CrawlerWorkException(final String message) {
        super(message);
    }

    public CrawlerWorkException(final Throwable cause) {
        super(cause);
    }
}
