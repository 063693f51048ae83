package com.allavel.CloudShare;

/**
 * One of the user's set-top machines: its model and MAC address.
 */
public class MachineInfo {
	private String modelnum;
	private String mac;

	public MachineInfo(String modelnum, String mac) {
		this.modelnum = modelnum;
		this.mac = mac;
	}

	public String getModelnum() {
		return modelnum;
	}

	public String getMac() {
		return mac;
	}
}
