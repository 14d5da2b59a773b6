/*
 * Finds shortest routes over PlannerNode graphs with Dijkstra's algorithm, using a linear scan of
 * an unsettled list instead of a priority queue. findPath resets the search marks on every node,
 * then settles the cheapest reached node and relaxes its neighbours with edgeCost. It writes cost
 * and previous into the nodes, so the route is read by following previous back from dst.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RoutePlanner {
  /**
   * Manhattan distance in encoded units, truncated to an int; deltas of 3.7 and 2.5 give 6, and
   * any change of floor costs a flat 100000.
   */
  static int edgeCost(PlannerNode a, PlannerNode b) {
    return (a.floor.index != b.floor.index) ? 100000 : (int) ((Math.abs(a.latitude - b.latitude)) + (Math.abs(a.longitude - b.longitude)));
  }

  /**
   * Returns true only when stopAtDst is set and dst becomes the cheapest node; when src equals
   * dst, dst is never marked found, so the result is false.
   */
  static boolean findPath(List nodes, PlannerNode src, PlannerNode dst, boolean stopAtDst) {
    if (nodes == null) return false;
    if (src == null || dst == null) return false;

    boolean foundSrc = false;
    boolean foundDst = false;

    for (PlannerNode n : (List<PlannerNode>) nodes) {
      if (n == src) {
        n.cost = 0;
        foundSrc = true;
      } else if (n == dst) {
        n.cost = -1;
        foundDst = true;
      } else {
        n.cost = -1;
      }
      n.queued = false;
      n.settled = false;
      n.previous = null;
    }

    if (!foundSrc || !foundDst) return false;

    List unsettled = new ArrayList();
    unsettled.add(src);

    // Each pass settles one node, so at most nodes.size() passes run.
    for (int j = 0; j < nodes.size(); ++j) {
      int min = 0x7FFFFFFF;
      PlannerNode minNode = null;
      for (PlannerNode n : (List<PlannerNode>) unsettled) {
        // Settled nodes stay in the list, and the settled flag skips them.
        if (n.cost < min && n.cost != -1 && !n.settled) {
          min = n.cost;
          minNode = n;
        }
      }
      // Stops when no reached, unsettled node remains.
      if (min == -1 || minNode == null) break;
      if (minNode == dst && stopAtDst) return true;

      for (int i = 0; i < minNode.neighbors.size(); ++i) {

        if (((PlannerNode) minNode.neighbors.get(i)).settled) continue;

        boolean discard = false;

        // Mode 0 allows any transfer, 1 stairs, 2 escalators, 3 elevators, and 4 anything but
        // stairs.
        if (((PlannerNode) minNode.neighbors.get(i)).link != null
          && ((PlannerNode) minNode.neighbors.get(i)).link.titleExtra != null
          && ((PlannerNode) minNode.neighbors.get(i)).link.titleExtra.equals("transfer")) {

          // Transfer edges are filtered by the selected transfer mode.
          boolean modeAllowed = (NavigationController.styleMode == 0)
            || (NavigationController.styleMode == 1 && ((PlannerNode) minNode.neighbors.get(i)).link.subtitle.equals("stair"))
            || (NavigationController.styleMode == 2 && ((PlannerNode) minNode.neighbors.get(i)).link.subtitle.equals("escalator"))
            || (NavigationController.styleMode == 3 && ((PlannerNode) minNode.neighbors.get(i)).link.subtitle.equals("elevator"))
            || (NavigationController.styleMode == 4 && !((PlannerNode) minNode.neighbors.get(i)).link.subtitle.equals("stair"));

          discard = true;
          if (modeAllowed) {
            discard = false;
            if (minNode.link != null && minNode.link.titleExtra != null && minNode.link.titleExtra.equals("transfer")) {
              // Between two transfer nodes of different label types, the step is kept only if the
              // neighbour's categoryIds contain the current node's selfId.
              if (!(minNode.link.getLabelType() == ((PlannerNode) minNode.neighbors.get(i)).link.getLabelType())) {
                discard = true;
                for (Iterator it = ((PlannerNode) minNode.neighbors.get(i)).link.categoryIds.iterator(); it.hasNext();) {
                  int category = ((Integer) it.next()).intValue();
                  if (category == minNode.link.selfId) {
                    discard = false;
                    break;
                  }
                }
              }
            }
          }
        }

        if (discard) continue;

        int cost = minNode.cost + edgeCost(minNode, (PlannerNode) minNode.neighbors.get(i));
        if (((PlannerNode) minNode.neighbors.get(i)).cost == -1 || cost < ((PlannerNode) minNode.neighbors.get(i)).cost) {
          ((PlannerNode) minNode.neighbors.get(i)).cost = cost;
          ((PlannerNode) minNode.neighbors.get(i)).previous = minNode;
          // queued keeps each node in unsettled only once, even when its cost improves again.
          if (!((PlannerNode) minNode.neighbors.get(i)).queued) {
            ((PlannerNode) minNode.neighbors.get(i)).queued = true;
            unsettled.add(minNode.neighbors.get(i));
          }
        }
      }
      minNode.settled = true;
    }

    // dst was never reached; when stopAtDst is false the call only fills costs and previous links.
    return false;
  }
}
