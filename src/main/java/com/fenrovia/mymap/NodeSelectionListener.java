/*
 * Callback through which the search panel hands the chosen map feature to its owner.
 */
package com.fenrovia.mymap;

import com.fenrovia.engine.MapFeature;

public interface NodeSelectionListener
{
    void onNodeSelected(MapFeature node);
}
