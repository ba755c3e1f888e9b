package com.selridex.mydating.checks;

/**
 * Callback for zoom handling; the return value reports the result to the caller.
 */
public interface Zoomed 
{
	boolean onZoomed();
}
