package com.selridex.mydating.checks;

/**
 * A view whose content can be zoomed; isZoomed() tells whether it is zoomed in now.
 */
public interface Zoomed 
{
	boolean isZoomed();
}
