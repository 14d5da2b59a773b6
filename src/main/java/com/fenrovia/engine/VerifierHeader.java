package com.fenrovia.engine;

import a.a.b.e_2;
import a.a.b.f_2;

class VerifierHeader implements e_2{
    final BuildingClient owner;
    final String value;
    VerifierHeader(BuildingClient o, String token){
        owner = o;
        value = token;
    }

    @Override
    public String a() {
        return "Verifier";
    }

    @Override
    public String b() {
        return value;
    }

    @Override
    public f_2[] c() {
        return new f_2[0];
    }
}
