package com.brivono.fs.trframework;

public class TRPayloadRequest {
}
