/*
 * Supplies the Verifier request header, returning the string it was built with unchanged as its
 * value and offering no parsed header elements.
 */
package com.fenrovia.engine;

import org.apache.http.Header;
import org.apache.http.HeaderElement;

class VerifierHeader implements Header{
    final BuildingClient owner;
    final String value;
    VerifierHeader(BuildingClient owner, String verifier){
        this.owner = owner;
        value = verifier;
    }

    @Override
    public String getName() {
        return "Verifier";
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
