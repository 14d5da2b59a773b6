/*
 * Holds one map area: its polygon of MapPoints with x as longitude and y as latitude, names in
 * several languages, priority, category ids and a center. setPoints derives the center by
 * projecting vertices to zoom-22 pixels, taking the polygon centroid and converting it back; a
 * single point becomes the center directly. containsPoint tests a coordinate against the polygon,
 * getDisplayName picks a name by the shared displayMode, and the floor chosen in selectLabel
 * supplies label, detail and label type.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.CoordinateConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MapFeature {
   public long sequence;
   FloorMap floor;
   /**
    * The default of 2 makes getDisplayName return chineseT, which can be null.
    */
   public static int displayMode = 2;
   public List points = new ArrayList();
   public int priority;
   public Beacon beacon = null;
   public String name;
   public String chineseT = null;
   public String chineseS = null;
   public String english = null;
   public String japanese = null;
   public String titleExtra = null;
   public String subtitle = null;
   public String description = null;
   /**
    * Integer.MAX_VALUE marks that no id was assigned.
    */
   public int selfId = Integer.MAX_VALUE;
   public List categoryIds = new ArrayList();
   public double weight = 0.0D;
   boolean flagged = false;
   /**
    * Stays null until ZoneMapView finds a node inside this feature.
    */
   List matches = null;
   /**
    * centerX holds longitude and centerY latitude, both set by setPoints.
    */
   double centerX;
   double centerY;

   // Centroid of a closed polygon (shoelace formula); the last point repeats the first one.
   private ProjectedPoint computeCentroid(ProjectedPoint[] polygon) {
      double sumX = 0.0D;
      double sumY = 0.0D;
      double area = 0.0D;
      int index = 0;

      while(index < polygon.length - 1) {
         // cross is (x_i*y_next - x_next*y_i)/2; for the unit square (0,0),(1,0),(1,1),(0,1) the
         // terms are 0, 0.5, 0.5, 0, so area is 1, sumX is 1.5 and x = 1.5/3 = 0.5. A zero-area
         // polygon divides by zero here.
         double cross = -((polygon[index].y * polygon[index + 1].x - polygon[index].x * polygon[index + 1].y) / 2.0D);
         area += cross;
         sumX += (polygon[index].x + polygon[index + 1].x) * cross;
         sumY += (polygon[index].y + polygon[index + 1].y) * cross;
         ++index;
      }

      return new ProjectedPoint(this, sumX / (3.0D * area), sumY / (3.0D * area));
   }

   public String getLabel() {
      return this.floor != null?this.floor.dirName:null;
   }

   /**
    * Picks the floor whose dirName matches; with duplicates the last match wins, and with none
    * floor keeps its value.
    */
   void selectLabel(MapManager manager, String dirName) {
      Iterator iterator = manager.model.site.floors.iterator();

      while(iterator.hasNext()) {
         FloorMap floor = (FloorMap)iterator.next();
         if(floor.dirName.equals(dirName)) {
            this.floor = floor;
         }
      }

   }

   /**
    * Expects a non-empty list. With one point only the center changes and points keeps its earlier
    * list; otherwise points becomes newPoints.
    */
   public void setPoints(List newPoints) {
      if(newPoints.size() == 1) {
         this.centerY = ((MapPoint)newPoints.get(0)).y;
         this.centerX = ((MapPoint)newPoints.get(0)).x;
      } else {
         this.points = newPoints;
         ProjectedPoint origin = null;
         ProjectedPoint[] polygon = new ProjectedPoint[newPoints.size() + 1];
         int index = 0;

         // Project to pixels at zoom level 22, relative to the first point.
         Iterator iterator;
         for(iterator = newPoints.iterator(); iterator.hasNext(); ++index) {
            MapPoint point = (MapPoint)iterator.next();
            double pixelX = CoordinateConverter.longitudeToX(point.x, (byte)22);
            double pixelY = CoordinateConverter.latitudeToY(point.y, (byte)22);
            double[] pixel = new double[]{pixelX, pixelY};
            if(index == 0) {
               origin = new ProjectedPoint(this, pixelX, pixelY);
            }

            ProjectedPoint relative = new ProjectedPoint(this, pixel[0] - origin.x, pixel[1] - origin.y);
            if(index == 0) {
               // The first vertex, (0,0) after the shift, also fills the extra last slot to close
               // the polygon for computeCentroid.
               polygon[newPoints.size()] = relative;
            }

            polygon[index] = relative;
         }

         ProjectedPoint centroid = this.computeCentroid(polygon);
         // Adding the origin back undoes the shift before converting to longitude and latitude.
         double centerLongitude = CoordinateConverter.xToLongitude(centroid.x + origin.x, (byte)22);
         double centerLatitude = CoordinateConverter.yToLatitude(centroid.y + origin.y, (byte)22);
         this.centerY = centerLatitude;
         this.centerX = centerLongitude;
      }

   }

   // Ray casting point-in-polygon test.
   public boolean containsPoint(double px, double py) {
      // Fewer than three points enclose no area, so the result is false.
      if(this.points.size() < 3) {
         return false;
      } else {
         boolean inside = false;
         int previous = this.points.size() - 1;

         for(int current = 0; current < this.points.size(); previous = current++) {
            // An edge counts when its ends lie on opposite sides of y = py and it crosses that
            // line right of px; an odd count means inside. px is compared with x values and py
            // with y values.
            if((((MapPoint)this.points.get(current)).y > py) != ((MapPoint)this.points.get(previous)).y > py && px < (((MapPoint)this.points.get(previous)).x - ((MapPoint)this.points.get(current)).x) * (py - ((MapPoint)this.points.get(current)).y) / (((MapPoint)this.points.get(previous)).y - ((MapPoint)this.points.get(current)).y) + ((MapPoint)this.points.get(current)).x) {
               inside = !inside;
            }
         }

         return inside;
      }
   }

   /**
    * Needs floor to be set; this and getLabelType dereference it without a check.
    */
   public String getDetail() {
      return this.floor.kind;
   }

   public int getLabelType() {
      return this.floor.index;
   }

   public String getDisplayName() {
      String displayName;
      // 0 gives name with " - " removed, 1 english, 2 chineseT, 3 chineseS, 4 japanese, any other
      // value name.
      switch(displayMode) {
      case 0:
         displayName = this.name.replace(" - ", "");
         break;
      case 1:
         displayName = this.english;
         break;
      case 2:
         displayName = this.chineseT;
         break;
      case 3:
         displayName = this.chineseS;
         break;
      case 4:
         displayName = this.japanese;
         break;
      case 5:
      default:
         displayName = this.name;
      }

      return displayName;
   }

   public double getCenterX() {
      return this.centerX;
   }

   public double getCenterY() {
      return this.centerY;
   }
}
