/*
 * Holds byte counts for internal and external storage in public fields that callers fill in, and
 * formats them with binary units. Used size is computed as total minus available.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import java.text.DecimalFormat;

public class DeviceSpace {
	
	/**
	 * Binary multiples: K is 1024, M is 1024 squared, G is 1024 cubed.
	 */
	private double K = 1024;
	private double M = K * K;
	private double G = K * K * K;
	
	public long internalTotalSize = 0;
	public long internalAvailSize = 0;
	
	public long externalTotalSize = 0;
	public long externalAvailSize = 0;
	
	public String internalTotalSizeStr() {
		return sizeStr(internalTotalSize);
	}
	
	public String internalAvailSizeStr() {
		return sizeStr(internalAvailSize);
	}
	
	public String internalUsedSizeStr() {
		return sizeStr(internalTotalSize - internalAvailSize);
	}
	
	public String externalTotalSizeStr() {
		return sizeStr(externalTotalSize);
	}
	
	public String externalAvailSizeStr() {
		return sizeStr(externalAvailSize);
	}

	public String externalUsedSizeStr() {
		return sizeStr(externalTotalSize - externalAvailSize);
	}
	
	/**
	 * Picks the largest unit the size strictly exceeds and prints two decimals. Exactly 1024 bytes
	 * gives 1024.00B, while 1536 bytes gives 1.50K.
	 */
	private String sizeStr (long theSize) {
		DecimalFormat formatter = new DecimalFormat("0.00");
		double size = 0;
		StringBuilder sb = new StringBuilder ();
		if (theSize > G) {
			size = theSize / G;
			String sizeStr = formatter.format(size);
			sb.append (sizeStr).append ("G");
		} else if (theSize > M) {
			size = theSize / M;
			String sizeStr = formatter.format(size);
			sb.append (sizeStr).append ("M");
		
		} else if (theSize > K) {
			size = theSize / K;
			String sizeStr = formatter.format(size);
			sb.append (sizeStr).append ("K");
		} else {
			// Below 1024 the byte count is shown as is with two decimals, so 512 gives 512.00B.
			size = theSize/1;
			String sizeStr = formatter.format(size);
			sb.append (sizeStr).append ("B");
		}
		return sb.toString();
	}

}
