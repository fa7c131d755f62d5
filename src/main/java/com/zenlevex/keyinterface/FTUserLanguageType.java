/*
 * Maps two user language constants to integer codes 0 and 1, returned by getValue.
 */
package com.zenlevex.keyinterface;

public enum FTUserLanguageType {

	LANUAGE_ZH(0),
	LANGUAGE_EN(1);
	
	private int value = 0;
	
	private FTUserLanguageType(int value) {
		
		this.value = value;
	}

	public int getValue() {
		
		return value;
	}
}
