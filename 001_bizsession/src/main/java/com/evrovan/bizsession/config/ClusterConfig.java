package com.evrovan.bizsession.config;

/**
 * Has no fields or methods; it holds no cluster settings.
 */
public class ClusterConfig {
}
