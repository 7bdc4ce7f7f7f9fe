package sensing;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.ReaderDevice;
import com.evrivo.developmentkit.TaptapService;

/**
 * Mode 1: finds a double tap on the phone in the accelerometer samples of TaptapService, with the
 * window, delay and thresholds the service loads for its sensitivity. A double tap presents the
 * phone's cards to the nearest Taptap-ready reader.
 */
public final class ServiceSensorListener implements SensorEventListener {
    public final TaptapService service;
    public final int mode;

    public ServiceSensorListener(TaptapService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        TaptapService s = this.service;
        if (mode != 1 || event.values == null || event.values.length < 3) {
            return;
        }
        long now = event.timestamp / 1000000L;
        boolean first = s.lastSensorTime == 0;
        // Samples closer than the sample delay are dropped.
        if (!first && now - s.lastSensorTime < TaptapService.sampleDelay) {
            return;
        }
        s.lastSensorTime = now;
        if (TaptapService.thresholdOne == 0f) {
            s.loadThresholds();
        }
        // gyroValues follow gravity slowly; accelValues keep what is left, the quick moves.
        float magnitude = 0f;
        for (int i = 0; i < 3; i++) {
            s.gyroValues[i] = first ? event.values[i] : 0.9f * s.gyroValues[i] + 0.1f * event.values[i];
            s.accelValues[i] = event.values[i] - s.gyroValues[i];
            magnitude += s.accelValues[i] * s.accelValues[i];
        }
        magnitude = (float) Math.sqrt(magnitude);
        float rest = 0f;
        for (float v : s.filterValues) {
            rest += v;
        }
        rest /= s.filterValues.length;
        s.filterValues[s.index] = magnitude;
        s.index = (s.index + 1) % s.filterValues.length;

        if (s.sampleMode == 0) {
            // A tap is a sharp peak (threshold one) on a phone that was still (threshold four).
            if (magnitude > TaptapService.thresholdOne && rest < TaptapService.thresholdFour) {
                s.sampleMode = 1;
            }
            return;
        }
        // The peak has ended once the signal falls below threshold two.
        if (magnitude >= TaptapService.thresholdTwo) {
            return;
        }
        s.sampleMode = 0;
        long gap = now - s.lastEventTime;
        // A second tap counts when it comes at least threshold three ms and at most the sample
        // window after the first.
        if (s.eventCount > 0 && gap <= TaptapService.sampleWindow && gap >= TaptapService.thresholdThree) {
            s.eventCount++;
        } else {
            s.eventCount = 1;
        }
        s.lastEventTime = now;
        if (s.eventCount >= 2) {
            s.eventCount = 0;
            ArcBlue arcBlue = s.arcBlue;
            ReaderDevice nearest = null;
            for (ReaderDevice reader : arcBlue.readers.values()) {
                if (reader.isTaptapReady() && (nearest == null || reader.rssi > nearest.rssi)) {
                    nearest = reader;
                }
            }
            if (nearest != null) {
                arcBlue.connect(nearest, arcBlue.getBleTech().getMatchedCards());
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
