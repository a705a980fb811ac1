/*
 * Declares an empty configuration class with no fields or behaviour.
 */
package com.evrovan.bizsession.config;

public class ServerConfig {
}
