package com.dorrivan.aghani7;

/** How the player is driven; this app streams. */
public enum PlayerType {
    STREAM
}
