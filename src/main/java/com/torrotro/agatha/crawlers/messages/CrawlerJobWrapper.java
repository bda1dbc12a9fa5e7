/*
 * Bundles a message id and a tenant id with the crawler message to process and its credentials
 * package. The type parameter keeps getMessage typed to the concrete message class. Setters return
 * this, so calls can be chained.
 */
package com.torrotro.agatha.crawlers.messages;

import com.torrotro.agatha.shared.grpc.services.ingest.CrawlerCredentialsPackage;

/**
 * M must be a CrawlerMessage subtype parameterized by itself, such as CrawlerDataMessage.
 */
public class CrawlerJobWrapper<M extends CrawlerMessage<M>> {
    private String messageId;
    private String tenantId;
    private M message;
    private CrawlerCredentialsPackage credentialsPackage;

    public CrawlerJobWrapper(String messageId, String tenantId, M message, CrawlerCredentialsPackage credentialsPackage) {
        this.messageId = messageId;
        this.tenantId = tenantId;
        this.message = message;
        this.credentialsPackage = credentialsPackage;
    }

    /**
     * Leaves message and credentialsPackage null until they are set through the chaining setters.
     */
    public CrawlerJobWrapper(String messageId, String tenantId) {
        this.messageId = messageId;
        this.tenantId = tenantId;
    }

    public String getMessageId() {
        return messageId;
    }

    public CrawlerJobWrapper<M> setMessageId(String messageId) {
        this.messageId = messageId;

        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public CrawlerJobWrapper<M> setTenantId(String tenantId) {
        this.tenantId = tenantId;

        return this;
    }

    public M getMessage() {
        return message;
    }

    public CrawlerJobWrapper<M> setMessage(M message) {
        this.message = message;

        return this;
    }

    public CrawlerCredentialsPackage getCredentialsPackage() {
        return credentialsPackage;
    }

    public CrawlerJobWrapper<M> setCredentialsPackage(CrawlerCredentialsPackage credentialsPackage) {
        this.credentialsPackage = credentialsPackage;

        return this;
    }
}
