package com.teltario.UpdateLauncher;

/**
 * Resource id holder for drawable entries, declaring no members.
 */
public final class R$drawable {
}
