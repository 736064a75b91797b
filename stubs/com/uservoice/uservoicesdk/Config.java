package com.uservoice.uservoicesdk;

/**
 * Stand-in (stubs/) for the UserVoice SDK's Config, which the registry doesn't serve: the
 * address of the feedback site that UserVoice opens.
 */
public class Config {

    final String site;

    public Config(String site) {
        this.site = site;
    }
}
