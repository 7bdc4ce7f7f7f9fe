package com.brivono.fs.trframework;

public class DKSecondaryOpenResponse {
}
