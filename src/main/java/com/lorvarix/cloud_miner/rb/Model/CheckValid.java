package com.lorvarix.cloud_miner.rb.Model;

/** An announcement, a child of announcement. */
public class CheckValid {

    /**
     * Either field stays null when its child is missing.
     */
    String title, description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
