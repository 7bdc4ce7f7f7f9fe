package firmware;

import com.brivono.fs.trframework.TRComponentVersion;
import com.brivono.fs.trframework.TRError;

/**
 * Receives one component version read from a device, or the error that ended the read.
 */
public interface VersionRequest {
    void onComplete(TRComponentVersion version, TRError error);
}
