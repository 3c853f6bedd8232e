package com.dalravik.djlovestoryviraltiktok;

import java.io.Serializable;

/**
 * One track of a playlist: its title, description, location (a URI or a path) and MIME type.
 */
public class AudioItem implements Serializable {
    /**
     * Fixed so serialized items stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public String title;
    public String description;
    public String location;
    public String type;

    public AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }
}
