/*
 * Names the two ad formats, banner and fullscreen, as enum constants.
 */
package com.norvivia;

public enum NorviViaAdType {
	BANNER, FULLSCREEN
}
