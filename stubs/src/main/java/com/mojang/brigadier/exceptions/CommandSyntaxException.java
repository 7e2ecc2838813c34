package com.mojang.brigadier.exceptions;

/** Stand-in of Brigadier, not the library: only what the mod and the host call. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
