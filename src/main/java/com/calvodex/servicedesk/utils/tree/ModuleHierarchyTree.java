package com.calvodex.servicedesk.utils.tree;

import java.util.Map;

// Inheritance tree of the modules, keyed by module id.
public class ModuleHierarchyTree {

	private final Map<Long, ModuleNode> nodes;

	private ModuleHierarchyTree(Map<Long, ModuleNode> nodes) {
		this.nodes = Map.copyOf(nodes);
	}

	public static ModuleHierarchyTree getModuleHierarchyTree() throws Exception {
		throw new UnsupportedOperationException("ModuleHierarchyTree.getModuleHierarchyTree");
	}

	// Node of the module, null when the module is not in the tree.
	public ModuleNode getModuleNode(Long moduleId) {
		return nodes.get(moduleId);
	}
}
