/*
 * Loads one floor's data from a directory named dirName under the store's file and keeps it in
 * public lists for other engine classes. The constructor calls load. load reads aplist.xml and
 * btaplist.xml into sorted access-point lists and builds filter rules from them. It then reads
 * index.xml, or falls back to map.xml, to find the map files, fingerprint file name and map
 * parameters. After that, loadFromFiles parses path.xml, region.xml and boundary.xml through
 * parseOsm, each with its own mode. Later, loadAll hands each fingerprint file to a ReaderTask on
 * its own thread. The started and done counters tell isComplete when all of those tasks have
 * finished. Fingerprint parsing looks access points up by binary search, so the access-point lists
 * must already be read and sorted.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.util.Xml;

import com.fenrovia.engine.geo.model.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Raw Comparable whose ordering comes from compareWith, so floors sort by index.
 */
public class FloorMap implements Comparable {
	boolean busy = false;

	/**
	 * Counters for the fingerprint reader threads. loadAll raises startedCount once per matching
	 * file, and markDone raises doneCount. Both start at zero, so isComplete is true before
	 * anything has been started.
	 */
	private int startedCount = 0;
	private int doneCount = 0;

	private File dirFile = null;
	/**
	 * Set from an index.xml read element of type fingerprintlist, or to "rss.xml" when only
	 * map.xml exists. While it is null, loadAll starts nothing and returns false.
	 */
	private String fingerprintFile = null;
	private String unusedLabel = null;
	/**
	 * Filter rules built in load, one per entry of wifiAps or btAps, each added with the value 1.
	 */
	public ScanFilter wifiIndex = null;
	public RuleFilter btIndex = null;
	/**
	 * BssidKey entries kept sorted by their natural ordering, because parseWifiSites
	 * binary-searches this list.
	 */
	public List wifiAps = new ArrayList();
	/**
	 * Kept sorted with BeaconKeyComparator, because parseWifiSites binary-searches it with that
	 * same comparator.
	 */
	public List<Beacon> btAps = new ArrayList<Beacon>();

	/**
	 * One entry per way element of the fingerprint files; each entry is the list of
	 * PositionMatcher sites that parseWifiSites returns. loadAll replaces it before starting
	 * readers.
	 */
	public List rssiTracks = new ArrayList();

	public List pendingList = new ArrayList();

	/**
	 * Created only when parseOsm runs in boundary mode; it then holds one MapSegment per pair of
	 * consecutive resolved points.
	 */
	public List wayPairs = null;
	public int index;
	public int mapLevel;
	public double centerLon;
	public double centerLat;
	public float rotation;
	public String dirName;
	public String kind;
	/**
	 * Distinct region type strings, kept in ascending order by insertion at the binarySearch
	 * position.
	 */
	List layerTypes = new ArrayList();
	List ways = new ArrayList();
	List zones = new ArrayList();
	/**
	 * Subsets of ways, sorted by their type tag while regions are parsed; the same feature also
	 * stays in ways.
	 */
	List<MapFeature> buildings = new ArrayList<MapFeature>();
	List<MapFeature> facilities = new ArrayList<MapFeature>();
	List<MapFeature> stores = new ArrayList<MapFeature>();
	List<MapFeature> transfers = new ArrayList<MapFeature>();
	List<MapFeature> gateways = new ArrayList<MapFeature>();
	TreeSet typeIndexA = null;
	TreeSet typeIndexB = null;
	TreeSet typeIndexC = null;
	List nodeCache = new ArrayList();
	/**
	 * RawNode graph read from path.xml. parseNodeRefs links consecutive nodes of a way as
	 * neighbours in both directions.
	 */
	List nodes = new ArrayList();
	/**
	 * One GeoPoint list per way in path.xml, in reference order.
	 */
	public List pathLists = new ArrayList();
	
	/**
	 * Defaults to 1.0. It is overwritten by a map_scale parameter in index.xml or by a scale way
	 * in region.xml, whichever is parsed last; load reads index.xml before the region file.
	 */
	public double scale = 1.0;
	
	/**
	 * Set by a map_orientation parameter, or by the bearing of a scale way that has a nonzero
	 * length.
	 */
	public float orientation = 0.0f;

	public File vectorMapFile = null;
	public File jpgMapFile = null;
	private boolean loaded = false;
	
	String name;
	private IndoorMap store;
	
	/**
	 * The store is assigned before load is called because load resolves the floor directory
	 * through getStore(). Any exception from load is only logged, so the floor still exists and
	 * keeps whatever was filled in before the failure.
	 */
	FloorMap(IndoorMap store, String name, String dirName, String kind, int index) {
		this.name = name;
		this.dirName = dirName;
		this.kind = kind;
		this.index = index;
		this.store = store;
		try {
			load();
		} catch (Exception e) {
			android.util.Log.e("xml", "map database:" + this.dirName + " read error");
			e.printStackTrace();
		}		
	}
	
	/**
	 * Linear scan that returns the first node with a matching index, or null when none matches or
	 * nodes is null.
	 */
	private RawNode findNodeById(int id) {
		RawNode item, node = null;
		
		if(nodes!=null) {
			for(Iterator i=nodes.iterator(); i.hasNext();) {
				item = (RawNode)i.next();
				if(item.index==id) {
					node = item;
					break;
				}
			}
		}
		return node;
	}	
	
	/**
	 * Removes the last extension from the file name while keeping any parent path. For example,
	 * "a/b.c.xml" becomes "a/b.c" and "rss.xml" becomes "rss". Names with no dot, or whose only
	 * dot is the first character, such as ".cfg", are returned unchanged, as are paths that name
	 * an existing directory.
	 */
	static String stripExtension(String filename) {
		File f = new File(filename);
		if (f.isDirectory()) return filename;
		String name = f.getName();
		int idx = name.lastIndexOf('.');
		if (idx <= 0) return filename;
		return new File(f.getParent(), name.substring(0, idx)).getPath();
	}	
	
	/**
	 * Scratch list of the points from the file currently being parsed, shared by parseOsm and
	 * findPointById. Each parseOsm call starts a new list, so ways can only reference points from
	 * the same file.
	 */
	private List tempPoints = null;
	
	// pointType: 0 point ways, 1 regions, 2 paths, 3 boundary
	private List parseOsm(XmlPullParser parser, int pointType) throws IOException, XmlPullParserException {
		List list = null;
		
		tempPoints = new ArrayList();		
		if(pointType == 3) {
			wayPairs = new ArrayList();			
		}
		
		parser.require(XmlPullParser.START_TAG, "", "osm");
		while (parser.next() != XmlPullParser.END_TAG) {
			
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
			
			String name = parser.getName();
			if (name.equals("node")) {
				// Point-type modes keep the node as a BeaconInfo for later references, while path
				// mode stores a RawNode in the floor graph.
				if(pointType==0||pointType==1||pointType==3) {
					tempPoints.add(parsePointNode(parser));										
				}
				if(pointType==2) {
					nodes.add(parseMapNode(parser));
				}
			} else if (name.equals("way")) {
				if(pointType==0) {
					BeaconInfo o = parsePointWay(parser);
					if(o!=null) tempPoints.add(o);
				} else if(pointType==1) {
					MapFeature region = parseWay(parser);
					if(region!=null) {
						// A feature named "#ZONE" goes only to zones and is neither added to ways
						// nor categorized.
						if(region.name.equals("#ZONE")) {
							zones.add(region);
						} else {
							if(region.titleExtra!=null) {
								String s = region.titleExtra;
								// Sorted insert without duplicates. For example, with
								// ["building","store"], "facility" is not found, binarySearch
								// returns -2, and it is inserted at index 1. A string already
								// present returns an index of 0 or more and is skipped.
								int index = Collections.binarySearch(layerTypes, s);
								if(index<0) layerTypes.add(-index-1, s);
								if(region.titleExtra.equals("facility")) facilities.add(region);
								if(region.titleExtra.equals("building")) buildings.add(region);
								if(region.titleExtra.equals("store")) stores.add(region);
								if(region.titleExtra.equals("transfer")) transfers.add(region);
								if(region.titleExtra.equals("gateway")) gateways.add(region);
							}
							ways.add(region);									
						}
					}
				} else if(pointType == 2) {
					parseNodeRefs(parser);					
				} else if(pointType == 3) {
					parseWayRefs(parser);
				}
			} else {
				skipElement(parser);
			}
		}
		
		list = tempPoints;	
		return list;
	}
	
	/**
	 * Attributes that are missing stay 0. All child elements are skipped, so the parser ends on
	 * the node's end tag.
	 */
	private RawNode parseMapNode(XmlPullParser parser)
			throws IOException, XmlPullParserException {				
		
		RawNode node = null;
		int id = 0;
		double lon = 0.0, lat = 0.0;
	    int index;
	    
	    index = 0;
	    while (index < parser.getAttributeCount()) {
	        if (parser.getAttributeName(index).equals("id")) {
	        	id = Integer.parseInt(parser.getAttributeValue(index));	            
	        } else if (parser.getAttributeName(index).equals("lon")) {
	        	lon = Double.parseDouble(parser.getAttributeValue(index));        	
	        } else if (parser.getAttributeName(index).equals("lat")) {
	        	lat = Double.parseDouble(parser.getAttributeValue(index));
	        }
	    	index++;
	    }	    
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }else{             	        	
	        	skipElement(parser);
	        }							
		}
		node = new RawNode(id, lon, lat);
		return node;
	}
	
	/**
	 * Linear scan over tempPoints that returns the first point with the given id, or null when
	 * nothing matches or there is no scratch list.
	 */
	private BeaconInfo findPointById(int id) {
		BeaconInfo ref, found = null;
		
		if(tempPoints!=null) {
			for(Iterator i=tempPoints.iterator();i.hasNext();) {
				ref = (BeaconInfo)i.next();
				if(ref.id==id) {
					found = ref;
					break;
				}
			}
		}
		return found;
	}
	
	/**
	 * Tag children are read by position: attribute 0 is taken as the key and attribute 1 as the
	 * value, whatever their names. The nextTag after each tag assumes the tag has no children and
	 * moves to its end tag. Unknown keys are ignored.
	 */
	private BeaconInfo parsePointNode(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		BeaconInfo o = null;
			    
	    int id = 0;
	    double lon = 0.0, lat = 0.0;
	    String type = "";
	    String address = "";
	    int index;
	    double height = 0.0;
	    
	    index = 0;
	    while (index < parser.getAttributeCount()) {
	        if (parser.getAttributeName(index).equals("id")) {
	        	id = Integer.parseInt(parser.getAttributeValue(index));	            
	        } else if (parser.getAttributeName(index).equals("lon")) {
	        	lon = Double.parseDouble(parser.getAttributeValue(index));        	
	        } else if (parser.getAttributeName(index).equals("lat")) {
	        	lat = Double.parseDouble(parser.getAttributeValue(index));
	        }
	    	index++;
	    }	    
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }else{
	        	String name = parser.getName();
				if (name.equals("tag")) {								
					if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {						
						type = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("mac_address")) {						
						address = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("height")) {						
						height = Double.parseDouble(parser.getAttributeValue(1));
					}				
					parser.nextTag();						
				}else{
					skipElement(parser);
				}
	        }							
		}
		o = new BeaconInfo(id, type, lon, lat, address, 0.0, height);
		return o;
	}
	
	/**
	 * Chains the resolved points of a way into segments. The first resolved ref becomes point1,
	 * and each later resolved ref adds a segment from point1 and then becomes point1. Unresolved
	 * refs are skipped without breaking the chain: refs 5, 7, 9 with 7 unknown give one segment
	 * from 5 to 9. If the first ref is unknown, point1 stays null and the next ref is tried as the
	 * start.
	 */
	private void parseWayRefs(XmlPullParser parser) throws IOException, XmlPullParserException {
		int index;
		int ref;
		BeaconInfo point1 = null, point2 = null;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }else{
	        	String name = parser.getName();
				if (name.equals("nd")) {
					index = 0;
					while(index < parser.getAttributeCount()) {
						if(parser.getAttributeName(index).equals("ref")) {
		            		if(point1==null) {
		            			ref = Integer.parseInt(parser.getAttributeValue(index));
		            			point1 = findPointById(ref);
		            		} else {
		            			ref = Integer.parseInt(parser.getAttributeValue(index));
		            			point2 = findPointById(ref);
		            			if(point2 != null) {
		            				wayPairs.add(new MapSegment(point1.latitude, point1.longitude, point2.latitude, point2.longitude));
		            				point1 = point2;
		            			}	            			
		            		}
		            		
		            	}		            	
		            	index++;
					}
					parser.nextTag();						
				}else{
					skipElement(parser);
				}
	        }							
		}
	}
	
	/**
	 * Unlike parseWayRefs, an unresolved ref breaks the chain, because previous becomes null. Refs
	 * 1, 2, X, 3 link only 1 and 2, and 3 starts a new run. A pair that appears in two ways is
	 * added to each neighbour list twice. The list is added to pathLists even when it is empty.
	 */
	private void parseNodeRefs(XmlPullParser parser) throws IOException, XmlPullParserException {
		int index;
		int ref;
		List points = new ArrayList();
		RawNode previous = null, current = null;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }else{
	        	String name = parser.getName();
				if (name.equals("nd")) {
					index = 0;
					while(index < parser.getAttributeCount()) {
						if(parser.getAttributeName(index).equals("ref")) {		            		
		            		ref = Integer.parseInt(parser.getAttributeValue(index));
		            		current = findNodeById(ref);
		            		if(current != null) points.add(new GeoPoint(current.getLongitude(), current.getLatitude()));		            		
		            		if(previous != null && current != null) {
		            			previous.neighbors.add(current);
		            			current.neighbors.add(previous);
		            		}
		            		previous = current;
		            	}		            	
		            	index++;
					} 			
					parser.nextTag();						
				}else{     											
					skipElement(parser);
				}
	        }							
		}
		pathLists.add(points);
	}
	
	/**
	 * Name tags depend on order. label and label1 replace the name, while label2 and label3 append
	 * to it, so label1 "A" followed by label2 "B" gives "AB", but label2 written before label1 is
	 * overwritten. level must fit in a byte. In goto, whitespace is removed and the value is split
	 * on commas, so "3, 5" gives 3 and 5. A non-numeric item throws NumberFormatException, which
	 * the read methods do not catch, so it reaches the constructor. Unresolved nd refs are dropped
	 * from the outline.
	 */
	private MapFeature parseWay(XmlPullParser parser)	throws IOException, XmlPullParserException {
		
		MapFeature way = new MapFeature();
		List coords = new ArrayList();
	    int index;
	    
	    way.floor = this;
	    way.name = "";
	    
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }else{
	        	String name = parser.getName();
				if (name.equals("tag")) {												
					if (parser.getAttributeValue(0).equalsIgnoreCase("label")) {						
						way.name = parser.getAttributeValue(1);

					} else if(parser.getAttributeValue(0).equalsIgnoreCase("level")) {				
						way.priority = Byte.parseByte(parser.getAttributeValue(1));
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("errordistance")) {				
						way.weight = Double.parseDouble(parser.getAttributeValue(1));
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("trilateration")) {
						way.flagged = Boolean.parseBoolean(parser.getAttributeValue(1));
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("url")) {
						way.description = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("chinese_t")) {
						way.chineseT = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("chinese_s")) {
						way.chineseS = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("english")) {
						way.english = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("japanese")) {
						way.japanese = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("type")) {
						way.titleExtra = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("subtype")) {
						way.subtitle = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("label1")) {
						way.name = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("label2")) {
						way.name += parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("label3")) {
						way.name += parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("self")) {
						way.selfId = Integer.parseInt(parser.getAttributeValue(1));
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("goto")) {
						String gotoRegions = parser.getAttributeValue(1);
						gotoRegions = gotoRegions.replaceAll("\\s", "");
						String items[] = gotoRegions.split(",");
						for(String s : items) {
							way.categoryIds.add(Integer.parseInt(s));
						}
					}									
					parser.nextTag();						
				}else if(name.equals("nd")) {					
					index = 0;
					int i;
					BeaconInfo p;
					while(index < parser.getAttributeCount()) {
		            	if(parser.getAttributeName(index).equals("ref")) {
		            		i = Integer.parseInt(parser.getAttributeValue(index));
		            		p=findPointById(i);
		            		if(p != null) coords.add(new MapPoint(p.latitude, p.longitude));
		            	}		            	
		            	index++;
					}
					parser.nextTag();	    			
				}else{					
					skipElement(parser);
				}
	        }							
		}
		way.setPoints(coords);
		return way;
	}
	
	/**
	 * Only the first two nd refs count, as the start and end points; later ones are ignored. The
	 * result sits at the start point, with its azimuth set to the bearing from start to end, or 0
	 * if there is no end. A "scale" way with both points returns null. If its length is nonzero it
	 * also sets the floor scale to distance / length, so 20 m between the points with length 10
	 * gives a scale of 2.0, and orientation becomes the bearing.
	 */
	private BeaconInfo parsePointWay(XmlPullParser parser)
			throws IOException, XmlPullParserException {	
		BeaconInfo o = null;
		
		String name;
		int index;
		String type = "";
	    String address = "";
	    double lat = 0.0, lon = 0.0,azimuth = 0.0;
	    double height = 0.0;
	    double length = 0.0;
	    int nodeIndex = 0;
	    BeaconInfo startPoint = null, endPoint = null;
	    boolean add = true;
	    
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }else{
	        	name = parser.getName();
				if (name.equals("tag")) {
					if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {						
						type = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("mac_address")) {						
						address = parser.getAttributeValue(1);
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("height")) {						
						height = Double.parseDouble(parser.getAttributeValue(1));
					} else if(parser.getAttributeValue(0).equalsIgnoreCase("length")) {
						length = Double.parseDouble(parser.getAttributeValue(1));
					}				
					parser.nextTag();						
				}else if(name.equals("nd")){
					index = 0;	            	
	            	while(index<parser.getAttributeCount()) {
	            		if(parser.getAttributeName(index).equals("ref")) {
	            			if(nodeIndex==0) {
	            				startPoint=findPointById(Integer.parseInt(parser.getAttributeValue(index)));
	            			}
	            			if(nodeIndex==1) {
	            				endPoint=findPointById(Integer.parseInt(parser.getAttributeValue(index)));
	            			}
	            		}
	            		index++;
	            	}
	            	nodeIndex++;
	            	parser.nextTag();
				}else{					
					skipElement(parser);
				}
	        }							
		}
		
		if(startPoint != null) {
			lat = startPoint.latitude;
			lon = startPoint.longitude;
			if(endPoint != null) {
				azimuth = PositioningEngine.bearing(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude);
				if(type.equalsIgnoreCase("scale")) {
					add = false;	
					if(length != 0) {
						scale = PositioningEngine.distanceMeters(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude) / length;
						orientation = (float) azimuth;
					}				
				}
			}
		}
		
		if(add) o = new BeaconInfo(0, type, lat, lon, address, azimuth, height);
		return o;
	}
	
	/**
	 * Must be called on a start tag. Counting depth, it returns positioned on the matching end
	 * tag, so the caller's next() moves on to the following sibling.
	 */
	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	/**
	 * Orders floors by index.
	 */
	public int compareWith(FloorMap other) {
		// Uses comparisons rather than subtracting the two indices, so extreme index values cannot
		// overflow.
		return index < other.index ? -1 : (index == other.index ? 0 : 1);
	}
	
	/**
	 * Reads the nodes of one fingerprint way element into PositionMatcher sites. The MAGC, MAGD
	 * and MAGB attributes are copied into the latitude, longitude and hasFix fields of the matcher
	 * built from lon and lat. A WIFI node sets sampleCount to 0 and a BTLE node sets it to 1.
	 * Other types leave sampleCount unset and add no measurements unless it already holds 0 or 1.
	 */
	List parseWifiSites(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		List sites = new ArrayList();
		
		while (parser.next() != XmlPullParser.END_TAG) {
            
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            int index;			
			long bssid;
			String ssid;
			double avgPow;
            String name = parser.getName();
			
			if(name.equals("node")) {
				double lon = 0.0, lat = 0.0;
				String type = "";
				double magc = 0.0, magd = 0.0;
				boolean magb = false;
				
				index = 0;
				while(index<parser.getAttributeCount()) {	            	
	            	if(parser.getAttributeName(index).equals("type")) {
	            		type = parser.getAttributeValue(index);
	            	} else if(parser.getAttributeName(index).equals("lon")) {
	            		lon=Double.parseDouble(parser.getAttributeValue(index));
	            	} else if(parser.getAttributeName(index).equals("lat")) {
	            		lat=Double.parseDouble(parser.getAttributeValue(index));
	            	} else if(parser.getAttributeName(index).equals("MAGC")) {
	            		magc=Double.parseDouble(parser.getAttributeValue(index));
	            	} else if(parser.getAttributeName(index).equals("MAGD")) {
	            		magd=Double.parseDouble(parser.getAttributeValue(index));
	            	} else if(parser.getAttributeName(index).equals("MAGB")) {
	            		if(parser.getAttributeValue(index).equals("true")) {
	            			magb = true;
	            		}
	            	}
	            	index++;
				}		    	    
		    	
		    	PositionMatcher tag = new PositionMatcher(lon, lat);
		    	
		    	tag.latitude = magc;
		    	tag.longitude = magd;
		    	tag.hasFix = magb;
		    	
				if(type.equals("WIFI")) {
					tag.sampleCount = 0;
				}
				else if(type.equals("BTLE")) {
					tag.sampleCount = 1;
				}
				sites.add(tag);
				
				int pos;
				
				List wifi = new ArrayList(), bt = new ArrayList();
				
				while (parser.next() != XmlPullParser.END_TAG) {					
		            if (parser.getEventType() != XmlPullParser.START_TAG) {
		                continue;
		            }						
					name = parser.getName();
					if(name.equals("ap")) {	
						bssid = 0;
						ssid = null;
						avgPow = 0.0;
				    	for(index=0;index<parser.getAttributeCount();index++) {	            	
			            	if(parser.getAttributeName(index).equals("id")) {
			            		bssid=Long.parseLong(parser.getAttributeValue(index));
			            	}else if(parser.getAttributeName(index).equals("ssid")) {
			            		ssid=parser.getAttributeValue(index);
			            	}else if(parser.getAttributeName(index).equals("avgPow")) {
			            		avgPow=Double.parseDouble(parser.getAttributeValue(index));
			            	}
						}		    	
						// An ap needs both a nonzero id and an ssid. It is kept only when it is
						// found in the floor's access-point list, and the stored list entry is
						// used in place of the probe.
						if(bssid != 0 && ssid != null) {		
							if(tag.sampleCount==0) {
								BssidKey model = new BssidKey(bssid, ssid);
								// The binary search only works because readWifiAps sorted wifiAps
								// by the same natural ordering.
								pos=Collections.binarySearch(wifiAps, model);
								if(pos>=0) {
									model = (BssidKey) wifiAps.get(pos);
									wifi.add(new ScoredAccessPoint(this, model, avgPow));
								}	
							} else if(tag.sampleCount==1) {
								Beacon m = new Beacon();
								m.beaconKey = bssid;
								m.zone = this;
								m.tag = ssid;
								m.serial = ssid;
								pos= Collections.binarySearch(btAps, m, new BeaconKeyComparator());
								if(pos>=0) {
									m = (Beacon)btAps.get(pos);
									bt.add(new ScoredEntry(this, m, avgPow));
								}	
							}
							
						}
					}else{
						// skipElement has already consumed this child's end tag, so continue skips
						// the nextTag below.
						skipElement(parser);
						continue;
					}
					// Moves on to the ap's END_TAG.
					parser.nextTag();
				}
				
				// Sorting by the scored entries' own ordering, then unpacking, keeps the key and
				// RSSI lists parallel: position i in both lists refers to the same access point.
				if(tag.sampleCount==0) {
					Collections.sort(wifi);					
					Iterator i = wifi.iterator();
					ScoredAccessPoint entry;
					while(i.hasNext()) {
						entry = (ScoredAccessPoint)i.next();
						tag.fingerprintKeys.add(entry.accessPoint);
						tag.fingerprintRssi.add(entry.score);
					}
				}else if(tag.sampleCount==1) {
					Collections.sort(bt);
					Iterator it = bt.iterator();
					ScoredEntry entry;
					while(it.hasNext()) {
						entry = (ScoredEntry) it.next();
						tag.referenceTags.add(entry.target);
						tag.referenceRssi.add(entry.score);
					}
				}
			}else{
				skipElement(parser);
			}
		}		
		return sites;
	}
	
	void resetCounters() {
		startedCount = 0;
		doneCount = 0;
	}

	/**
	 * Replaces wifiAps with the entries of a WiFiAPList root. An ap without a nonzero id and an
	 * ssid is dropped, and a missing maxholdpwd stays Integer.MIN_VALUE. The nextTag after each ap
	 * assumes it has no child elements.
	 */
	void readWifiAps(InputStreamReader is) throws IOException, XmlPullParserException {
		wifiAps = new ArrayList();
		
		XmlPullParser parser = Xml.newPullParser();
		
		parser.setInput(is);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "WiFiAPList");
			
		BssidKey model;
		int index;		
		long bssid;
		String ssid;
		int maxholdpwd;
		
		while (parser.next() != XmlPullParser.END_TAG) {		
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }						
			String name = parser.getName();
			if(name.equals("ap")) {
				bssid = 0;
				ssid = null;
				maxholdpwd = Integer.MIN_VALUE;
		    	
		    	for(index=0;index<parser.getAttributeCount();index++) {	            	
	            	if(parser.getAttributeName(index).equals("id")) {
	            		bssid=Long.parseLong(parser.getAttributeValue(index));
	            	}else if(parser.getAttributeName(index).equals("ssid")) {
	            		ssid=parser.getAttributeValue(index);
	            	}else if(parser.getAttributeName(index).equals("maxholdpwd")) {
	            		maxholdpwd=Integer.parseInt(parser.getAttributeValue(index));
	            	}
				}		    	
				if(bssid != 0 && ssid != null) {		
					model = new BssidKey(bssid, ssid);					
					model.level = maxholdpwd;
					wifiAps.add(model);
				}
				parser.nextTag();
			}else{
				skipElement(parser);
			}
		}		
		// Sorted so that parseWifiSites can binary-search the list.
		Collections.sort(wifiAps);
	}

	/**
	 * Starts readers only when the floor is not busy and none have been started. For example,
	 * fingerprintFile "rss.xml" matches every name containing "rss" and "xml", such as
	 * "rss_2.xml". It returns true when readers were started or had been started before, and false
	 * only when fingerprintFile is null. Each reader is handed to its task and not closed here.
	 */
	public boolean loadAll(Handler handler) throws FileNotFoundException {
		boolean ok;
		
		ok = false;
		if(!isBusy() && getStartedCount() == 0) {
			
			rssiTracks = new ArrayList();			
			if(fingerprintFile != null) {
				String file = stripExtension(fingerprintFile);												
				// All matches are counted before any thread starts, so a fast reader cannot make
				// doneCount equal startedCount while files remain uncounted.
				for(File f : dirFile.listFiles()) {						
					if ((f.getName().contains(file)) && (f.getName().contains("xml"))) {
						markStarted();	
					}														
				}
				for(File f : dirFile.listFiles()) {				
					if ((f.getName().contains(file)) && (f.getName().contains("xml"))) {
						FileInputStream fin = new FileInputStream(f);
						InputStreamReader is = new InputStreamReader(fin);					
						new Thread(new ReaderTask(this, this, is, handler)).start();		
					}														
				}
				ok = true;
			}				
		}else{
			ok = true;
		}		
		return ok;
	}
	
	/**
	 * Must be balanced by one markDone per started reader, or isComplete never becomes true.
	 */
	void markStarted() {
		startedCount++;
	}

	/**
	 * Bluetooth counterpart of readWifiAps for btaplist.xml, sorted with BeaconKeyComparator. A
	 * missing maxholdpwd stays the lowest double.
	 */
	void readBtAps(InputStreamReader is) throws IOException, XmlPullParserException {
		btAps = new ArrayList();
		
		XmlPullParser parser = Xml.newPullParser();
		
		parser.setInput(is);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "BTAPList");
			
		int index;		
		long bssid;
		String ssid;
		double maxholdpwd;
		
		while (parser.next() != XmlPullParser.END_TAG) {		
			if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }						
			String name = parser.getName();
			if(name.equals("ap")) {
				bssid = 0;
				ssid = null;
				maxholdpwd = -Double.MAX_VALUE;
				Beacon model;
		    	
		    	for(index=0;index<parser.getAttributeCount();index++) {	            	
	            	if(parser.getAttributeName(index).equals("id")) {
	            		bssid=Long.parseLong(parser.getAttributeValue(index));
	            	}else if(parser.getAttributeName(index).equals("ssid")) {
	            		ssid=parser.getAttributeValue(index);
	            	}else if(parser.getAttributeName(index).equals("maxholdpwd")) {
	            		maxholdpwd=Double.parseDouble(parser.getAttributeValue(index));
	            	}
				}		    	
				if(bssid != 0 && ssid != null) {		
					model = new Beacon();
					model.beaconKey = bssid;
					model.tag = ssid;
					model.serial = ssid;
					model.bestRssi = maxholdpwd;
					// Links the beacon back to the floor that listed it.
					model.zone = this;
					btAps.add(model);
				}
				parser.nextTag();
			}else{
				skipElement(parser);
			}
		}		
		// Same comparator that parseWifiSites uses for its binary search.
		Collections.sort(btAps, new BeaconKeyComparator());
	}
	
	void markDone() {
		doneCount++;
	}

	/**
	 * Expects a RSSFingerPrintList root and appends one site list per way element to rssiTracks.
	 * Other elements are skipped.
	 */
	void readWays(InputStreamReader is) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		
		parser.setInput(is);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "RSSFingerPrintList");
		
		while (parser.next() != XmlPullParser.END_TAG) {
            
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if(name.equals("way")) {            	
            	rssiTracks.add(parseWifiSites(parser));            	
            }else{
            	skipElement(parser);
            }
		}
	}
	
	@Override
	public int compareTo(Object o) {
		// Any argument that is not a FloorMap throws ClassCastException.
		return compareWith((FloorMap)o);
	}
	
	int getStartedCount() {
		return startedCount;
	}
	
	/**
	 * Parse errors are logged, and any segments collected before the error stay in wayPairs.
	 */
	void readBoundary(InputStreamReader is) {
		XmlPullParser parser = Xml.newPullParser();
		try {			
			parser.setInput(is);
			parser.nextTag();
			parseOsm(parser, 3);				
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			android.util.Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills nodes and pathLists. A parse error keeps whatever was read before it.
	 */
	void readPaths(InputStreamReader is) {
		XmlPullParser parser = Xml.newPullParser();
		try {			
			parser.setInput(is);
			parser.nextTag();
			parseOsm(parser, 2);				
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			android.util.Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Also true before loadAll has started anything, since both counters are then zero.
	 */
	public boolean isComplete() {
		return (doneCount == startedCount);
	}
		
	IndoorMap getStore() {
		return store;	
	}

	void readRegions(InputStreamReader is) {
		XmlPullParser parser = Xml.newPullParser();
		try {			
			parser.setInput(is);
			parser.nextTag();
			parseOsm(parser, 1);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			android.util.Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Drops the region file's scratch points once regions and categories are built.
		tempPoints = null;
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * True once loadFromFiles has read the floor directory, so paths and regions are in place.
	 */
	boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Paths and regions must both be read before linkNodesToWays, which pairs nodes with ways.
	 * Missing files are skipped. loaded becomes true whenever the directory is readable, even if
	 * some files were absent or failed to parse.
	 */
	void loadFromFiles() throws IOException {
		File dir = new File(getStore().file, this.dirName);
		dirFile = dir;
		
		File f;
		if(dir.isDirectory() && dir.canRead()) {															
			f = new File(dir, "path.xml");
			if(f.exists()) {											
				FileInputStream fin = new FileInputStream(f);			
				this.readPaths(new InputStreamReader(fin));							
				fin.close();
			}												
			f = new File(dir, "region.xml");
			if(f.exists()) {											
				FileInputStream fin = new FileInputStream(f);			
				this.readRegions(new InputStreamReader(fin));
				fin.close();
			}
			f = new File(dir, "boundary.xml");
			if(f.exists()) {											
				FileInputStream fin = new FileInputStream(f);			
				this.readBoundary(new InputStreamReader(fin));
				fin.close();
			}
			linkNodesToWays();
			loaded  = true;
		}
	}
	
	/**
	 * Access-point lists come first, so their filter rules exist even when a list file is absent;
	 * in that case the rules are built from an empty list. Returns true only when index.xml or
	 * map.xml is found and loadFromFiles has run.
	 */
	boolean load() throws IOException, XmlPullParserException {
		boolean ok;
		
		ok = false;
		File dir = new File(getStore().file, this.dirName);
		
		dirFile = dir;
		File f;				
		
		if(dir.isDirectory() && dir.canRead()) {								
			if(new File(dir, "aplist.xml").exists()) {
				FileInputStream fin = new FileInputStream(new File(dir, "aplist.xml"));
				readWifiAps(new InputStreamReader(fin));
				fin.close();
			}
			
			wifiIndex = new ScanFilter();
			for(Iterator i=wifiAps.iterator();i.hasNext();) {
				BssidKey m = (BssidKey) i.next();
				wifiIndex.addRule(m.mac, m.ssid, null, 1);
			}
			
			if(new File(dir, "btaplist.xml").exists()) {
				FileInputStream fin = new FileInputStream(new File(dir, "btaplist.xml"));
				readBtAps(new InputStreamReader(fin));
				fin.close();
			}
			
			btIndex = new RuleFilter();
			for(Iterator i=btAps.iterator();i.hasNext();) {
				Beacon m = (Beacon) i.next();
				btIndex.addRule(m.beaconKey, null, 1);
			}
			
			f = new File(dir, "index.xml");
			if(f.exists()) {				
				FileInputStream fin = new FileInputStream(f);
				InputStreamReader is = new InputStreamReader(fin);
				
				String name;
				String filepath;				
				String type;				
				
				XmlPullParser parser = Xml.newPullParser();
				int index;
				
				parser.setInput(is);
				parser.nextTag();
				// index.xml layout:
				// sailsfloor/floor/read(filepath,type)
				// sailsfloor/floor/parameter
				parser.require(XmlPullParser.START_TAG, "", "sailsfloor");
				// Each read element must carry both filepath and type; unknown types are ignored.
				// Each parameter element is read from its first attribute only, so it holds one
				// setting.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
			            continue;
			        }								
					name = parser.getName();					
					if(name.equals("floor")) {
						while(parser.next() != XmlPullParser.END_TAG) {
							if (parser.getEventType() != XmlPullParser.START_TAG) {
					            continue;
					        }
							name = parser.getName();
							if(name.equals("read")) {								
								type = filepath = null;
								for(index=0;index<parser.getAttributeCount();index++) {
									if(parser.getAttributeName(index).equals("filepath")) {
										filepath = parser.getAttributeValue(index);
									}else if(parser.getAttributeName(index).equals("type")) {
										type = parser.getAttributeValue(index);
									}
								}								
								f = new File(dir, filepath);								
								
								if(type.equals("vectormap")) vectorMapFile = f;									
								else if(type.equals("jpgmap")) jpgMapFile = f; 
								else if(type.equals("fingerprintlist")) fingerprintFile = filepath;
								
								parser.nextTag();
							}else if(name.equals("parameter")) {
								if(parser.getAttributeCount() != 0) {
									if(parser.getAttributeName(0).equals("map_orientation")) {
										orientation = Float.parseFloat(parser.getAttributeValue(0));
									}else if(parser.getAttributeName(0).equals("map_scale")) {
										scale = Double.parseDouble(parser.getAttributeValue(0));
									}else if(parser.getAttributeName(0).equals("map_level")) {
										mapLevel = Integer.parseInt(parser.getAttributeValue(0));
									}else if(parser.getAttributeName(0).equals("map_center_lon")) {
										centerLon = Double.parseDouble(parser.getAttributeValue(0));
									}else if(parser.getAttributeName(0).equals("map_center_lat")) {
										centerLat = Double.parseDouble(parser.getAttributeValue(0));
									}else if(parser.getAttributeName(0).equals("map_rotation")) {
										rotation = Float.parseFloat(parser.getAttributeValue(0));
									}
								}
								parser.nextTag();
							}else{								
								skipElement(parser);
							}
						}
					}else{
						skipElement(parser);
					}
				}				
				fin.close();
				loadFromFiles();
				ok = true;				
			} else if(new File(dir, "map.xml").exists()) {
				// The fallback layout has no index, so the vector map and the fingerprint file
				// take fixed names.
				vectorMapFile = new File(dir, "map.xml");				
				fingerprintFile = "rss.xml";
				loadFromFiles();
				ok = true;
			}
		}		
		return ok;
	}
	
	/**
	 * Tests every node against every way, which costs ways times nodes. A way gets a matches list
	 * only when at least one node falls inside it. A node inside several ways ends up linked to
	 * the last of them in ways order.
	 */
	void linkNodesToWays() {
		MapFeature way;
		RawNode node;
		
		for(Iterator i=ways.iterator(); i.hasNext();) {
			way = (MapFeature)i.next();
			for(Iterator i2=nodes.iterator(); i2.hasNext();) {
				node = (RawNode)i2.next();
				if(way.containsPoint(node.getLatitude(), node.getLongitude())) {
					if(way.matches==null) way.matches = new ArrayList();
					way.matches.add(node);
					node.link = way;
				}
			}
		}
	}
}
