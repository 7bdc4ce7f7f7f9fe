/*
 * Links a broker session's events to its owning host session. resetLocation gives the device state
 * a fresh random label, sets the broker reference time to 0 and, if the session has a location
 * provider, asks it for a location. handle converts the device state into a TRError with
 * TRError.fromState and passes it to the host session's handleError.
 */
package com.brivono.fs.trframework;

import java.util.HashMap;

import helpers.AppHelper;

public final class SessionErrorHandler implements SessionErrorListener, RequestHandler {
    public final TRHostSession session;

    public SessionErrorHandler(TRHostSession session) {
        this.session = session;
    }

    @Override
    public final void resetLocation(BrokerSession brokerSession) {
        HashMap sessions = TRHostSession.sessions;
        this.session.getClass();
        brokerSession.deviceState.label = AppHelper.randomId();
        DeviceState deviceState = brokerSession.deviceState;
        deviceState.getClass();
        deviceState.brokerReferenceTime = 0L;
        TRLocationProvider tRLocationProvider = deviceState.session.locationProvider;
        if (tRLocationProvider != null) {
            tRLocationProvider.getLocation();
        }
    }

    @Override
    public final void handle(BrokerSession brokerSession, DeviceState deviceState) {
        HashMap sessions = TRHostSession.sessions;
        TRHostSession session = this.session;
        session.getClass();
        session.handleError(TRError.fromState(deviceState));
    }
}
