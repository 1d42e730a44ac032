/*
 * Declares an empty public final class with no members.
 */
package com.veldano.nexus.input;

public final class AndroidPakCrypto$$ExternalSyntheticBackport0 {}
