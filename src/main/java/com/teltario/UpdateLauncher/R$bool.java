package com.teltario.UpdateLauncher;

/**
 * Resource id holder for bool entries, declaring no members.
 */
public final class R$bool {
}
