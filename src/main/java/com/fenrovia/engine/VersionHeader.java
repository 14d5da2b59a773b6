/*
 * Supplies the Version request header, whose value puts "android;" before the stored version, so
 * version 3.2 is sent as android;3.2; it offers no parsed elements.
 */
package com.fenrovia.engine;

import org.apache.http.Header;
import org.apache.http.HeaderElement;

class VersionHeader implements Header{
    final BuildingClient owner;
    final String value;
    VersionHeader(BuildingClient owner, String version){
        this.owner = owner;
        value = version;
    }


    @Override
    public String getName() {
        return "Version";
    }

    @Override
    public String getValue() {
        return "android;" + value;
    }

    @Override
    public HeaderElement[] getElements() {
        return new HeaderElement[0];
    }
}
