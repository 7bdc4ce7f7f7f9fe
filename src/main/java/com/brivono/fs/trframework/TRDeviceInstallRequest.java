package com.brivono.fs.trframework;

public class TRDeviceInstallRequest {
}
