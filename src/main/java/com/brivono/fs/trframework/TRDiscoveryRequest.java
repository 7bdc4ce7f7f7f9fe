package com.brivono.fs.trframework;

import java.util.ArrayList;

public class TRDiscoveryRequest {
    public interface TRDiscoveryDelegate {
        void nearbyDevicesChanged(ArrayList devices);
    }
}
