package com.teltario.UpdateLauncher;

/**
 * Resource id holder for style entries, declaring no members.
 */
public final class R$style {
}
