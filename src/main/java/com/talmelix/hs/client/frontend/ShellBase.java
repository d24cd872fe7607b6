/*
 * An abstract base type with no members.
 */
package com.talmelix.hs.client.frontend;

public abstract class ShellBase {
}
