/*
 * Stand-in for the e-wallet library's constants that the gateway uses.
 */
package com.jalrolix.ewallet.utils.config;

public class Constants {

    public enum ACTION_NODE {
        PROCESS
    }
}
