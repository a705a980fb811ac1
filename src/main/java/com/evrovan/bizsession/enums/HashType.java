/*
 * Key placement modes, read by constant name from the hashType setting.
 */
package com.evrovan.bizsession.enums;

public enum HashType {

	GENERAL_HASH(1), // 取模
	CONSISTENT_HASH(2); // 一致性哈希

	private int index;

	private HashType(int index) {
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}
}
