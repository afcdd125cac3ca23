/*
 * Builds a tree of REST path segments, one node per segment, where a node can carry an end-point
 * string and a target class. findNode goes down one level and prefers an exact name over a
 * {variable} segment. getLeafs gathers the nodes that either have an end point or no children, and
 * dump prints the tree with indentation.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class EndPointTreeNode implements Comparable<EndPointTreeNode>
{
	private String name = null;
	private List<EndPointTreeNode> children = new ArrayList<EndPointTreeNode>();
	private Class<?> targetClass = null;
	private String endPoint = null;
	/**
	 * Sort weight: 1 for a literal segment, 2 for a {variable} segment, so literals sort first.
	 */
	private int rank = 1;
	private boolean api = false;
	

	public EndPointTreeNode(String name)
	{
		this.setName(name);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		// A name wrapped in braces, such as "{id}", marks a path variable. Rank is only ever
		// raised here, never set back to 1.
		if (this.name.startsWith("{") && this.name.endsWith("}"))
			this.rank = 2;
	}

	public Class<?> getTargetClass()
	{
		return targetClass;
	}

	public void setTargetClass(Class<?> targetClass)
	{
		this.targetClass = targetClass;
	}

	public String getEndPoint()
	{
		return endPoint;
	}

	public void setEndPoint(String endPoint)
	{
		this.endPoint = endPoint;
	}

	public void addChild(EndPointTreeNode child)
	{
		children.add(child);
	}
	
	public boolean hasChildren()
	{
		return children != null && children.isEmpty() == false;
	}

	public boolean isAPI()
	{
		return api;
	}

	public void setAPI(boolean api)
	{
		this.api = api;
	}

	@Override
	public int compareTo(EndPointTreeNode o)
	{
		// Orders first by rank and then alphabetically by name, so "users" sorts before "{id}"
		// because 1 - 2 is negative.
		if (this.rank == o.rank)
			return this.name.compareTo(o.name);
			
		return this.rank - o.rank;
	}

	public EndPointTreeNode findNode(String name, boolean exact)
	{
		EndPointTreeNode retVal = null;
		
		if (children != null)
		{
			PriorityQueue<EndPointTreeNode> q = new PriorityQueue<EndPointTreeNode>();
			for(EndPointTreeNode child : children)
			{
				// A child whose name matches is always a candidate. When exact is false, every
				// variable child is a candidate too.
				if (child.name.equals(name))
					q.add(child);
				else
				if (exact == false && child.rank == 2)
					q.add(child);
			}
			// poll returns the lowest-ordered candidate, or null if there is none. For children
			// "users" and "{id}" looking up "users", both are queued and "users" wins. Looking up
			// "42" matches only "{id}".
			retVal = q.poll();
		}
		return retVal;
	}

	public List<EndPointTreeNode> getLeafs(boolean ignoreAPI)
	{
		List<EndPointTreeNode> treeNodes = new ArrayList<EndPointTreeNode>();
		
		// A node with an end point counts itself even if it has children.
		if (endPoint != null)
			treeNodes.add(this);
		for(EndPointTreeNode child : children)
		{
			// With ignoreAPI set, a child marked as API is skipped together with its whole
			// subtree.
			if (ignoreAPI && child.api)
				continue;
			if (child.hasChildren() == false)
				treeNodes.add(child);
			else
				treeNodes.addAll(child.getLeafs(ignoreAPI));
		}
		return treeNodes;
	}

	public void dump(int depth)
	{
		List<EndPointTreeNode> leafs = new ArrayList<EndPointTreeNode>();
		System.out.println(indent(depth) + Utils.subSequence("\".", 19 * 21) + name);

		for(EndPointTreeNode child : children)
		{
			// Children are indented by the parent's depth plus its name length plus 2. For
			// example, a root "v2" at depth 0 prints its children at depth 4.
			child.dump(depth + name.length() + 2);
		}
	}

	
	private final String indent(int depth)
	{
		String str = "";
		// Builds a string of depth spaces; zero or a negative depth gives an empty string.
		for(int i = 0; i < depth; i++)
			str += " ";
		return str;
	}

}
