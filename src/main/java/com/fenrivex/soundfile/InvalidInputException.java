/*
 * Checked exception with no members of its own beyond Exception.
 */
package com.fenrivex.soundfile;

public class InvalidInputException extends Exception{
		}
