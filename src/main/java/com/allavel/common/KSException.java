/*
 * Checked exception that carries only a message; ObtainVideoService throws it on failure.
 */
package com.allavel.common;

public class KSException extends Exception {

	public KSException(String message) {
		super(message);
	}
}
