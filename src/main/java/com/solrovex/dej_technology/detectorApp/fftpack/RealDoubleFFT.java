package com.solrovex.dej_technology.detectorApp.fftpack;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Forward real FFT of n points, in place, done by JTransforms. The output keeps its order:
 * x[2k] and x[2k + 1] hold the real and imaginary parts of bin k, so index j lies at about
 * j * sampleRate / (2 * n) Hz, which is j Hz for n = 22050 at 44100 Hz.
 */
public class RealDoubleFFT {
	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		fft = new DoubleFFT_1D(n);
	}

	public void ft(double x[]) {
		fft.realForward(x);
	}
}
