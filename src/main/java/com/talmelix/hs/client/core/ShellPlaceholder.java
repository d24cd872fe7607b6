package com.talmelix.hs.client.core;

/**
 * Empty placeholder class.
 */
public abstract class ShellPlaceholder {

}
