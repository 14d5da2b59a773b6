/*
 * Supplies the Authorization request header for the engine's HTTP calls, returning the token it
 * was built with unchanged and offering no parsed header elements.
 */
package com.fenrovia.engine;

import org.apache.http.Header;
import org.apache.http.HeaderElement;

class AuthorizationHeader implements Header{
    final BuildingClient owner;
    final String value;
    AuthorizationHeader(BuildingClient owner, String token){
        this.owner = owner;
        value = token;
    }

    @Override
    public String getName() {
        return "Authorization";
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public HeaderElement[] getElements() {
        return new HeaderElement[0];
    }
}
