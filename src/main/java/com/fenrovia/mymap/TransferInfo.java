package com.fenrovia.mymap;

import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.MapPoint;

/** one transfer step of a route*/
class TransferInfo
{
    final SlidingTransferManager manager;
    
    double latitude;
    double longitude;
    int iconRes;
    int direction;
    String label;
    int order;
    String name;
    MapFeature node;
    
    /**
     * point.location must be non-null; order is taken from its selfId and name from its label.
     */
    TransferInfo(SlidingTransferManager manager, MapPoint point, int iconRes, int direction, String label)
    {
        this.manager = manager;
        
        this.longitude = point.x;
        this.latitude = point.y;
        this.iconRes = iconRes;
        this.direction = direction;
        this.label = label;
        this.order = point.location.selfId;
        this.name = point.location.getLabel();
        this.node = point.location;
    }
}
