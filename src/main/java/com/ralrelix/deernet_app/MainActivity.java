package com.ralrelix.deernet_app;

import A0.d_2;

/**
 * Declares no members of its own; all behavior is inherited.
 */
public final class MainActivity extends d_2 {}
