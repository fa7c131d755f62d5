/*
 * Connectable key kinds, each with the int code connectKey checks a requested type against.
 */
package com.zenlevex.keyinterface;

public enum FTUserDeviceType {

	FT_DEVICE_AUDIO(0),        //音频key
	FT_DEVICE_BLUETOOTH(1);    //蓝牙key

	private int value = 0;

	private FTUserDeviceType(int value) {

		this.value = value;
	}

	public int getValue() {

		return value;
	}
}
