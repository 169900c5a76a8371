/*
 * Builds a space-separated list of processor families from the device's supported ABIs, one word
 * per ABI in the platform's order.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

import android.os.Build;

/**
 * The processor families this device runs code for: V7A (ARM), X86, MIPS.
 */
public class CPU {

	public static String getFeatureString() {
		StringBuilder sb = new StringBuilder();
		for (String abi : Build.SUPPORTED_ABIS) {
			if (abi.startsWith("arm")) {
				sb.append(" V7A");
			} else if (abi.startsWith("x86")) {
				sb.append(" X86");
			} else if (abi.startsWith("mips")) {
				sb.append(" MIPS");
			}
		}
		// ABIs arm64-v8a and armeabi-v7a give "V7A V7A"; an ABI with none of the three prefixes
		// adds nothing, and trim drops the leading space.
		return sb.toString().trim();
	}
}
