/*
 * Stand-in for the IronSource mediation SDK's ad placement: carries its name. Not the real SDK.
 */
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String _placementName;

    public Placement(String placementName) {
        _placementName = placementName;
    }

    public String getPlacementName() {
        return _placementName;
    }
}
