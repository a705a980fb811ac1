/*
 * Node health states with numeric ids, 0 for normal and 1 for dead; getById returns null for any
 * other id.
 */
package com.evrovan.bizsession.enums;

public enum NodeStatus {

	NORMAL(0), // 正常节点
	DEAD(1); // 死亡节点

	private int id;

	private NodeStatus(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public static NodeStatus getById(int id) {
		for (NodeStatus field : NodeStatus.values()) {
			if (field.getId() == id) {
				return field;
			}
		}

		return null;
	}
}
