package placement;

import application.Application;

/**
 * Strategy that places an application's request chain, starting from a location.
 */
public interface RequestPlacementLogic {
    public RequestPlacementOutput run(Application currentApplication, String startLocation);
}
