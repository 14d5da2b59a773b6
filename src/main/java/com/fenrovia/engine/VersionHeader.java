package com.fenrovia.engine;

import a.a.b.e_2;
import a.a.b.f_2;

class VersionHeader implements e_2{
    final BuildingClient owner;
    final String value;
    VersionHeader(BuildingClient o, String token){
        owner = o;
        value = token;
    }


    @Override
    public String a() {
        return "Version";
    }

    @Override
    public String b() {
        return "android;" + value;
    }

    @Override
    public f_2[] c() {
        return new f_2[0];
    }
}
