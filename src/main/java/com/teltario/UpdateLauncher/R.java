package com.teltario.UpdateLauncher;

public final class R {
}
