/*
 * Reads a floor list from floorlist.xml in a directory into sorted FloorMap objects, makes one
 * display label per floor, then builds a routing graph of PlannerNode waypoints from every floor's
 * nodes, with extra edges where transfer features link floors. computePath hands that graph to
 * RoutePlanner.findPath and follows the waypoints' previous links back to form a list of MapPoint
 * steps. parseBeacon turns one beacon element into a Beacon, resolving its floor against the
 * loaded floors. loadFloors has to run first, because transfers and waypoints are filled only by
 * buildGraph at its end.
 */
package com.fenrovia.engine;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * A map with multiple floors. It holds the floor maps, the transfer
 * features found on them and the routing graph (waypoints) built
 * from the nodes of every floor.
 */

public class IndoorMap {
	File file = null;
	public boolean loaded = false;

	String id;
	public String label;
	public FloorMap defaultFloor = new FloorMap(this, "0", "initial", "initail", 0);
	public List<FloorMap> floors = new ArrayList<FloorMap>();
	/**
	 * Ways whose titleExtra is "transfer", gathered by the first pass of buildGraph and searched
	 * by findTransfer.
	 */
	public List transfers = new ArrayList();
	public List beacons = new ArrayList();
	public List<Beacon> connectors = new ArrayList<Beacon>();
	public List floorLabels = new ArrayList();
	public List entries = new ArrayList();
	public List exits = new ArrayList();
	/**
	 * One PlannerNode for every node of every floor, in floor order; the graph that routing
	 * searches.
	 */
	public List waypoints = new ArrayList();

	private List route;
	private boolean routeFound;
	private FloorMap currentFloor = null;
	private boolean hasCurrentFloor = false;
	/**
	 * Origin of the last search in computePath; a call whose origin equals it skips the search and
	 * reuses the previous links already on the waypoints.
	 */
	PlannerNode lastWaypoint = null;

	public IndoorMap(String id, String label) {
		this.id = id;
		this.label = label;
		// Index 0 of floorLabels holds this entry, so the label of the floor at position k in the
		// sorted list sits at index k + 1.
		floorLabels.add(0, "+ FLOOR");
	}

	/**
	 * Linear search for the waypoint with this node index on the floor with this index; returns
	 * null when none matches.
	 */
	private PlannerNode findWaypoint(int index, int floor) {
		PlannerNode wp = null;
		if (waypoints != null) {
			Iterator iterator = waypoints.iterator();
			while (iterator.hasNext()) {
				wp = (PlannerNode) iterator.next();
				if (wp.index == index && wp.floor.index == floor)
					return wp;
			}
			// Reset so that a search with no match returns null, not the last waypoint visited.
			wp = null;
		}
		return wp;
	}

	/**
	 * Every int falls in one of the branches, so a name is always returned: -12 gives "B12", -3
	 * gives "B03", 0 gives "Lobby", 4 gives "F04", 15 gives "F15".
	 */
	public static String floorName(int floor) {
		String name = null;
		if (floor <= -10) {
			name = "B" + Integer.toString(-floor);
		} else if (floor > -10 && floor < 0) {
			name = "B0" + Integer.toString(-floor);
		} else if (floor == 0) {
			name = "Lobby";
		} else if (floor < 10 && floor > 0) {
			name = "F0" + Integer.toString(floor);
		} else if (floor >= 10) {
			name = "F" + Integer.toString(floor);
		}
		return name;
	}

	/**
	 * Returns the first collected transfer with this selfId, or null; it finds nothing until
	 * buildGraph's first pass has filled transfers.
	 */
	private MapFeature findTransfer(int selfId) {
		MapFeature transfer;
		if (transfers != null && !transfers.isEmpty()) {
			Iterator transIt = transfers.iterator();
			while (transIt.hasNext()) {
				transfer = (MapFeature) transIt.next();
				if (transfer.selfId == selfId) {
					return transfer;
				}
			}
		}
		return null;
	}

	/**
	 * Three passes over the floors, in an order that matters: transfers must be collected before
	 * the third pass calls findTransfer, and every waypoint must exist before neighbors are
	 * resolved through findWaypoint.
	 */
	private void buildGraph() {
		Iterator floorIt;
		FloorMap fl;
		Iterator fwayIt;
		MapFeature fway;
		Iterator ntIt;
		RawNode fnt;
		PlannerNode currPl;
		Iterator wpIt;
		Iterator nbIt;
		RawNode wpt, wpt2;
		Iterator catIdIt;

		for (floorIt = floors.iterator(); floorIt.hasNext();) {
			fl = (FloorMap) floorIt.next();
			for (fwayIt = fl.ways.iterator(); fwayIt.hasNext();) {
				fway = (MapFeature) fwayIt.next();
				if (fway.titleExtra != null) {
					if (fway.titleExtra.equals("transfer"))
						transfers.add(fway);
				}
			}
		}

		for (floorIt = floors.iterator(); floorIt.hasNext();) {
			fl = (FloorMap) floorIt.next();
			for (ntIt = fl.nodes.iterator(); ntIt.hasNext();) {
				fnt = (RawNode) ntIt.next();
				currPl = new PlannerNode(fnt, fl);
				waypoints.add(currPl);
			}
		}

		// Third pass: for each raw node, find its own waypoint, then add its same-floor neighbors
		// and any cross-floor transfer edges.
		for (floorIt = floors.iterator(); floorIt.hasNext();) {
			fl = (FloorMap) floorIt.next();
			for (ntIt = fl.nodes.iterator(); ntIt.hasNext();) {
				fnt = (RawNode) ntIt.next();
				for (wpIt = waypoints.iterator(); wpIt.hasNext();) {
					currPl = (PlannerNode) wpIt.next();
					if (fnt.index == currPl.index
							&& fl.index == currPl.floor.index) {

						// add this node's neighbors
						for (nbIt = fnt.neighbors.iterator(); nbIt.hasNext();) {
							wpt = (RawNode) nbIt.next();
							// Neighbors are looked up on the node's own floor, so these edges
							// never leave the floor.
							PlannerNode npln = findWaypoint(wpt.index,
									fl.index);
							currPl.neighbors.add(npln);
						}

						// add a neighbor if there is a transfer
						if (fnt.link != null) {
							// find the opposite transfer, add its neighbors
							if (fnt.link.titleExtra != null) {
								if (fnt.link.titleExtra.equals("transfer")
										&& !fnt.link.categoryIds.isEmpty()) {
									// Each category id of a transfer names another transfer by its
									// selfId; only the first matched node of that transfer
									// becomes the other side.
									for (catIdIt = fnt.link.categoryIds
											.iterator(); catIdIt.hasNext();) {
										// An unresolved id, or a transfer with no matches, ends
										// the loop, so any category ids after it are not
										// processed.
										MapFeature linkedFeature = findTransfer(((Integer) catIdIt
												.next()).intValue());
										PlannerNode otherSide = null;
										if (linkedFeature == null
												|| linkedFeature.matches == null)
											break;
										Iterator matchIt = linkedFeature.matches
												.iterator();
										if (matchIt.hasNext()) {
											wpt2 = (RawNode) matchIt.next();
											// The other side lies on the floor whose index the
											// linked feature gives through getLabelType.
											otherSide = findWaypoint(
													wpt2.index,
													linkedFeature
															.getLabelType());
											currPl.neighbors.add(otherSide);
										}
										// The link is one-way when the linked transfer lists this
										// transfer's selfId among its own category ids; otherwise
										// the reverse edge is added too.
										boolean oneway = false;
										for (Iterator baseCatIdIt = linkedFeature.categoryIds
												.iterator(); baseCatIdIt
												.hasNext()
												&& !oneway;) {
											Integer baseIt = (Integer) baseCatIdIt
													.next();
											if (fnt.link.selfId == baseIt
													.intValue())
												oneway = true;
										}
										if (!oneway && otherSide != null) {
											otherSide.neighbors.add(currPl);
										}
									}
								}
							}
						}
						// Node index and floor index identify a single waypoint, so the scan of
						// waypoints stops at the first match.
						break;
					}
				}
			}
		}
	}

	/**
	 * Skips the current element with all its children by counting nesting depth, leaving the
	 * parser on that element's END_TAG; for <a><b/></a> the depth goes 1, 2, 1, 0. The caller must
	 * be on a START_TAG, otherwise IllegalStateException is thrown.
	 */
	private void skipElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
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

	// returns distance divided by the scale factor of the given floor
	// (divides by zero when the floor is unknown)
	public double scaledDistance(double fromLat, double fromLon, double toLat,
			double toLon, int toFloor) {
		Iterator floorIt;
		FloorMap fl;
		FloorMap otherFloor = null;

		double d = PositioningEngine.distanceMeters(fromLat, fromLon, toLat,
				toLon);

		// The target floor is found by index; for example, 20 metres on a floor with scale 2 gives
		// 10.
		for (floorIt = floors.iterator(); floorIt.hasNext();) {
			fl = (FloorMap) floorIt.next();
			if (fl.index == toFloor) {
				otherFloor = fl;
				break;
			}
		}

		d /= otherFloor == null ? 0.0 : otherFloor.scale;

		return d;
	}

	// returns length of path, summing scaledDistance() of consecutive
	// steps on the same floor
	double pathLength(List steps) {
		// Fewer than two steps have no segment, so the length is 0.
		if (steps.size() < 2)
			return 0;

		double length = 0;
		int i = 0;
		for (Iterator it = steps.iterator(); it.hasNext();) {
			MapPoint n = (MapPoint) it.next();
			// A segment counts only when both ends share a floor index; for steps on floors 1, 1,
			// 2 only the first pair adds distance.
			if (((MapPoint) steps.get(i + 1)).index == n.index) {
				length += scaledDistance(n.x, n.y,
						((MapPoint) steps.get(i + 1)).x,
						((MapPoint) steps.get(i + 1)).y, n.index);
			}
			++i;
			// Returning once i reaches the last index keeps steps.get(i + 1) within bounds.
			if (i == steps.size() - 1)
				return length;
		}

		return length;
	}

	// return nearest waypoint at the point located at x, y
	PlannerNode nearestWaypoint(double x, double y, int f) {
		PlannerNode candidate = null;
		double lastdist = Double.MAX_VALUE;

		for (Iterator cursor = waypoints.iterator(); cursor.hasNext();) {
			PlannerNode n = (PlannerNode) cursor.next();

			if (n.floor.index == f) {
				double d = PositioningEngine.distanceMeters(x, y,
						n.getLatitude(), n.getLongitude());
				if (d < lastdist) {
					lastdist = d;
					candidate = n;
				}
			}
		}

		return candidate;
	}

	// current floor
	FloorMap getCurrentFloor() {
		// currentFloor is returned only while hasCurrentFloor is set; otherwise the result is
		// null.
		if (hasCurrentFloor)
			return currentFloor;
		else
			return null;
	}

	// parse a beacon entry and return a Beacon
	public Beacon parseBeacon(XmlPullParser parser) throws IOException,
			XmlPullParserException {

		double lat = 0, lon = 0;
		Beacon target = null;

		int multitype = 0, wifipower = 0, btpower = 0;
		String uuid = null, alias = null, mac = null;
		FloorMap zone = null;
		String wsid = null, wmac = null, bname = null, bmac = null;
		long wsy = 0, bsy = 0;
		String iprefix = null, iuuid = null, imajor = null, iminor = null;
		int iattenu = 0;

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("lat")) {
				lat = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lon")) {
				lon = Double.parseDouble(parser.getAttributeValue(i));
			}
		}

		// The loop ends at the beacon's own END_TAG, since each child is consumed up to its end
		// tag before the next step.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("tag")) {
					if (parser.getAttributeValue(0)
							.equalsIgnoreCase("BEACON_TYPE")) {
						multitype = Integer.parseInt(parser
								.getAttributeValue(1));
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("MAC_WIFI")) {
						wmac = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("ID_WIFI")) {
						wsy = Long.parseLong(parser.getAttributeValue(1));
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("WIFI_SSID")) {
						wsid = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("POW_WIFI")) {
						wifipower = Integer.parseInt(parser
								.getAttributeValue(1));
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("MAC_BTLE")) {
						bmac = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("ID_BTLE")) {
						bsy = Long.parseLong(parser.getAttributeValue(1));
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("NAME_BTLE")) {
						bname = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("POW_BTLE")) {
						btpower = Integer.parseInt(parser.getAttributeValue(1));
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("STORE_LINK")) {
						mac = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("PUSH_LINK")) {
						uuid = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("PUSH_NAME")) {
						alias = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("IBEACON_PREFIX")) {
						iprefix = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("IBEACON_UUID")) {
						iuuid = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("IBEACON_MAJOR")) {
						imajor = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("IBEACON_MINOR")) {
						iminor = parser.getAttributeValue(1);
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("IBEACON_1MTXPOWER")) {
						iattenu = Integer.parseInt(parser
								.getAttributeValue(1));
					} else if (parser.getAttributeValue(0)
							.equalsIgnoreCase("FLOOR")) {
						// The zone stays null when no loaded floor has this index, so floors must
						// be loaded before beacons are parsed.
						int zoneIdx = Integer
								.parseInt(parser.getAttributeValue(1));
						for (Iterator cursor = floors.iterator(); cursor
								.hasNext();) {
							FloorMap f = (FloorMap) cursor.next();
							if (f.index == zoneIdx) {
								zone = f;
								break;
							}
						}
					}
					// Moves to the END_TAG of the "tag" element, so the next loop step reads past
					// it.
					parser.nextTag();
				} else {
					skipElement(parser);
				}
			}
		}

		Beacon result = new Beacon();
		if (mac != null)
			result.mac = mac;
		if (uuid != null)
			result.uuid = uuid;
		if (alias != null)
			result.alias = alias;
		if (iprefix != null)
			result.fingerprint = new Fingerprint(iprefix, iuuid, imajor, iminor, iattenu);

		// Type 1 needs a nonzero ID_WIFI, type 2 a nonzero ID_BTLE and type 3 both; for example,
		// type 3 with ID_WIFI set but ID_BTLE missing leaves bsy at 0 and yields null, discarding
		// the fields set above.
		if (multitype == 1 && wsy != 0) {
			result.longitude = lon;
			result.latitude = lat;
			result.zone = zone;
			result.uuidPart = wmac;
			result.firstSeen = wsy;
			result.minor = wsid;
			result.sortOrder = wifipower;
			result.seqNo = multitype;
			target = result;
		} else if (multitype == 2 && bsy != 0) {
			result.longitude = lon;
			result.latitude = lat;
			result.zone = zone;
			result.serial = bmac;
			result.beaconKey = bsy;
			result.tag = bname;
			result.strength = btpower;
			result.seqNo = multitype;
			target = result;
		} else if (multitype == 3 && bsy != 0 && wsy != 0) {
			result.longitude = lon;
			result.latitude = lat;
			result.zone = zone;
			result.uuidPart = wmac;
			result.firstSeen = wsy;
			result.minor = wsid;
			result.sortOrder = wifipower;
			result.serial = bmac;
			result.beaconKey = bsy;
			result.tag = bname;
			result.strength = btpower;
			result.seqNo = multitype;
			target = result;
		} else {
			target = null;
		}

		return target;
	}

	// compute path from x, y to link and return list of nodes (steps)
	public List computePath(double x, double y, FloorMap zone,
			MapFeature link, boolean resetgraph) {
		if (link.matches == null || link.matches.size() == 0)
			return null;
		if (zone == null)
			return null;

		RawNode source = (RawNode) link.matches.get(0);
		// The origin is the waypoint of the link's first matched node, on the floor given by
		// getLabelType.
		PlannerNode origin = findWaypoint(source.index, link.getLabelType());
		PlannerNode finish = nearestWaypoint(x, y, zone.index);
		if (finish != null) {
			if (origin != lastWaypoint) {
				RoutePlanner.findPath(waypoints, origin, finish, resetgraph);
				// Asking from the link's own center clears lastWaypoint, so the next call searches
				// again even with the same origin.
				if (link.getCenterY() == y && link.getCenterX() == x) {
					lastWaypoint = null;
				} else {
					lastWaypoint = origin;
				}
			}
		} else {
			return null;
		}

		List steps = new ArrayList();
		MapPoint nstep = new MapPoint(x, y);
		nstep.index = zone.index;
		nstep.label = zone.dirName;
		steps.add(nstep);

		PlannerNode n = finish;

		// project the start point onto the first segment of the route
		PlannerNode nprev = finish.previous;
		// Projection is done only when the first segment stays on one floor.
		if (nprev != null && n.floor.index == nprev.floor.index) {
			double x1 = n.getLongitude(), x2 = nprev.getLongitude(), y1 = n
					.getLatitude(), y2 = nprev.getLatitude();
			// Equal longitudes or equal latitudes take their own branches, which also keep 1 / m
			// and the slope from dividing by a zero difference.
			if (x2 != x1) {
				if (y1 != y2) {
					double m = (x2 - x1) / (y2 - y1);
					double b = y + (1 / m) * x;
					double ypoint = ((-((x2 - x1) / (y2 - y1)) * y1) + x1)
							/ (Math.pow(m, 2) + 1) + (m * m * b)
							/ (Math.pow(m, 2) + 1);
					double xpoint = -(ypoint - b) * m;
					nstep = new MapPoint(xpoint, ypoint);
				} else {
					nstep = new MapPoint(n.getLatitude(), y);
				}
			} else {
				nstep = new MapPoint(x, x1);
			}
			nstep.index = zone.index;
			nstep.label = zone.dirName;
			steps.add(nstep);
			n = nprev;
		}

		// Walks from the finish back through previous links, recording each waypoint's floor
		// index, floor name and link.
		while (true) {
			nstep = new MapPoint(n.getLatitude(), n.getLongitude());
			nstep.index = n.floor.index;
			nstep.label = n.floor.dirName;
			nstep.location = n.link;
			steps.add(nstep);
			if (n.previous == null)
				break;
			n = n.previous;
		}

		// The chain reached a node with no previous link that is not the origin, so the search did
		// not connect the two points.
		if (origin != n)
			return null;

		// Only a successful path is kept as the current route.
		route = steps;
		routeFound = true;
		return steps;
	}

	/**
	 * Returns false without reading anything when mapdir is not a readable directory or has no
	 * floorlist.xml; a root element other than FloorList makes require throw.
	 */
	public boolean loadFloors(File mapdir) throws java.io.IOException,
			XmlPullParserException {
		if (!mapdir.isDirectory() || !mapdir.canRead()) {
			return false;
		}

		File floorfile = new File(mapdir, "floorlist.xml");
		if (!floorfile.exists())
			return false;
		// The stream is closed in the finally block even when parsing throws.
		FileInputStream instr = new FileInputStream(floorfile);
		try {
		InputStreamReader rdr = new InputStreamReader(instr);
		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(rdr);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "FloorList");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("floor")) {
					String desc = null, name = null, id = "0";
					int level = 0;
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("id")) {
							id = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).equals("number")) {
							level = Integer.parseInt(parser.getAttributeValue(i));
						} else if (parser.getAttributeName(i)
								.equals("desc")) {
							desc = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).equals("name")) {
							name = parser.getAttributeValue(i);
						}
					}
					FloorMap newFloor = null;
					// A floor whose id is missing or "0", or which has no name, is dropped.
					if (!id.equals("0") && name != null) {
						newFloor = new FloorMap(this, id, name, desc, level);
					}
					if (newFloor != null)
						floors.add(newFloor);
					// Moves to the floor element's END_TAG, so the next loop step continues with
					// its next sibling.
					parser.nextTag();
					continue;
				} else {
					skipElement(parser);
				}
			}
		}
		} finally {
			instr.close();
		}
		// Sorting uses FloorMap's own ordering, and the labels below follow it.
		Collections.sort(floors);

		// generate selectable labels for the floor list
		for (Object element : floors) {
			FloorMap e = (FloorMap) element;
			if (!"".equals(e.dirName) && e.dirName != null) {
				// For example, floor index 2 with dirName "Food" gets the label "F02   Food".
				floorLabels.add(floorName(e.index) + "   " + e.dirName);
			} else {
				floorLabels.add(floorName(e.index));
			}
		}

		// The graph is built only after floors are read and sorted, from the nodes those floors
		// hold.
		buildGraph();
		return true;
	}
}
