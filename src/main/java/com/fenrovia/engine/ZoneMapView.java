/*
 * Map view that derives zone polygons from the loaded features and links nodes to them. After
 * loadMap or setMapFile runs the parent's loading, buildFeatures replaces zones with a new list
 * holding a MapFeature for each feature marked navi or titled "#ZONE", copying names, priority,
 * weight and ids and computing its center. attachNodesToZones then gives each zone the
 * labelMatches nodes inside its polygon.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.geo.model.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ZoneMapView extends MapView{
	static char[] emptyCharsA = new char[]{};
	static char[] emptyCharsB = new char[]{};
	List labelMatches;
	public List zones;
    void buildFeatures(){
    	zones = new ArrayList();
    	// With no features, zones stays empty and no nodes are attached.
    	if(features.size()==0){
    		return;
    	}
    	for(Feature m:(List<Feature>) features){
    		if(m.navi||m.title.equals("#ZONE")){
    			MapFeature f = new MapFeature();
    			f.name = m.getTitle();
    			List<GeoPoint> l = (List<GeoPoint>) m.getPoints();
    			for(GeoPoint g:l){
    				// MapPoint takes longitude first, so x holds longitude and y latitude, as
    				// setPoints expects.
    				MapPoint mp = new MapPoint(g.longitude,g.latitude);
    				f.points.add(mp);
    			}
    			// Passing the feature's own list makes setPoints compute the center; a one-point
    			// zone gets only a center.
    			f.setPoints(f.points);
    			f.weight = m.errorDistance;
    			f.priority = m.priority;
    			if(m.url!=null){
    				f.description = m.url;
    			}
    			if(m.chineseT!=null){
    				f.chineseT = m.chineseT;
    			}
    			if(m.chineseS!=null){
    				f.chineseS = m.chineseS;
    			}
    			if(m.english!=null){
    				f.english = m.english;
    			}
    			if(m.japanese!=null){
    				f.japanese = m.japanese;
    			}
    			if(m.type!=null){
    				f.titleExtra = m.type;
    			}
    			if(m.subtype!=null){
    				f.subtitle = m.subtype;
    			}
    			// Integer.MAX_VALUE is the unset marker in both classes, so only assigned ids are
    			// copied.
    			if(m.selfId!=Integer.MAX_VALUE){
    				f.selfId = m.selfId;
    			}
    			if(!m.gotoIds.isEmpty()){
    				for(Integer c:(List<Integer>) m.gotoIds){
    					f.categoryIds.add(c);
    				}
    			}
    			zones.add(f);
    		}
    	}
    	attachNodesToZones();
    }
    protected ZoneMapView(){
    	super(null,null);
    	
    }
   
    // Attaches every node lying inside a zone to that zone.
    void attachNodesToZones(){
    	for (MapFeature f: (List<MapFeature>) zones) {
    		for (RawNode n: (List<RawNode>) labelMatches) {
    			if (f.containsPoint(n.getLatitude(), n.getLongitude())) {
    				// matches is created on the first hit, so zones without nodes keep null; a
    				// node inside overlapping zones joins each one.
    				if (f.matches == null) {
    					f.matches = new ArrayList();
    				}
    				f.matches.add(n);
    			}
    		}
    	}
    }
    @Override
    public void loadMap(File source,File theme) {
    	super.loadMap(source,theme);
    	buildFeatures();
    }
    @Override
    public void zoomToBoundary(){
    	super.zoomToBoundary();
    }
    @Override
    public void setAnimationMoveMapTo(GeoPoint point) {
    	super.setAnimationMoveMapTo(point);  
    }
    @Override
    public void setAnimationToZoom(byte zoom) {
    	super.setAnimationToZoom(zoom); 
    }
    @Override
    public void setMapFile(File file) {
    	super.setMapFile(file);
    	this.buildFeatures();
    }
   
}
