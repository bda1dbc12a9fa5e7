/*
 * Holds per-run bookkeeping for a crawler job: whether the run is incremental, its run timestamp,
 * an optional delay-until time, a failure count and an error message. Setters chain by returning
 * this. equals and hashCode use the same five fields, so equal instances always hash alike in maps
 * and sets.
 */
package com.torrotro.agatha.crawlers.messages;

public class CrawlerJobMetadata {

    private boolean incremental;

    private long runTimestamp;
    /**
     * Unlike the other numbers this is boxed, so it may be null; equals and hashCode handle that
     * case explicitly.
     */
    private Long delayUntil;
    private int failures;
    private String errorMessage;

    public boolean isIncremental() {
        return incremental;
    }

    public CrawlerJobMetadata setIncremental(boolean incremental) {

        this.incremental = incremental;

        return this;
    }

    public long getRunTimestamp() {
        return runTimestamp;
    }

    public CrawlerJobMetadata setRunTimestamp(long runTimestamp) {

        this.runTimestamp = runTimestamp;

        return this;
    }

    public Long getDelayUntil() {
        return delayUntil;
    }

    public CrawlerJobMetadata setDelayUntil(Long delayUntil) {

        this.delayUntil = delayUntil;

        return this;
    }

    public int getFailures() {
        return failures;
    }

    public CrawlerJobMetadata setFailures(int failures) {

        this.failures = failures;

        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public CrawlerJobMetadata setErrorMessage(String errorMessage) {

        this.errorMessage = errorMessage;

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CrawlerJobMetadata that = (CrawlerJobMetadata) o;

        if (incremental != that.incremental) return false;
        if (runTimestamp != that.runTimestamp) return false;
        if (failures != that.failures) return false;
        if (delayUntil != null ? !delayUntil.equals(that.delayUntil) : that.delayUntil != null) return false;
        return errorMessage != null ? errorMessage.equals(that.errorMessage) : that.errorMessage == null;
    }

    @Override
    public int hashCode() {
        // Starts from 1 or 0 for the flag, then multiplies by 31 before adding each next field, so
        // the order of the fields changes the result.
        int result = (incremental ? 1 : 0);
        // Folds the 64-bit timestamp into an int by xoring its two halves. For example, 4294967296
        // (1L<<32) xors to 4294967297, and the cast gives 1.
        result = 31 * result + (int) (runTimestamp ^ (runTimestamp >>> 32));
        result = 31 * result + (delayUntil != null ? delayUntil.hashCode() : 0);
        result = 31 * result + failures;
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CrawlerJobMetadata{" +
                "incremental=" + incremental +
                ", runTimestamp=" + runTimestamp +
                ", delayUntil=" + delayUntil +
                ", failures=" + failures +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
