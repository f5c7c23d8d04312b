/*
 * An immutable tree node; List.copyOf makes the child list unmodifiable.
 */
package com.calvodex.servicedesk.utils.tree;

import java.util.ArrayList;
import java.util.List;

import com.calvodex.common.util.SDModuleDetail;

// One module in the ModuleHierarchyTree with its direct children.
public class ModuleNode {

	private final SDModuleDetail module;
	private final List<ModuleNode> children;

	public ModuleNode(SDModuleDetail module, List<ModuleNode> children) {
		this.module = module;
		this.children = List.copyOf(children);
	}

	// All descendant modules, depth first.
	public ArrayList<SDModuleDetail> getAllChildren() {
		ArrayList<SDModuleDetail> all = new ArrayList<>();
		for (ModuleNode child : children) {
			// Pre-order: each child comes before its own descendants, so children A (with child
			// A1) and B give A, A1, B.
			all.add(child.module);
			all.addAll(child.getAllChildren());
		}
		return all;
	}
}
