// Stand-in for the host's Jira API.
package com.atlassian.jira.avatar;

import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;

import java.io.IOException;
import java.io.InputStream;

public interface AvatarManager {
    /** Stores the image (and closes the stream); the selection is a crop, null for the whole image. */
    Avatar create(String filename, String contentType, IconType type, IconOwningObjectId owner, InputStream image,
            Selection selection) throws IOException;

    /** A part of an image. */
    interface Selection {
    }
}
