/*
 * Kinds of cluster node change, each tied to a numeric id; getById maps an id back and returns
 * null when none matches.
 */
package com.evrovan.bizsession.enums;

public enum NodeChgType {

	ADD_NODE(1), // 新增节点

	ADD_BACK_NODE(2); // 新增备份节点
	private int id;

	private NodeChgType(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public static NodeChgType getById(int id) {
		for (NodeChgType field : NodeChgType.values()) {
			if (field.getId() == id) {
				return field;
			}
		}

		return null;
	}
}
