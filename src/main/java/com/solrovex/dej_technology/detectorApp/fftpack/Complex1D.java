/*
 * Groups two public double arrays, x and y, which stay null until a caller assigns them.
 */
package com.solrovex.dej_technology.detectorApp.fftpack;

public class Complex1D {
	public double x[];
	public double y[];
}
