/*
 * Plain data for one building as read from the server's building list, plus its downloaded map
 * zip.
 */
package com.fenrovia.floormap;

import java.io.File;

public class Building {
     public String name;
     public String id;
     public String desc;
     public int upFloor = 0;
     public int downFloor = 0;
     public boolean pub = false;

     public File mapZipFile = null;
     public String mapZipUrl = null;
}
