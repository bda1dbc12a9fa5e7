/*
 * Checks AgathaConfiguration in the test environment: the tenant id reads testTenant, the crawler
 * sleep reads 500, and an unset API password raises an exception whose message names
 * XLINSIGHT_API_PASSWORD.
 */
package com.torrotro.agatha;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgathaConfigurationTest {

  @Test
  void readsPrefixedVariablesFallsBackToDefaultsAndComplainsWhenRequiredIsUnset() {
    assertEquals("testTenant", AgathaConfiguration.getTenantId());
    assertEquals(500, AgathaConfiguration.getCrawlerSleepMs());
    AgathaConfigurationException e = assertThrows(AgathaConfigurationException.class, AgathaConfiguration::getDefaultApiPassword);
    assertEquals("Environment variable [XLINSIGHT_API_PASSWORD] is not set or empty", e.getMessage());
  }
}
