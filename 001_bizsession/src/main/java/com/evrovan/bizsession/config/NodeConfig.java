package com.evrovan.bizsession.config;

/**
 * Has no fields or methods; it holds no node settings.
 */
public class NodeConfig {
}
