/*
 * Reads process environment variables that start with a fixed prefix, strips the prefix and serves
 * the values as typed settings with fallbacks. The single enum constant holds a lazily built map.
 * Every getter goes through getEnvironmentVariables, which fills the map from System.getenv on the
 * first call and returns the same map afterwards. Optional settings fall back to the DEFAULT_
 * constants, while required ones throw AgathaConfigurationException when absent or empty. Numeric
 * and boolean getters parse the string again on each call.
 */
package com.torrotro.agatha;

import java.util.HashMap;
import java.util.Map;

public enum AgathaConfiguration {
  INSTANCE;

  /**
   * Only variables whose names begin with this exact, case-sensitive text are kept, so
   * XLINSIGHT_TENANT_ID is stored under TENANT_ID.
   */
  public final static String PREFIX = "XLINSIGHT_";

  /**    Memory per Spark cluster worker node in K/M/G as defined for jvm's
   */
  public final static String DEFAULT_SPARK_WORKER_MEMORY = "4G";

  public final static String DEFAULT_CRAWL_YEARS_BACK = "2";

  public final static String DEFAULT_INGESTION_HOST = "localhost";

  public final static String DEFAULT_INGESTION_PORT = "7565";

  public final static String DEFAULT_CRAWLER_SLEEP_MS = "500";

  public final static String DEFAULT_CRAWLER_RETRY_DELAY_MIN = "3";

  public final static String DEFAULT_CRAWLER_MAX_RETRY = "32";

  public final static String DEFAULT_CRAWLER_THREADS = "1";

  public final static String DEFAULT_DATAPROC_THREADS = "32";

  public final static String DEFAULT_TENANT_ID = "TorroTro";

  public final static String DEFAULT_NETWORK_ID = "";

  public final static String DEFAULT_API_USERNAME = "admin";

  public final static String DEFAULT_LOGGING_MODE = "dev";

  public final static String DUMP_QUEUE = "DUMP_QUEUE";

  public final static String MESSAGE_QUEUE_LOCAL_FOLDER = "MESSAGE_QUEUE_LOCAL_FOLDER";


  /**
   * Stays null until the first lookup, then is filled once and never refreshed, so environment
   * changes after first access are not seen.
   */
  private HashMap<String, String> environmentVariables;


  /**
   * Synchronized so that two threads on first access cannot both build and assign the map.
   */
  public static synchronized Map<String, String> getEnvironmentVariables() {
    if (null == INSTANCE.environmentVariables) {
      //memoize
      INSTANCE.environmentVariables = new HashMap<>();

      Map<String, String> env = System.getenv();
      env.forEach((key, value) -> {
        // An indexOf of 0 means the name begins with the prefix; names that contain it only
        // further along are skipped.
        if (0 == key.indexOf(PREFIX)) {
          INSTANCE.environmentVariables.put(key.substring(PREFIX.length()), value);
        }
      });
    }
    return INSTANCE.environmentVariables;
  }

  public static String getEnvironmentVariable(String key) {
    return getEnvironmentVariables().get(key);
  }

  /**
   * An empty value counts as unset, so a variable exported as blank still yields defaultValue.
   */
  public static String getEnvironmentVariable(String key, String defaultValue) {
    String value = getEnvironmentVariable(key);
    if (value == null || value.isEmpty())
      value = defaultValue;

    return value;
  }

  /**
   * The message uses the full prefixed name so the operator sees exactly which variable to set.
   */
  protected static String getEnvironmentVariableValueOrComplain(String key) {
    String value = getEnvironmentVariable(key);
    if (null == value || 0 == value.length())
      throw new AgathaConfigurationException("Environment variable [" + PREFIX + key + "] is not set or empty");

    return value;
  }

  public static String getLoggingMode() {
    return getEnvironmentVariable("LOGGING_MODE", DEFAULT_LOGGING_MODE);
  }

  public static String getDefaultApiUsername() {
    return getEnvironmentVariable("API_USERNAME", DEFAULT_API_USERNAME);
  }

  public static String getDefaultApiPassword() {
    return getEnvironmentVariableValueOrComplain("API_PASSWORD");
  }

  public static String getIngestionHost() {
    return getEnvironmentVariable("INGESTION_HOST", DEFAULT_INGESTION_HOST);
  }

  /**
   * A non-numeric value makes Integer.parseInt throw NumberFormatException, and no default applies
   * then.
   */
  public static int getIngestionPort() {
    return Integer.parseInt(getEnvironmentVariable("INGESTION_PORT", DEFAULT_INGESTION_PORT));
  }

  /**
   * Boolean.parseBoolean yields true only for "true" in any letter case; any other text means
   * false.
   */
  public static boolean isSelfSignedCertsTrusted() {
    return Boolean.parseBoolean(getEnvironmentVariable("SELF_SIGNED_TRUSTED", "false"));
  }

  public static String getDefaultIngestionDevCert() {
    return getEnvironmentVariable("INGESTION_DEV_CERT", "xli-ingestion.pem");
  }

  public static boolean isSelfSignedCertsTrustedWhileCrawling() {
    return Boolean.parseBoolean(getEnvironmentVariable("SELF_SIGNED_TRUSTED_HTTP_CRAWLER", "false"));
  }

  public static int getCrawlMaxYearsBack() {
    return Integer.parseInt(getEnvironmentVariable("CRAWL_YEARS_BACK", DEFAULT_CRAWL_YEARS_BACK));
  }

  public static int getCrawlerSleepMs() {
    return Integer.parseInt(getEnvironmentVariable("CRAWLER_SLEEP_MS", DEFAULT_CRAWLER_SLEEP_MS));
  }

  public static int getCrawlerRetryDelayMin() {
    return  Integer.parseInt(getEnvironmentVariable("CRAWLER_RETRY_DELAY_MIN", DEFAULT_CRAWLER_RETRY_DELAY_MIN));
  }

  public static int getCrawlerMaxRetry() {
    return  Integer.parseInt(getEnvironmentVariable("CRAWLER_MAX_RETRY", DEFAULT_CRAWLER_MAX_RETRY));
  }

  public static String getTenantId() {
    return getEnvironmentVariable("TENANT_ID", DEFAULT_TENANT_ID);
  }

  public static String getNetworkId() {
    return getEnvironmentVariable("NETWORK_ID", DEFAULT_NETWORK_ID);
  }

  public static String getMessageQueueLocalFolder() {
    return getEnvironmentVariableValueOrComplain(MESSAGE_QUEUE_LOCAL_FOLDER);
  }

  public static int getCrawlerThreads() {
    String threads = getEnvironmentVariable("CRAWLER_THREADS", DEFAULT_CRAWLER_THREADS);
    if (threads.isEmpty()) {
      return  Integer.parseInt(DEFAULT_CRAWLER_THREADS);
    } else {
      return Integer.parseInt(threads);
    }
  }

}
