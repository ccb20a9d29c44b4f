// Stand-in for the host's PropertySet API.
package com.opensymphony.module.propertyset;

import java.util.Collection;

public interface PropertySet {
    void setString(String key, String value);

    String getString(String key);

    Collection<String> getKeys();

    void remove(String key);
}
