/*
 * Unchecked exception with only a message; AgathaConfigurationTest expects it when a required
 * variable is unset.
 */
package com.torrotro.agatha;

public class AgathaConfigurationException extends RuntimeException {

  public AgathaConfigurationException(String message) {
    super(message);
  }
}
