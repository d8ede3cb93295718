package com.teltario.UpdateLauncher;

/**
 * Resource id holder for attr entries, declaring no members.
 */
public final class R$attr {
}
