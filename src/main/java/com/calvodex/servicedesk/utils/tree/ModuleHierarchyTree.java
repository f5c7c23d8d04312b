/*
 * Builds an immutable in-memory tree of all EntityDefinition modules and answers node lookups by
 * id. getModuleHierarchyTree reads every row once and groups child ids under their parent id. It
 * then builds the ModuleNode objects bottom up through the memoizing node method.
 */
package com.calvodex.servicedesk.utils.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

// Inheritance tree of the modules, keyed by module id.
public class ModuleHierarchyTree {

	private final Map<Long, ModuleNode> nodes;

	private ModuleHierarchyTree(Map<Long, ModuleNode> nodes) {
		this.nodes = Map.copyOf(nodes);
	}

	// Tree of the module rows (EntityDefinition): a module's parent is PARENT_ENTITY_ID; a module without one extends the base module cm_base.
	public static ModuleHierarchyTree getModuleHierarchyTree() throws Exception {
		// A null criteria reads every EntityDefinition row.
		DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", null);
		Map<Long, List<Long>> childIds = new HashMap<>();
		Map<Long, String> names = new HashMap<>();
		SDModuleDetail base = CustomModuleUtil.getModuleDetails("cm_base");
		for (Iterator<Row> it = dobj.getRows("EntityDefinition"); it != null && it.hasNext();) {
			Row row = it.next();
			Long id = row.getLong("ENTITY_ID");
			names.put(id, row.getString("API_NAME"));
			// cm_base itself gets no parent and so becomes a root; if cm_base does not exist,
			// every row without PARENT_ENTITY_ID is a root.
			Long parent = row.get("PARENT_ENTITY_ID") != null ? row.getLong("PARENT_ENTITY_ID") : base == null || base.getId().equals(id) ? null : base.getId();
			if (parent != null) {
				childIds.computeIfAbsent(parent, k -> new ArrayList<>()).add(id);
			}
		}
		Map<Long, ModuleNode> nodes = new HashMap<>();
		for (Long id : names.keySet()) {
			// Each id is built once: node stores every node it creates, so a child already built
			// under its parent is reused.
			node(id, names, childIds, nodes);
		}
		return new ModuleHierarchyTree(nodes);
	}

	private static ModuleNode node(Long id, Map<Long, String> names, Map<Long, List<Long>> childIds, Map<Long, ModuleNode> nodes) {
		ModuleNode node = nodes.get(id);
		if (node == null) {
			List<ModuleNode> children = new ArrayList<>();
			// The parent links must form no cycle, because a node is stored only after all of its
			// children are built.
			for (Long child : childIds.getOrDefault(id, List.of())) {
				children.add(node(child, names, childIds, nodes));
			}
			// Each node loads its module detail again by API name, which costs one query per
			// module.
			node = new ModuleNode(CustomModuleUtil.getModuleDetails(names.get(id)), children);
			nodes.put(id, node);
		}
		return node;
	}

	// Node of the module, null when the module is not in the tree.
	public ModuleNode getModuleNode(Long moduleId) {
		return nodes.get(moduleId);
	}
}
