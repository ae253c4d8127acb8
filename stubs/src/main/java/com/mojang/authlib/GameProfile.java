// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile: only what this project uses (see README).
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {}
