package com.torrotro.agatha.shared.grpc.services.ingest;

/**
 * Mutable holder of a job's username, password or token, and throttle factor; each setter returns
 * the same instance so calls can be chained.
 */
public class CrawlerCredentialsPackage {
    private String username;
    private String passwordOrToken;
    /**
     * Stays 0.0 when never set, whereas the crawler's own throttleFactor starts at 1.
     */
    private double throttleFactor;

    public String getUsername() {
        return username;
    }

    public CrawlerCredentialsPackage setUsername(String username) {
        this.username = username;

        return this;
    }

    public String getPasswordOrToken() {
        return passwordOrToken;
    }

    public CrawlerCredentialsPackage setPasswordOrToken(String passwordOrToken) {
        this.passwordOrToken = passwordOrToken;

        return this;
    }

    public double getThrottleFactor() {
        return throttleFactor;
    }

    public CrawlerCredentialsPackage setThrottleFactor(double throttleFactor) {
        this.throttleFactor = throttleFactor;

        return this;
    }
}
