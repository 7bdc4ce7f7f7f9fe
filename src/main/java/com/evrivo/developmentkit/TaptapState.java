package com.evrivo.developmentkit;

/**
 * Made once by each TaptapService; it holds nothing.
 */
public final class TaptapState {
}
