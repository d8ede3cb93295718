package com.teltario.UpdateLauncher;

/**
 * Resource id holder for string entries, declaring no members.
 */
public final class R$string {
}
