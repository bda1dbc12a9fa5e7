/*
 * Base for crawled models, each of which supplies the id used in its data key.
 */
package com.torrotro.agatha.crawlers.shared.models;

public abstract class BaseUM {

    public abstract String getId();
}
